/*
 * Declares what a category picker offers: the live categories it lists and a way to select one.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import java.util.List;

public interface CategoryPickerView {
    public List<LiveCategoryCtrl.LiveCategory> getCategories();

    public void selectCategory(LiveCategoryCtrl.LiveCategory category);
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/**
 * A feature of a group of the makeup menu (lipstick under mouth, ...); it opens the feature's
 * panel and shows as current while that feature is edited.
 */
public class SubItem extends ActionItem {

    private final BeautyMode beautyMode;
    /**
     * The group it is listed under; the constructor does not add it to that group.
     */
    private final GroupItem group;
    private final ItemSubType itemSubType;

    public SubItem(int iconRes, int textRes, View.OnClickListener clickListener, BeautyMode beautyMode, GroupItem group) {
        // NONE means any sub type of the beauty mode counts as current.
        this(iconRes, textRes, clickListener, beautyMode, group, ItemSubType.NONE);
    }

    public SubItem(int iconRes, int textRes, View.OnClickListener clickListener, BeautyMode beautyMode, GroupItem group, ItemSubType itemSubType) {
        super(iconRes, textRes, clickListener);
        this.beautyMode = beautyMode;
        this.group = group;
        this.itemSubType = itemSubType;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public ItemSubType getItemSubType() {
        return itemSubType;
    }

    public GroupItem getGroup() {
        return group;
    }

    /**
     * Current when its beauty mode is edited; items with a sub type also need that sub type.
     */
    @Override
    protected boolean isCurrent() {
        StatusManager status = StatusManager.getCurrent();
        if (status.getBeautyMode() != beautyMode) {
            return false;
        }
        // A sub type of NONE matches whatever sub type the status holds.
        return itemSubType == ItemSubType.NONE || status.getItemSubType() == itemSubType;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.unit_makeup_menu_sub_item;
    }
}

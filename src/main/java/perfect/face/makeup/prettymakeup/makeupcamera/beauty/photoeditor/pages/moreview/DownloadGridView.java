package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of downloaded pictures with their names, e.g. the looks a series unlocked; items are
 * added one by one as their files become ready.
 */
public class DownloadGridView extends LinearLayout {

    private final DownloadGridItem.LayoutType type;

    public DownloadGridView(Context context, DownloadGridItem.LayoutType type) {
        super(context);
        this.type = type;
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds an item of the given size (in pixels) showing the picture file.
     *
     * @param showName whether the name shows under the picture
     */
    public DownloadGridItem addItem(int width, int height, String path, String name, boolean showName) {
        // Every item takes the row's layout type, so all pictures in one row are fitted the same
        // way.
        final DownloadGridItem item = new DownloadGridItem(getContext(), type, width, height);
        item.setImagePath(path);
        item.setName(name);
        item.setNameVisible(showName);
        // Appended at the end, so the row keeps the order of the addItem calls.
        addView(item);
        return item;
    }
}

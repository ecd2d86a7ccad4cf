package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.graphics.Rect;

/**
 * What a category tile shows: its name and picture and, for beauty tip categories, where the
 * picture and the name sit on the tile; for makeup categories, whether the tile shows and whether
 * it has something new.
 */
public class CategoryItemInfo {
    private final long id;
    private final String name;
    private final String longName;
    private final int imageId;
    /**
     * Null for makeup categories; only beauty tip categories have bounds.
     */
    private final Rect imageBounds;
    private final Rect textBounds;
    private final boolean visible;
    private final boolean isNew;

    /** A beauty tip category: where its picture and name sit on the tile. */
    public CategoryItemInfo(Rect imageBounds, Rect textBounds, String name, String longName) {
        // Beauty tip categories have no id or picture (both 0), always show and are never new.
        this(0L, name, longName, 0, imageBounds, textBounds, true, false);
    }

    /** A makeup category of the store. */
    public CategoryItemInfo(long id, String name, int imageId, boolean visible, boolean isNew) {
        // Makeup categories have no bounds, and their long name is the same as their name.
        this(id, name, name, imageId, null, null, visible, isNew);
    }

    private CategoryItemInfo(long id, String name, String longName, int imageId, Rect imageBounds, Rect textBounds,
                             boolean visible, boolean isNew) {
        this.id = id;
        this.name = name;
        this.longName = longName;
        this.imageId = imageId;
        this.imageBounds = imageBounds;
        this.textBounds = textBounds;
        this.visible = visible;
        this.isNew = isNew;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    /** The drawable of the tile's picture. */
    public int getImageId() {
        return imageId;
    }

    public Rect getImageBounds() {
        return imageBounds;
    }

    public Rect getTextBounds() {
        return textBounds;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isNew() {
        return isNew;
    }
}

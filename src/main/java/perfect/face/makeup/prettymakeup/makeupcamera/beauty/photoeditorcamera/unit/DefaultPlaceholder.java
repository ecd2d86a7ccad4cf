package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The picture a look shows while it has no thumbnail of its own (the natural look's).
 */
public final class DefaultPlaceholder {

    private DefaultPlaceholder() {
    }

    /**
     * Always the same resource id; callers load the drawable themselves.
     */
    public static int getDrawableRes() {
        return R.drawable.store_natural_default;
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import android.content.Context;
import android.util.AttributeSet;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.SkinCareCompareView;

/**
 * Before and after of the acne check: the face before and after the acne marks, compared as in
 * {@link SkinCareCompareView}.
 */
public class AcneCompareView extends SkinCareCompareView {

    /**
     * Adds no behaviour. Both constructors pass through, so the view can be built in code or
     * inflated from a layout with attributes.
     */
    public AcneCompareView(Context context) {
        super(context);
    }

    public AcneCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

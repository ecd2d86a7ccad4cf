// Stand-in for the camera view library (not available here): only what this project calls.
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;

/** The camera preview view of the layouts. */
public class TextureViewCamera extends BaseCamera {

    public TextureViewCamera(Context context) {
        super(context);
    }

    public TextureViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for the social (beauty circle) SDK LauncherCameraView (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LauncherCameraView extends FrameLayout {
    private View touchReferenceView;

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view whose touches this camera view follows. */
    public void setTouchReferenceView(View view) {
        touchReferenceView = view;
    }
}

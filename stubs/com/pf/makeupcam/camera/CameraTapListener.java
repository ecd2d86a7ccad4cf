// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.view.MotionEvent;
import android.view.View;

public interface CameraTapListener {
    boolean onSingleTapConfirmed(View view, MotionEvent event);

    void onLongPress(View view, MotionEvent event);
}

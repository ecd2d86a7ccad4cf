// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view that shows the focus area; with no camera to focus it shows nothing. */
public class FocusAreaView extends View {

    public FocusAreaView(Context context) {
        super(context);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setVisibility(VISIBLE);
    }

    public void stop() {
        setVisibility(INVISIBLE);
    }
}

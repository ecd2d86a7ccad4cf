// Stand-in for the social (beauty circle) SDK PostActivity (not rebuilt): the screen of a post; with no service it holds no post.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;

public class PostActivity extends LiveScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachGestureDetector();
    }

    /** Lets the live panel take gestures; the base panel takes none. */
    protected void attachGestureDetector() {
    }

    /** Shows or hides the post's controls. */
    protected void showControls(boolean show) {
        if (overlayView != null) {
            overlayView.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    public void restorePostView() {
        livePanel.setVisibility(android.view.View.GONE);
    }

    /** Puts the panels back as they were. */
    protected void resetPanelState() {
        livePanel.setVisibility(android.view.View.GONE);
    }
}

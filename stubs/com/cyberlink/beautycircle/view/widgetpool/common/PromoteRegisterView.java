// Stand-in for the social (beauty circle) SDK PromoteRegisterView (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PromoteRegisterView extends FrameLayout {
    public PromoteRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets up the sign-up prompt; with no sign-in service it stays hidden. */
    public void init(Activity activity, String title, String description) {
        setVisibility(GONE);
    }
}

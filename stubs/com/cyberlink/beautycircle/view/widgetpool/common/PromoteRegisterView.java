// Stand-in for the social (beauty circle) SDK PromoteRegisterView (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PromoteRegisterView extends FrameLayout {
    public PromoteRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the sign-up prompt: its title and description (a plain default without them); there is no sign-in service. */
    public void init(Activity activity, String title, String description) {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(0xff212121);
        text.setText((title != null ? title : "Sign up") + "\n" + (description != null ? description : "Sign in to see this page."));
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}

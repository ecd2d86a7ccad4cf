// Stand-in for the social (beauty circle) SDK PostContentTextView (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PostContentTextView extends TextView {
    public PostContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether links open inside the service; there is no service, so this changes nothing. */
    public void setLinkBcSession(boolean link) {
    }
}

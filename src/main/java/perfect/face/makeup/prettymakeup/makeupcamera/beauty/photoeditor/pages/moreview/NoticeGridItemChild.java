package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The opened part of a notice in the notice list: the description of the feature and, when the
 * notice has one, a button that takes the user to it.
 */
public class NoticeGridItemChild extends LinearLayout {
    private final TextView descriptionView;
    private final TextView actionView;

    public NoticeGridItemChild(final Context context) {
        super(context);
        setOrientation(VERTICAL);
        descriptionView = new TextView(context);
        actionView = new TextView(context);
        // The description fills the row's width, while the action button only wraps its own text.
        addView(descriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFeatureDescription(final String description) {
        descriptionView.setText(description);
    }

    /** The button's text; the button is hidden when the notice has no action. */
    public void setActionName(final String actionName) {
        actionView.setText(actionName);
        // TextUtils.isEmpty covers null as well as "", so either one leaves no empty button on
        // screen.
        actionView.setVisibility(TextUtils.isEmpty(actionName) ? View.GONE : View.VISIBLE);
    }

    public void setActionEnabled(final boolean enabled) {
        actionView.setEnabled(enabled);
    }

    /**
     * The listener of the action button. The button's tag is this row's tag (the notice's group
     * position), set when the listener runs.
     */
    public void setActionOnclickListener(final View.OnClickListener listener) {
        // A null listener clears the old one instead of being wrapped. The tag is copied at click
        // time, not here, so a recycled row only needs its own tag updated when it is bound to
        // another notice.
        actionView.setOnClickListener(listener == null ? null : v -> {
            v.setTag(getTag());
            listener.onClick(v);
        });
    }
}

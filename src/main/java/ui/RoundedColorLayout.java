package ui;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A frame layout drawn with fully rounded ends: its background colour and children are clipped to a
 * rounded rectangle whose corner radius is half its shorter side.
 */
public class RoundedColorLayout extends FrameLayout {

    public RoundedColorLayout(Context context) {
        this(context, null);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is half the shorter side, so the ends are fully round. For example,
                // 200 x 60 gives radius 30.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        Math.min(view.getWidth(), view.getHeight()) / 2f);
            }
        });
        // The background and the children are clipped to the outline, not only the shadow.
        setClipToOutline(true);
    }

    /** The colour the rounded shape is filled with. */
    public void setColor(int color) {
        setBackgroundColor(color);
    }
}

package ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's horizontal scroll view (the launcher's row of tiles), watched by a
 * {@link TileTouchListener}.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    /**
     * Adds nothing to the framework view. The superclass is named in full because it has the same
     * simple name.
     */
    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

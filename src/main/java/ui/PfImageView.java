package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's image view for pictures loaded from the network (avatars, post images, gifts).
 */
public class PfImageView extends ImageView {

    /**
     * Adds no behaviour to ImageView.
     */
    public PfImageView(Context context) {
        super(context);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

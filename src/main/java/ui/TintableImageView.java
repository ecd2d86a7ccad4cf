package ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose image is tinted by its state: the colour list given as android:tint is
 * applied for the current state (pressed, selected, ...) whenever the state changes.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tint;

    public TintableImageView(Context context) {
        this(context, null);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Takes the android:tint colours and clears the framework tint. Otherwise the image would
        // be tinted twice.
        tint = getImageTintList();
        setImageTintList(null);
        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every state change (pressed, selected, ...) so the colour follows the state.
        applyTint();
    }

    /**
     * Tints the image by state with the given colours from now on.
     */
    public void setColorFilter(ColorStateList tint) {
        // This overload takes a colour list. applyTint calls the (int, Mode) one, so there is no
        // recursion.
        this.tint = tint;
        if (tint == null) {
            clearColorFilter();
        } else {
            applyTint();
        }
    }

    /**
     * Tints the present image for the present state; call after the image changed.
     */
    public void applyTint() {
        if (tint == null) {
            return;
        }
        // SRC_IN replaces the image's colours and keeps its alpha. The default colour is used when
        // no state matches.
        setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
    }

    /** Same as {@link #applyTint()}. */
    public void refreshTint() {
        applyTint();
    }

    /**
     * Shows the image untinted from now on.
     */
    public void clearTint() {
        tint = null;
        clearColorFilter();
    }
}

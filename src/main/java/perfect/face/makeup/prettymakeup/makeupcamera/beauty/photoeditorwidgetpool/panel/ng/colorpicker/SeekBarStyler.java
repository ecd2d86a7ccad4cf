package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * Colors the thumbs and tracks of the color picker's seek bars. With {@code update} set, a drawable
 * made here earlier is recolored in place instead of being replaced.
 */
final class SeekBarStyler {
    private static final int THUMB_SIZE_DP = 20;
    private static final int THUMB_STROKE_DP = 2;
    private static final int TRACK_HEIGHT_DP = 6;

    /**
     * Red at both ends, so the track closes the hue circle from 0 back to 360 degrees.
     */
    private static final int[] HUES = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private SeekBarStyler() {
    }

    /**
     * A round thumb filled with the color, with a white rim.
     */
    static void setThumbColor(final SeekBar bar, final int color, final boolean update) {
        final Drawable current = bar.getThumb();
        // The old drawable is reused only if it is a GradientDrawable. Otherwise a new thumb is
        // built even when update is set.
        if (update && current instanceof GradientDrawable) {
            ((GradientDrawable) current).setColor(color);
            bar.invalidate();
            return;
        }
        final GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(color);
        // Set only when a thumb is built. Recoloring in place keeps the existing rim and size.
        thumb.setStroke(dp(bar, THUMB_STROKE_DP), Color.WHITE);
        final int size = dp(bar, THUMB_SIZE_DP);
        thumb.setSize(size, size);
        bar.setThumb(thumb);
    }

    /**
     * A track running left to right through the colors.
     */
    static void setTrackGradient(final SeekBar bar, final int[] colors, final boolean update) {
        final Drawable current = bar.getProgressDrawable();
        if (update && current instanceof GradientDrawable) {
            ((GradientDrawable) current).setColors(colors);
            bar.invalidate();
            return;
        }
        bar.setProgressDrawable(track(bar, colors));
    }

    /**
     * A track of one color.
     */
    static void setTrackColor(final SeekBar bar, final int color) {
        // Two equal stops give a flat track while keeping the same gradient drawable shape as the
        // other tracks.
        bar.setProgressDrawable(track(bar, new int[]{color, color}));
    }

    /**
     * A track through every hue, red to red.
     */
    static void setHueTrack(final SeekBar bar) {
        bar.setProgressDrawable(track(bar, HUES));
    }

    /**
     * Tints the filled part of the track.
     */
    static void setProgressColor(final SeekBar bar, final int color) {
        bar.setProgressTintList(ColorStateList.valueOf(color));
    }

    /**
     * Tints the unfilled part of the track.
     */
    static void setTrackBackgroundColor(final SeekBar bar, final int color) {
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    private static GradientDrawable track(final SeekBar bar, final int[] colors) {
        final GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        final int height = dp(bar, TRACK_HEIGHT_DP);
        // A radius of half the height gives round ends, e.g. 6dp tall with 3dp corners.
        track.setCornerRadius(height / 2f);
        // Width 0 leaves the width to the bar's layout; only the height is fixed.
        track.setSize(0, height);
        return track;
    }

    private static int dp(final SeekBar bar, final int value) {
        // Rounded to the nearest pixel, e.g. 20dp at density 2.0 is 40px, 6dp at 1.5 is 9px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, bar.getResources().getDisplayMetrics()));
    }
}

/*
 * Draws a bold, shadowed title and a wrapped subtitle near the bottom of its bounds, in either the
 * left or the right half. Positions and text sizes are set against the canvas size and scaled by
 * the ratio of bounds to canvas. draw recomputes that ratio only when the bounds change.
 * drawSubtitle builds its StaticLayout once and reuses it, and an Arabic or Farsi locale switches
 * its alignment and shifts it left.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.ResourceUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class LabelDrawable extends Drawable {
    /**
     * Offsets are pixel distances measured up from the bottom of the canvas before scaling, and
     * the text sizes are likewise pixel values before scaling.
     */
    private static final int TITLE_OFFSET = ResourceUtils.getDimensionPixelSize(R.dimen.t182dp);
    private static final int SUBTITLE_OFFSET = ResourceUtils.getDimensionPixelSize(R.dimen.t160dp);
    private static final int TITLE_TEXT_SIZE = ResourceUtils.getDimensionPixelSize(R.dimen.t30dp);
    private static final int SUBTITLE_TEXT_SIZE = ResourceUtils.getDimensionPixelSize(R.dimen.t13dp);

    /**
     * Bounds seen at the last scale computation. Both start at 0, so the first draw with non-empty
     * bounds sets scaleX and scaleY.
     */
    private int lastWidth, lastHeight;
    private float scaleX, scaleY;
    private final String title;
    private final String subtitle;
    private final boolean mirrored;
    private final Paint titlePaint;
    private final TextPaint subtitlePaint;

    /**
     * Built on the first subtitle draw and never rebuilt, so its wrap width keeps the canvas width
     * and scaleX of that first call.
     */
    private StaticLayout layout;

    LabelDrawable(final String title, final String subtitle, final boolean mirrored) {
        this.title = title;
        this.subtitle = subtitle;
        this.mirrored = mirrored;

        titlePaint = new Paint();
        titlePaint.setColor(Color.parseColor("#8de3ff"));
        titlePaint.setAntiAlias(true);
        titlePaint.setFakeBoldText(true);
        titlePaint.setShadowLayer(ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), 0f, ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        subtitlePaint = new TextPaint();
        subtitlePaint.setColor(Color.WHITE);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setShadowLayer(ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), 0f, ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        subtitlePaint.setStyle(Paint.Style.FILL);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(final Canvas canvas) {
        final int baseLineWidth = canvas.getWidth();
        final int baseLineHeight = canvas.getHeight();
        // Example: a 1080-wide canvas and 540-wide bounds give scaleX 0.5, which halves both text
        // sizes.
        if (lastWidth != getBounds().width() || lastHeight != getBounds().height()) {
            lastWidth = getBounds().width();
            lastHeight = getBounds().height();
            scaleX = (float) getBounds().width() / baseLineWidth;
            scaleY = (float) getBounds().height() / baseLineHeight;
            titlePaint.setTextSize(TITLE_TEXT_SIZE * scaleX);
            subtitlePaint.setTextSize(SUBTITLE_TEXT_SIZE * scaleX);
        }
        // Baselines are measured from the canvas height and then scaled into bounds coordinates by
        // scaleY.
        final int titleBaseY = Math.round((baseLineHeight - TITLE_OFFSET) * scaleY);
        final int subtitleBaseY = Math.round((baseLineHeight - SUBTITLE_OFFSET) * scaleY);

        if (mirrored) {
            // Mirrored places the anchor at three quarters of the width: with baseLineWidth 1080
            // and scaleX 0.5 it is round(135) * 3 = 405, against 135 in the other branch.
            final int baseX = Math.round(baseLineWidth / 4f * scaleX) * 3;
            canvas.drawText(title, baseX, titleBaseY, titlePaint);
            drawSubtitle(canvas, baseX, subtitleBaseY);
        } else {
            final int baseX = Math.round(baseLineWidth / 4f * scaleX);
            canvas.drawText(title, baseX, titleBaseY, titlePaint);
            drawSubtitle(canvas, baseX, subtitleBaseY);
        }
    }

    private static boolean isRtl() {
        return LocaleUtils.getLocale().getLanguage().equals("ar")
                || LocaleUtils.getLocale().getLanguage().equals("fa");
    }

    private void drawSubtitle(final Canvas canvas, final int baseX, final int baseY) {
        if (layout == null) {
            // Wrap width is half the canvas width minus a fixed margin, scaled by scaleX. In
            // Arabic or Farsi the lines are centred within that width instead of starting at the
            // text-direction edge.
            layout = new StaticLayout(subtitle,
                    subtitlePaint,
                    (int) Math.round((canvas.getWidth() * 0.5 - ResourceUtils.getDimensionPixelSize(R.dimen.f45dp)) * scaleX),
                    isRtl() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL,
                    1,
                    0,
                    false);
        }

        canvas.save();
        // In those locales the layout is shifted left by a fixed margin. save and restore keep the
        // translation from carrying over to later drawing on the same canvas.
        canvas.translate(isRtl() ? baseX - ResourceUtils.getDimensionPixelSize(R.dimen.f15dp) : baseX, baseY);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(final int alpha) {
        // Only the title paint receives alpha and colour filters; the subtitle paint keeps its own
        // settings.
        titlePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        titlePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return titlePaint.getAlpha();
    }
}

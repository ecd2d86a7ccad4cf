package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.view.View;

import com.pf.common.utility.ClickThrottle;

import java.util.concurrent.TimeUnit;

/**
 * A click listener of a panel button that acts once for a double tap: a click within a short
 * interval of the previous one is dropped.
 */
final class PanelClickListener implements View.OnClickListener {
    /**
     * 400 ms: a tap arriving within this interval of the one before it is dropped.
     */
    private static final long INTERVAL_MS = 400L;

    /**
     * Each wrapped listener has its own throttle, so taps on one button never drop taps on another
     * wrapped button.
     */
    private final ClickThrottle throttle = new ClickThrottle();
    private final View.OnClickListener listener;

    private PanelClickListener(final View.OnClickListener listener) {
        this.listener = listener;
    }

    static View.OnClickListener of(final View.OnClickListener listener) {
        return new PanelClickListener(listener);
    }

    @Override
    public void onClick(final View v) {
        if (!throttle.isThrottled(INTERVAL_MS, TimeUnit.MILLISECONDS, v)) {
            listener.onClick(v);
        }
    }
}

// Stands in for com.pf.common.utility.ThrottleHelper of the vendor common library: thins out a seek bar's progress
// events from the user to one per frame; the last one always reaches the listener when tracking stops.
package com.pf.common.utility;

import android.os.SystemClock;
import android.widget.SeekBar;

public class ThrottleHelper {
    private static final long FRAME_MS = 16L;

    /** Has a throttle helper. */
    public interface Provider {
        ThrottleHelper getThrottleHelper();
    }

    public void bind(SeekBar seekBar, final SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long last;
            private boolean pending;

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                long now = SystemClock.uptimeMillis();
                if (!fromUser || now - last >= FRAME_MS) {
                    last = now;
                    pending = false;
                    listener.onProgressChanged(bar, progress, fromUser);
                } else {
                    pending = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                listener.onStartTrackingTouch(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (pending) {
                    pending = false;
                    listener.onProgressChanged(bar, bar.getProgress(), true);
                }
                listener.onStopTrackingTouch(bar);
            }
        });
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pf.common.utility.Log;

/**
 * Follows whether a headset is plugged in, for the accessibility mode of consultation (spoken
 * guidance goes to the headset). Registered once, for the life of the process.
 */
public enum HeadsetMonitor {
    INSTANCE;

    private static final String TAG = "HeadsetMonitor";

    /**
     * volatile because the receiver writes it on the main thread while isPlugged may be read from
     * any thread without the lock.
     */
    private volatile boolean plugged;
    /**
     * Read and written only inside the synchronized register.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The headset plug broadcast carries "state" 1 for plugged and 0 for unplugged; a
            // missing extra counts as unplugged.
            plugged = intent.getIntExtra("state", 0) == 1;
            Log.d(TAG, "headset plugged=" + plugged);
        }
    };

    /** Starts following the headset; later calls do nothing. */
    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        // The application context keeps the receiver alive past any activity that called this. The
        // headset plug broadcast is sticky, so the current state arrives right after registering.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registered = true;
    }

    /** Whether a headset is plugged in (false until {@link #register} was called). */
    public boolean isPlugged() {
        return plugged;
    }
}

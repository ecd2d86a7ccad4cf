/*
 * Singleton broadcast receiver that, once registered on the application context, watches media
 * eject broadcasts and hands the ejected location to one replaceable listener. setListener and
 * resetListener swap that listener under the instance lock, and onReceive calls whichever one is
 * current.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.pf.common.utility.StringUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

/**
 * Monitor USB/SD card status.
 */
public class StorageMonitor extends BroadcastReceiver {
    private static final EjectListener noOpListener = new EjectListener() {
        @Override
        public void onEject(Uri location) {
        }
    };
    private static final StorageMonitor INSTANCE = new StorageMonitor();
    /**
     * Makes register add the receiver to the application context at most once.
     */
    private boolean registered = false;
    private EjectListener listener;

    private StorageMonitor() {
    }

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    synchronized public void setListener(EjectListener listener) {
        this.listener = listener;
    }

    synchronized public void resetListener(EjectListener ignored) {
        // Installs the shared no-op listener rather than null, so later ejects are simply dropped.
        listener = noOpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (StringUtils.isEmpty(action)) {
                return;
            }

            if (action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {
                Log.w("StorageMonitor", "onReceive: " + action);
                listener.onEject(intent.getData());
            }

        }
        catch (Exception ignore) {
        }
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry the mount point as a file URI, and a filter without this data
        // scheme would match none of them.
        f.addDataScheme("file");
        Globals.getInstance().getApplicationContext().registerReceiver(this, f);
        registered = true;
    }

    public interface EjectListener {
        void onEject(Uri location);
    }
}

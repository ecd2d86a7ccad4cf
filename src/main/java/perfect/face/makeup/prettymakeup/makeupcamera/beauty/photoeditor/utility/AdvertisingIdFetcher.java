/*
 * Looks up the device advertising ID on a background pool thread, saves the result to quick-launch
 * preferences and hands it back through a future that callers can wait on or attach listeners to.
 * A failed lookup is logged and becomes an empty string, so the future completes normally instead
 * of failing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class AdvertisingIdFetcher {

    public static ListenableFuture<String> fetchAdvertisingId() {
        ListenableFutureTask<String> future = ListenableFutureTask.create(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // An empty string is the fallback when the lookup throws or returns no info.
                String adId = "";
                try {
                    Context context = Globals.getContext();
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    adId = info != null
                            ? info.getId()
                            : "";
                } catch (Throwable e) {
                    Log.e("AdvertisingIdFetcher", "fetch", e);
                }

                // The preference is written even when the lookup failed and the value is empty.
                QuickLaunchPreferenceHelper.setAdvertisingId(adId);
                return adId;
            }
        });

        // The task starts here; the returned future is the same task, so it completes when the
        // lookup finishes.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }
}

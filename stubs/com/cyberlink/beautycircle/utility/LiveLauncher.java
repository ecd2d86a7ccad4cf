// Stand-in for the social (beauty circle) SDK LiveLauncher (not rebuilt): opens live shows; with no live service nothing opens.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class LiveLauncher {
    private long liveId;
    private boolean autoPlay;

    private LiveLauncher() {
    }

    public static LiveLauncher openLive(Activity activity) {
        return new LiveLauncher();
    }

    public static void openLiveList(Context context) {
        Log.d("LiveLauncher", "no live service");
    }

    public LiveLauncher setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public LiveLauncher setLiveId(Long liveId) {
        this.liveId = liveId != null ? liveId : 0L;
        return this;
    }

    public void start() {
        Log.d("LiveLauncher", "no live service; live " + liveId + " not opened");
    }
}

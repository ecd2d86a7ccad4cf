// Stand-in for the heartbeat/work SDK HeartbeatSender (not rebuilt): sends nothing; the payload is only logged and the send fails.
package com.pf.heartbeat;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import io.reactivex.Completable;

public final class HeartbeatSender {
    private HeartbeatSender() {
    }

    public static Completable send(Map<String, String> payload) {
        Log.d("HeartbeatSender", "not sent: " + payload);
        return Completable.error(new IOException("HeartbeatSender: no server is connected"));
    }
}

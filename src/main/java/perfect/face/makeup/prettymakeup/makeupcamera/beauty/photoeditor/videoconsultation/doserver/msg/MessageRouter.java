package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.MeetingStates;
import ycl.socket.SocketClient;
import ycl.socket.msg.model.WireMessage;

/**
 * Carries the consultation messages over the call's live socket. The live socket is a service not
 * rebuilt here: nothing connects, so sends fail (the callers show the failure) and no message
 * arrives; the listeners are kept until {@link #shutdown()}.
 */
final class MessageRouter {

    private static final String TAG = "MessageRouter";

    /**
     * Listeners are grouped by the message class they take, in the order they were added.
     */
    private final Map<Class<?>, List<SocketClient.Listener<?>>> listeners = new HashMap<>();
    private boolean shutdown;

    synchronized <T> void addListener(Class<T> type, SocketClient.Listener<T> listener) {
        // After shutdown() a late listener is dropped instead of kept.
        if (shutdown) {
            return;
        }
        List<SocketClient.Listener<?>> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    /** Sends the meeting's state to the server. */
    void sendCommand(MeetingStates.MeetingInfo2 info) {
        Log.d(TAG, "no live socket; command not sent");
    }

    /** Tells the server which messages were read. */
    void sendOffset(DoNetworkCall.MsgOffset offset) {
        Log.d(TAG, "no live socket; offset not sent");
    }

    /** Sends the message to the other side of the call. */
    ListenableFuture<Void> send(WireMessage message) {
        // Always a failed future, never a sent one. The message tells a shut-down router apart
        // from one with no socket.
        return Futures.immediateFailedFuture(new IllegalStateException(shutdown ? "Router is shut down" : "No live socket"));
    }

    synchronized void shutdown() {
        // Set under the lock, so an addListener() that runs after this sees it and adds nothing.
        shutdown = true;
        listeners.clear();
    }
}

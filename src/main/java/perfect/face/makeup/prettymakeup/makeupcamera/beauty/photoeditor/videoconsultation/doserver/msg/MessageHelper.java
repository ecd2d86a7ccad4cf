/*
 * Exchanges typed consultation messages with a peer through a MessageRouter, turning each
 * BaseMessage into a WireMessage whose type string picks the Gson class on both ends. Incoming
 * non-ack messages wait in pendingMessages and reach the registered listeners one at a time. The
 * head stays queued until onSendAck answers it, and that call then dispatches the next message.
 * Each sendMessage arms a 15 s timer per Action in pendingTimeouts. A matching incoming ack
 * disposes that timer, which completes the send's future, while expiry fails the future with a
 * TimeoutException. Notes on uiControl follow sending, applying and results.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg;

import android.util.Pair;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.MeetingStates;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultationUIControl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.BaseMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.GuidMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.MakeupMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.ProductMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.StateMessage;

import ycl.socket.SocketClient;
import ycl.socket.msg.JsonUtil;
import ycl.socket.msg.model.SocketMessage;
import ycl.socket.msg.model.WireMessage;

public class MessageHelper {
    private static final String TAG = "MessageHelper";

    private final VideoConsultationUIControl uiControl;
    private final MessageRouter router;
    /**
     * Keyed by exact message class. A set is created on the first add and is never removed, so a
     * type can map to an empty set.
     */
    private final Map<Class<? extends BaseMessage>, HashSet<MessageListener<? extends BaseMessage>>> listenersByType = new HashMap<>();
    /**
     * Holds at most one timer per Action. A second send of the same action replaces the entry
     * while the earlier timer keeps running.
     */
    private final Map<Action, Disposable> pendingTimeouts = new EnumMap<>(Action.class);
    /**
     * FIFO of received non-ack messages. The head is the message currently being processed and
     * waiting for onSendAck.
     */
    private final Queue<Pair<Type, BaseMessage>> pendingMessages = new LinkedList<>();

    public MessageHelper(VideoConsultationUIControl uiControl) {
        this.uiControl = uiControl;
        this.router = new MessageRouter();
        // Only DataMessage payloads are registered with the router here, and each one goes to
        // receiveMessage.
        this.router.addListener(SocketMessage.DataMessage.class, new SocketClient.Listener<SocketMessage.DataMessage>() {
            @Override
            public void onReceive(SocketClient client, SocketMessage.DataMessage msg) {
                receiveMessage(msg.data);
            }
        });
    }

    public void sendCommand(MeetingStates.MeetingInfo2 info) {
        router.sendCommand(info);
    }

    public void sendOffset(DoNetworkCall.MsgOffset offset) {
        router.sendOffset(offset);
    }

    /**
     * Register 'listener' to 'type' if the message has the type.
     *
     * @param type message type
     * @param listener listener of this type
     */
    public void addListener(Class<? extends BaseMessage> type, MessageListener<? extends BaseMessage> listener) {
        // The first listener for a type creates its set. Because it is a HashSet, adding the same
        // listener twice still calls it only once per message.
        if (!this.listenersByType.containsKey(type)) {
            this.listenersByType.put(type, new HashSet<MessageListener<? extends BaseMessage>>(Collections.singletonList(listener)));
        } else {
            Objects.requireNonNull(this.listenersByType.get(type)).add(listener);
        }
    }

    /**
     * Remove 'listener' from 'type' if the message has the type.
     *
     * @param type message type
     * @param listener listener of this type
     */
    public void removeListener(Class<? extends BaseMessage> type, MessageListener<? extends BaseMessage> listener) {
        // Unknown types are ignored, and an emptied set stays in the map.
        if (this.listenersByType.containsKey(type)) {
            Objects.requireNonNull(this.listenersByType.get(type)).remove(listener);
        }
    }

    /**
     * True while any sendMessage is still waiting for its ack or its timeout.
     */
    public boolean hasPendingTimeouts() {
        return !pendingTimeouts.isEmpty();
    }

    /**
     * Send "message.action" to the peer, and it supposed that it will be acknowledged in 15 s..
     *
     * @param message the peer will process it by the data
     * @return the execution result of this execution
     */
    public ListenableFuture<Void> sendMessage(final BaseMessage message) {
        // Succeeds when a matching ack disposes the timer. Fails when the timer expires or the
        // wire send fails, and whichever happens first wins.
        final SettableFuture<Void> result = SettableFuture.create();
        // An action string that matches no Action, including null, maps to NONE and is rejected
        // below.
        final Action action = Action.fromValue(message.action);
        if (action != Action.NONE) {
            // Wire success is ignored because only the ack decides success. A wire failure,
            // however, fails the result at once.
            CallbackBinder.addCallback(sendWire(message), new CallbackAdapter<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // we are not interested in this result
                }

                @Override
                public void onFailure(Throwable t) {
                    result.setException(t);
                }
            });
            // In this branch the action is CONTROL, ENTER or LEAVE, and each of these has a
            // sending note, so the note is always shown.
            if (action.sendingNote != -1) {
                uiControl.showNote(action.sendingNote);
            }

            // Wait for acknowledge.
            final Disposable[] self = new Disposable[1];
            // The delay runs on the io scheduler, but callbacks arrive on the main thread.
            // doOnDispose turns cancellation by dispatchAck into success; SettableFuture ignores
            // that if the result has already failed.
            Disposable timeout = io.reactivex.Completable.complete()
                    .delay(15L, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            result.set(null);
                        }
                    })
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            result.setException(new TimeoutException("Timeout!! Send message over 15 sec."));
                            // Identity check: if a later send of the same action replaced the map
                            // entry, this stale timer leaves the newer entry alone.
                            Disposable pendingTimeout = pendingTimeouts.get(action);
                            if (pendingTimeout != null && pendingTimeout == self[0]) {
                                pendingTimeout.dispose();
                                pendingTimeouts.remove(action);
                            }
                            // timed out
                            uiControl.dismissNote();
                        }
                    });
            // The callback only runs after the 15 s delay, well after these assignments.
            self[0] = timeout;
            // Overwrites any earlier timer for this action without disposing it.
            pendingTimeouts.put(action, timeout);
        } else {
            // NONE means the action string was not recognised. No timer is armed and the result
            // fails immediately.
            result.setException(new IllegalArgumentException("message action is NONE:" + "\n" + message));
            ToastUtils.show("message action is NONE:" + "\n" + message);
        }


        // Each failure path (wire error, timeout or NONE action) is logged here.
        CallbackBinder.addCallback(result, new CallbackAdapter<Void>() {
            @Override
            public void onSuccess(Void v) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                DoNetworkManager.getInstance().logError(TAG, "send message failed: " + throwable);
            }
        });
        return result;
    }

    /**
     * Acknowledge the pending received message to the peer.
     *
     * @param error error when we are processing its message
     * @return the execution result of this execution
     */
    public ListenableFuture<Void> onSendAck(final Error error) {
        VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "onSendAck");
        // Returns a failed future instead of throwing when there is no received message to answer.
        if (pendingMessages.isEmpty()) {
            VideoConsultationUtility.VideoConsultationLogger.error(TAG, "onSendAck mPendingMessagesQueue is empty");
            return Futures.immediateFailedFuture(new IllegalStateException("onSendAck mPendingMessagesQueue is empty"));
        }
        Pair<Type, BaseMessage> pendingMessage = pendingMessages.poll();
        // error must be non-null because it is dereferenced here.
        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "sendAck error: " + error.reason);
        // Any error code above zero gives response code 1, and NONE (0) gives 0. For example,
        // LOOK_NOT_FOUND (2) gives 1.
        BaseMessage ack = pendingMessage.second.createResponse(error.errorCode > 0 ? 1 : 0);
        Action action = Action.fromAck(ack.action);

        // Only a response whose action maps back to CONTROL shows the applied or unsuccessful
        // note.
        if (action == Action.CONTROL) {
            uiControl.showNote(error.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
        }

        // The head was already polled, so processNextPending dispatches the following message
        // without waiting for this ack's wire result.
        ListenableFuture<Void> result = sendWire(ack);
        processNextPending();
        return result;
    }

    private ListenableFuture<Void> sendWire(BaseMessage message) {
        WireMessage wire = toWireMessage(message);
        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "[send] " + wire);
        return router.send(wire);
    }

    private void receiveMessage(WireMessage message) {
        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "[receiveMessage]" + message);
        // An unknown or null type string maps to NONE, and that message is dropped after logging.
        Type type = Type.fromValue(message.type);
        switch (type) {
            case NONE:
                Log.e(TAG, "unsupported type, message = " + message);
                break;
            default:
                // The type's class picks the Gson target. For example, "try_sku" data is parsed as
                // a MakeupMessage.
                BaseMessage msg = JsonUtil.GSON.fromJson(message.data, type.clazz);
                Pair<Type, BaseMessage> typedMessage = new Pair<>(type, msg);
                // Ack messages never enter the queue; they are matched against outgoing timers
                // instead.
                if (!Action.isAck(msg.action)) {
                    pendingMessages.offer(typedMessage);
                    // A size of 1 means the queue was empty before this offer. Otherwise the
                    // message waits until the current head is answered or dropped.
                    if (pendingMessages.size() == 1) { // We only process single message at a time.
                        dispatchReceived(typedMessage);
                    }
                } else {
                    dispatchAck(typedMessage);
                }
                break;
        }
    }

    private Iterable<MessageListener<? extends BaseMessage>> getListeners(Type type) {
        // Looks up by the Type's class, so only listeners registered under that exact class are
        // found.
        Set<MessageListener<? extends BaseMessage>> listenerList = listenersByType.get(type.clazz);
        if (CollectionUtils.isEmpty(listenerList)) {
            VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "type list is empty, class name=" + type.clazz.getName());
            return Collections.emptyList();
        }
        // Returns a copy, so a listener may add or remove listeners during dispatch without
        // disturbing the loop.
        return new HashSet<MessageListener<? extends BaseMessage>>(listenerList);
    }

    private void processNextPending() {
        if (!pendingMessages.isEmpty()) {
            // Uses peek, not poll: the dispatched message stays at the head until onSendAck or a
            // drop removes it.
            dispatchReceived(pendingMessages.peek());
        }
    }

    private void dispatchReceived(Pair<Type, BaseMessage> message) {
        final Action action = Action.fromValue(message.second.action);
        // Drop message if action is control but now is NOT teaching mode.
        if (action == Action.CONTROL && !uiControl.isTeachMode()) {
            VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "dispatchOnMessageReceive, not in teach mode drop message:" + message.second);
            // The message passed in is always the queue head, so poll removes exactly this
            // message. The recursive call then skips any further dropped CONTROL messages.
            pendingMessages.poll();
            processNextPending();
            return;
        }
        VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "dispatchOnMessageReceive message:" + message.second);
        // With no listeners nothing is called, and the message stays at the head until onSendAck
        // is called.
        for (MessageListener listener : getListeners(message.first)) {
            // Only CONTROL carries this received note. It is shown once for each listener, before
            // that listener is called.
            if (action.receivedNote == R.string.applying_makeup___) {
                uiControl.showNote(R.string.applying_makeup___);
            }
            //noinspection unchecked
            listener.onMessage(message.second);
        }
    }

    private void dispatchAck(Pair<Type, BaseMessage> message) {
        // Maps, for example, "control_ack" back to CONTROL. An unknown ack string gives NONE, and
        // NONE never has a timer.
        final Action action = Action.fromAck(message.second.action);
        // Timer handling sits inside this loop. With no listener for the ack's type, the timer
        // keeps running and the send later fails by timeout.
        for (MessageListener<? extends BaseMessage> listener : getListeners(message.first)) {
            Disposable timeout = pendingTimeouts.get(action);
            if (timeout != null) {
                // Disposing triggers doOnDispose in sendMessage, which completes that send's
                // future successfully.
                timeout.dispose();
                pendingTimeouts.remove(action);
                // Only CONTROL uses the sending note. ENTER and LEAVE acks just dismiss the note,
                // while CONTROL acks show the result, with an error code above zero shown as
                // unsuccessful.
                if (action.sendingNote != R.string.sending___) {
                    uiControl.dismissNote();
                } else {
                    uiControl.showNote(message.second.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
                }
            }

            // Pass message to handler.
            //noinspection unchecked
            ((MessageListener) listener).onAck(message.second);
        }
    }

    /*************************************** Factory method ***************************************/
    public static BaseMessage newTrySkuMessage(Action action, String currentType, List<MakeupMessage.SkuMakeup> skuList) {
        // Each factory copies the Action's wire string. The message class created here decides the
        // wire type in toWireMessage.
        MakeupMessage message = new MakeupMessage();
        message.action = action.value;
        message.info = new MakeupMessage.TrySkuInfo();
        message.info.currentType = currentType;
        message.info.makeups = skuList;
        return message;
    }

    public static BaseMessage newTryLookMessage(Action action, String guid) {
        GuidMessage message = new GuidMessage();
        message.action = action.value;
        message.guid = guid;
        return message;
    }

    public static BaseMessage newTrySkinCareMessage(Action action, String skinCareGuid) {
        ProductMessage message = new ProductMessage();
        message.action = action.value;
        message.prodId = skinCareGuid;
        return message;
    }

    public static BaseMessage newTeachModeMessage(Action action, String type, String compareSku) {
        StateMessage message = new StateMessage();
        message.action = action.value;
        message.type = type;
        message.skuGuid = compareSku;
        return message;
    }
    /*************************************** Factory method ***************************************/

    /**
     * Listener for the messages of one type.
     *
     * @param <T> message class
     */
    public interface MessageListener<T extends BaseMessage> {
        /**
         * Receives a request from the peer, which is answered later through onSendAck.
         */
        void onMessage(T message);

        /**
         * Receives the peer's response to a message sent from here; its errorCode carries the
         * outcome.
         */
        void onAck(T error);
    }

    //**** util method
    private static WireMessage toWireMessage(BaseMessage message) {
        WireMessage ret = new WireMessage();
        // Matches the exact runtime class, so a subclass of a listed message gets NONE and its
        // empty type string.
        ret.type = Type.fromClass(message.getClass()).value;
        ret.data = JsonUtil.GSON.toJson(message);
        return ret;
    }

    public void shutdown() {
        this.router.shutdown();
    }

    public enum Type {
        TRY_LOOK("try_look", GuidMessage.class),
        TRY_SKU("try_sku", MakeupMessage.class),
        TEACH_MODE("teach_mode", StateMessage.class),
        TRY_SKIN_CARE("try_skin_care", ProductMessage.class),
        NONE("", BaseMessage.class);

        public final String value;
        /**
         * Serves both as the Gson target for incoming data and as the key for listener lookup.
         */
        final Class<? extends BaseMessage> clazz;

        Type(String value, Class<? extends BaseMessage> clazz) {
            this.value = value;
            this.clazz = clazz;
        }

        static Type fromClass(Class<?> clazz) {
            for (Type t : values()) {
                // Compares by identity, not by assignability.
                if (t.clazz == clazz) {
                    return t;
                }
            }
            return Type.NONE;
        }

        static Type fromValue(String value) {
            for (Type t : values()) {
                // A null value matches nothing and gives NONE.
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return Type.NONE;
        }
    }

    public enum Action {
        CONTROL("control", R.string.sending___, R.string.applying_makeup___),
        ENTER("enter", R.string.enabling_teaching_mode___, -2),
        LEAVE("leave", R.string.disabling_teaching_mode___, -2),
        NONE("none", -1, -2);

        public final String value;
        /**
         * -1 means there is no sending note, which is the case only for NONE.
         */
        public final int sendingNote;
        /**
         * -2 means there is no received note; only CONTROL has one.
         */
        public final int receivedNote;

        /**
         * The ack wire string; for example, "control" gives "control_ack".
         */
        public final String ack;

        Action(String value, int sendingNote, int receivedNote) {
            this.value = value;
            this.sendingNote = sendingNote;
            this.receivedNote = receivedNote;
            this.ack = value + "_ack";
        }

        public static Action fromValue(String value) {
            for (Action a : values()) {
                if (a.value.equals(value)) {
                    return a;
                }
            }
            return Action.NONE;
        }


        public static Action fromAck(String ack) {
            for (Action a : values()) {
                if (a.ack.equals(ack)) {
                    return a;
                }
            }
            return Action.NONE;
        }

        /**
         * Also true for "none_ack", so such a message goes to dispatchAck, where NONE has no
         * timer.
         */
        static boolean isAck(String action) {
            for (Action a : values()) {
                if (a.ack.equals(action)) {
                    return true;
                }
            }
            return false;
        }
    }

    public enum Error {
        NONE(0, "None"),
        DOWNLOAD_SKU_FAIL(1, "Download sku fail"),
        LOOK_NOT_FOUND(2, "Look not found"),
        LOOK_ITEM_OR_METADATA_IS_EMPTY(3, "Look item or metadata is empty"),
        STATUS_CODE_NOT_FOUND(4, "Status code not found"),
        DOWNLOAD_LOOK_FAIL(5, "Download look fail"),
        TRY_SKU_MAKEUP_LIST_IS_EMPTY(6, "Try sku makeup list is empty"),
        GET_APPLY_CONFIGURATION_FAIL(7, "Get apply configuration fail"),
        TRY_SKIN_CARE_PRODUCT_IS_EMPTY(8, "Try skin care product is empty"),
        QUERY_SKIN_CARE_PRODUCT_FAIL(9, "Query skin care product fail");

        /**
         * Zero only for NONE. onSendAck turns any value above zero into response code 1.
         */
        public final int errorCode;
        public final String reason;

        Error(int errorCode, String reason) {
            this.errorCode = errorCode;
            this.reason = reason;
        }
    }
}

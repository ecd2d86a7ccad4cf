/*
 * Holds the meeting session model. Stream-mask bit helpers encode which media (camera, mic) is on,
 * and MeetingInfo2 is an immutable call description built by a fluent builder. Call states form a
 * chain: each BaseState owns a worker thread and a 20-second timeout, and goNext waits on a
 * subclass-supplied signal before releasing its worker and producing the next state. dispose tears
 * a state down, can ask the server to leave the call, and always yields the shared disposedState.
 * initialState rejects every transition, while disposedState is terminal and returns itself from
 * goNext and dispose.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.PromisedTask;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility.VideoConsultationLogger;

public final class MeetingStates {

    /**
     * Video uses bit 0x1 and audio bit 0x4; bit 0x2 is not used by any mask here.
     */
    private static final int STREAM_MASK_VIDEO = 0x1;

    private static final int STREAM_MASK_AUDIO = 0x4;

    public static boolean hasVideoFlag(int streamMask) {
        final int mask = STREAM_MASK_VIDEO;
        // The result is true when the video bit is set. For example, mask 5 gives 5 & 1 = 1, so
        // true; mask 4 gives 4 & 1 = 0, so false.
        return (streamMask & mask) > 0;
    }

    public static boolean hasAudioFlag(int streamMask) {
        final int mask = STREAM_MASK_AUDIO;
        return (streamMask & mask) > 0;
    }

    /**
     * Combines the two flags with OR: camera only gives 1, mic only gives 4, both give 5, and
     * neither gives 0.
     */
    private static int buildStreamMask(boolean enableCamera, boolean enableMic) {
        int streamMask = 0;
        if (enableCamera) {
            streamMask |= STREAM_MASK_VIDEO;
        }
        if (enableMic) {
            streamMask |= STREAM_MASK_AUDIO;
        }

        return streamMask;
    }

    /**
     * Wall-clock timeout. A startTime of 0 marks it as not started, and until start() is called it
     * never reports expired.
     */
    static class Timeout {
        private final long timeoutMillis;
        private long startTime;

        private Timeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        void start() {
            startTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            if (startTime == 0L) {
                // not started
                return false;
            }

            // Strictly greater than the limit. With a 20000 ms limit started at T, the check is
            // false at T+20000 and true at T+20001.
            return System.currentTimeMillis() - startTime > timeoutMillis;
        }
    }

    /**
     * Immutable snapshot of a call's identifiers and credentials. Every field is final and copied
     * from a Builder, and toString masks the four token and password fields.
     */
    public static final class MeetingInfo2 {
        public final String accountToken;
        public final String callId;
        public final String callToken;
        public final int participantId;
        public final String brandId;
        public final int joinType;
        public final String msgDownloadUrl;
        public final DoNetworkCall.MsgOffset msgOffset;
        public final long userId;
        public final String brandIds;
        public final String stunPassword;
        public final String fingerprint;
        public final String joinToken;
        public final String specificCalleeId;
        public final boolean isGuest;

        private MeetingInfo2(MeetingInfo2.Builder builder) {
            accountToken = builder.accountToken;
            callId = builder.callId;
            callToken = builder.callToken;
            participantId = builder.participantId;
            brandId = builder.brandId;
            joinType = builder.joinType;
            msgDownloadUrl = builder.msgDownloadUrl;
            msgOffset = builder.msgOffset;
            userId = builder.userId;
            brandIds = builder.brandIds;
            stunPassword = builder.stunPassword;
            fingerprint = builder.fingerprint;
            joinToken = builder.joinToken;
            specificCalleeId = builder.specificCalleeId;
            isGuest = builder.isGuest;
        }

        // hides credential values in log output
        private static String mask(String value) {
            // A non-null value becomes "***" while null stays null, so the log still shows whether
            // a credential was set.
            return value == null ? null : "***";
        }

        @Override
        public String toString() {
            return "accountToken:" + mask(accountToken) +
                    ", callId:" + callId +
                    ", callToken:" + mask(callToken) +
                    ", participantId:" + participantId +
                    ", brandId:" + brandId +
                    ", joinType:" + joinType +
                    ", msgDownloadUrl:" + msgDownloadUrl +
                    ", msgOffset:" + msgOffset +
                    ",userId:" + userId +
                    ",brandIds:" + brandIds +
                    ",stunPwd:" + mask(stunPassword) +
                    ",fingerprint:" + fingerprint +
                    "joinToken:" + mask(joinToken) +
                    "specificCalleeId:" + specificCalleeId +
                    "isGuest:" + isGuest;
        }

        /**
         * Fluent setters each return this. Fields never set keep Java defaults (null, 0, false),
         * and build() is package-private, so only code in this package can create a MeetingInfo2.
         */
        public static class Builder {
            private String accountToken;
            private String callId;
            private String callToken;
            private int participantId;
            private String brandId;
            private int joinType;
            private String msgDownloadUrl;
            private DoNetworkCall.MsgOffset msgOffset;
            private long userId;
            private String brandIds;
            private String stunPassword;
            private String fingerprint;
            private String joinToken;
            private String specificCalleeId;
            private boolean isGuest;

            public Builder() {

            }

            /**
             * Copies every field, so a changed variant of an existing info can be derived without
             * touching the original.
             */
            public Builder(MeetingInfo2 meetingInfo2) {
                accountToken = meetingInfo2.accountToken;
                callId = meetingInfo2.callId;
                callToken = meetingInfo2.callToken;
                participantId = meetingInfo2.participantId;
                brandId = meetingInfo2.brandId;
                joinType = meetingInfo2.joinType;
                msgDownloadUrl = meetingInfo2.msgDownloadUrl;
                msgOffset = meetingInfo2.msgOffset;
                userId = meetingInfo2.userId;
                brandIds = meetingInfo2.brandIds;
                stunPassword = meetingInfo2.stunPassword;
                fingerprint = meetingInfo2.fingerprint;
                joinToken = meetingInfo2.joinToken;
                specificCalleeId = meetingInfo2.specificCalleeId;
                isGuest = meetingInfo2.isGuest;
            }

            public MeetingInfo2.Builder accountToken(String val) {
                accountToken = val;
                return this;
            }

            public MeetingInfo2.Builder callId(String val) {
                callId = val;
                return this;
            }

            public MeetingInfo2.Builder callToken(String val) {
                callToken = val;
                return this;
            }

            public MeetingInfo2.Builder participantId(int val) {
                participantId = val;
                return this;
            }

            public MeetingInfo2.Builder brandId(String val) {
                brandId = val;
                return this;
            }

            public MeetingInfo2.Builder joinType(int val) {
                joinType = val;
                return this;
            }

            public MeetingInfo2.Builder msgDownloadUrl(String msgDownloadUrl) {
                this.msgDownloadUrl = msgDownloadUrl;
                return this;
            }

            public MeetingInfo2.Builder msgOffset(DoNetworkCall.MsgOffset msgOffset) {
                this.msgOffset = msgOffset;
                return this;
            }

            public MeetingInfo2.Builder userId(long userId) {
                this.userId = userId;
                return this;
            }

            public MeetingInfo2.Builder brandIds(String brandIds) {
                this.brandIds = brandIds;
                return this;
            }

            public MeetingInfo2.Builder stunPassword(String stunPassword) {
                this.stunPassword = stunPassword;
                return this;
            }

            public MeetingInfo2.Builder fingerprint(String fingerprint) {
                this.fingerprint = fingerprint;
                return this;
            }

            /**
             * With true, callId, callToken and brandId become empty strings and participantId
             * becomes 0; with false nothing changes. Empty callId and callToken make leaveCall
             * skip its network request for an info built afterwards.
             */
            public MeetingInfo2.Builder reset(boolean keepDialid) {
                if (keepDialid) {
                    callId = "";
                    callToken = "";
                    brandId = "";
                    participantId = 0;
                }

                return this;
            }

            public MeetingInfo2.Builder joinToken(String joinToken) {
                this.joinToken = joinToken;
                return this;
            }

            public MeetingInfo2.Builder specificCalleeId(String specificCalleeId) {
                this.specificCalleeId = specificCalleeId;
                return this;
            }

            public MeetingInfo2.Builder isGuest(boolean isGuest) {
                this.isGuest = isGuest;
                return this;
            }

            MeetingInfo2 build() {
                return new MeetingInfo2(this);
            }
        }
    }

    /**
     * Each transition returns a future of the state to move to, and the caller replaces its
     * current state with that result.
     */
    public interface State {
        ListenableFuture<State> goNext();

        ListenableFuture<State> dispose(boolean leaveCall, DoNetworkCall.Products products, String rating);

        ListenableFuture<Integer> updateMedia(boolean enableCamera, boolean enableMic);

        void setStreamMask(int mask);

        void onParticipantChanged(String action, String participantId);

        MeetingInfo2 getInfo();

    }

    /**
     * Each instance starts its own worker HandlerThread and its timeout when constructed.
     * Subclasses supply the go-next signal, the next state, the state name and optional message
     * handling. The worker is released either on a successful goNext or on dispose.
     */
    public static abstract class BaseState implements State {
        protected final Handler handler;
        /**
         * 20 * 1000 = 20000 ms.
         */
        protected final Timeout timer = new Timeout(20 * 1000);
        protected final MeetingInfo2 info;
        private final HandlerThread workerThread;
        private final CompositeDisposable disposables = new CompositeDisposable();

        protected BaseState(MeetingInfo2 info) {
            this.info = info;

            // stateName() is called here, before subclass constructors have run, so
            // implementations must not depend on subclass fields.
            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "constructor: " + info);

            // do object initialize
            workerThread = new HandlerThread("BaseState_worker");
            workerThread.start();
            // The handler is bound to the worker's looper, so onStateMessage runs on the worker
            // thread, not on the caller's thread.
            handler = new Handler(workerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    VideoConsultationLogger.debug("PfMeetingStates", stateName() + "msg.what: " + msg.what);
                    onStateMessage(msg);
                }
            };

            // start timer
            timer.start();
        }

        /**
         * Subscriptions collected here are all disposed together in dispose.
         */
        protected final void addDisposable(final Disposable disposable) {
            disposables.add(disposable);
        }

        protected final void removeDisposable(final Disposable disposable) {
            disposables.remove(disposable);
        }

        protected abstract ListenableFuture<Boolean> createGoNextSignal();

        protected abstract State nextState();

        @Override
        public final ListenableFuture<State> goNext() {
            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "actionBeforeGoNext");

            final SettableFuture<State> future = SettableFuture.create();

            ListenableFuture<Boolean> signal = createGoNextSignal();
            CallbackBinder.addCallback(signal, new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    onActionResult(result);
                }

                public void onActionResult(Boolean ret) {
                    // A null result counts as failure, the same as false.
                    if (ret != null && ret) {
                        VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "actionBeforeGoNext success");
                        // The worker is shut down before nextState() is built, so no queued
                        // message of this state runs once the next one exists.
                        releaseWorker();
                        future.set(nextState());
                    } else {
                        VideoConsultationLogger.error("PfMeetingStates", "[LIFECYCLE]" + stateName() + "actionBeforeGoNext error");
                        future.setException(new RuntimeException("error"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // The original cause is wrapped rather than passed on directly.
                    future.setException(new RuntimeException(t));
                }
            }, CallingThread.MAIN);

            return future;
        }

        protected abstract String stateName();

        @Override
        public ListenableFuture<State> dispose(boolean leaveCall, DoNetworkCall.Products products, String rating) {
            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "dispose");
            SettableFuture<State> goNextFuture = SettableFuture.create();
            // Once disposed, a CompositeDisposable disposes anything added to it later at once, so
            // subscriptions added after this point cannot stay alive.
            disposables.dispose();
            releaseWorker();
            if (leaveCall) {
                leaveCall(products, rating);
            }
            goNextFuture.set(disposedState);
            return goNextFuture;
        }

        @Override
        public void setStreamMask(int streamMask) {
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean enableCamera, boolean enableMic) {
            // Without info there is no call to update, so the request fails at once with no
            // network call.
            if (info == null) {
                return Futures.immediateFailedFuture(new RuntimeException("info is null"));
            }

            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "updateMedia");

            final SettableFuture<Integer> future = SettableFuture.create();
            // For example, camera on and mic off gives mask 1. That value is sent to the server
            // and, on success, is the future's result.
            final int streamMask = buildStreamMask(enableCamera, enableMic);

            DoNetworkCall.updateMedia(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, streamMask)
                    .addCallback(new PromisedTask.Callback<Void>() {
                        @Override
                        protected void onSuccess(Void result) {
                            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "updateMedia success, streamMask: " + streamMask);
                            future.set(streamMask);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "Update Media fail, task error: " + error);
                            // The task error itself becomes the future's exception.
                            future.setException(error);
                        }
                    });

            return future;
        }

        @Override
        public void onParticipantChanged(String action, String participantId) {

        }

        @Override
        public MeetingInfo2 getInfo() {
            return info;
        }

        protected void onStateMessage(Message msg) {

        }

        private void leaveCall(DoNetworkCall.Products products, String rating) {
            // TextUtils.isEmpty covers both null and "", so an info whose ids were cleared by
            // Builder.reset sends no leave request.
            if (info == null || TextUtils.isEmpty(info.callId) || TextUtils.isEmpty(info.callToken)) {
                return;
            }

            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "LeaveCall");

            // The outcome is only logged, and the call token is masked in that log line.
            DoNetworkCall.leaveCall(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, products, rating)
                    .addCallback(new PromisedTask.ResultCallback<DoNetworkCall.LeaveCallSummary>() {
                        @Override
                        protected void onSuccess(DoNetworkCall.LeaveCallSummary result) {
                            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "LeaveCall success: " +
                                    info.callId + ", " + MeetingInfo2.mask(info.callToken) + ", " +
                                    info.participantId + ", " + info.userId);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            VideoConsultationLogger.debug("PfMeetingStates", "[LIFECYCLE]" + stateName() + "LeaveCall fail: " + error);
                        }
                    });


        }

        private void releaseWorker() {
            // The null token removes every queued callback and message, so quitSafely finds
            // nothing pending and the looper stops.
            handler.removeCallbacksAndMessages(null);
            workerThread.quitSafely();
        }
    }

    /**
     * Placeholder before any call exists. Every future-returning method fails with "INITIAL_STATE"
     * and getInfo is null, so this state can neither advance nor be disposed.
     */
    public static final State initialState = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<State> dispose(boolean leaveCall, DoNetworkCall.Products products, String rating) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean enableCamera, boolean enableMic) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public void setStreamMask(int mask) {

        }

        @Override
        public void onParticipantChanged(String action, String participantId) {

        }

        @Override
        public MeetingInfo2 getInfo() {
            return null;
        }
    };

    /**
     * Terminal state. goNext and dispose return itself, so repeated disposal is harmless;
     * updateMedia fails and getInfo is null.
     */
    static final State disposedState = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.immediateFuture(disposedState);
        }

        @Override
        public ListenableFuture<State> dispose(boolean leaveCall, DoNetworkCall.Products products, String rating) {
            return Futures.immediateFuture(disposedState);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean enableCamera, boolean enableMic) {
            return Futures.immediateFailedFuture(new RuntimeException("DISPOSED_STATE"));
        }

        @Override
        public void setStreamMask(int mask) {

        }

        @Override
        public void onParticipantChanged(String action, String participantId) {

        }

        @Override
        public MeetingInfo2 getInfo() {
            return null;
        }
    };

}

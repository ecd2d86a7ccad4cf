/*
 * Declares the message, state and session operations that consultation code calls, plus a shared
 * NOP instance. NOP reports a disconnected, idle service: sends and acks return futures already
 * failed with IllegalStateException, the state queries return false, listener and apply-future
 * calls do nothing, and both getters return null. Code holding NOP must therefore handle null from
 * getSkuActionListener and getConsultationSession.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuActionListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.RtcSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultBaseUI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.BaseMessage;

public interface MessageService {
    /**
     * Stateless, so every call on this one shared instance behaves the same.
     */
    MessageService NOP = new MessageService() {
        @Override
        public void addListener(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        }

        @Override
        public void removeListener(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        }

        @Override
        public ListenableFuture<Void> sendMessage(BaseMessage message) {
            // Failure comes through the returned future rather than a throw, so callers still
            // reach their usual failure callbacks.
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public ListenableFuture<Void> sendAck(MessageHelper.Error error) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isSending() {
            return false;
        }

        @Override
        public boolean isInTeachMode() {
            return false;
        }

        @Override
        public void setApplyFuture(ListenableFuture<ApplyEffectCtrl.EffectRequest> applyFuture) {
        }

        @Override
        public SkuActionListener getSkuActionListener() {
            return null;
        }

        @Override
        public VideoConsultBaseUI getConsultationSession() {
            return null;
        }
    };

    boolean isConnected();

    boolean isSending();

    boolean isInTeachMode();

    void addListener(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener);

    void removeListener(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener);

    ListenableFuture<Void> sendMessage(BaseMessage message);

    /**
     * Takes the same MessageHelper.Error that MessageHelper.onSendAck uses, where any error code
     * above zero marks the response as failed.
     */
    ListenableFuture<Void> sendAck(MessageHelper.Error error);

    void setApplyFuture(ListenableFuture<ApplyEffectCtrl.EffectRequest> applyFuture);

    SkuActionListener getSkuActionListener();

    VideoConsultBaseUI getConsultationSession();

    /**
     * The streaming session of the call, or null when none runs; the call's streaming is a service
     * not rebuilt here, so by default none runs.
     */
    default RtcSession getRtcSession() {
        return null;
    }
}

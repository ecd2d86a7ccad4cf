package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.support.annotation.NonNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

/**
 * The live camera's effect control as the live makeup panels see it: the panel that gets the
 * camera attaches its control here, and every panel sends its requests through it.
 */
final class EffectManager {
    private static final EffectManager INSTANCE = new EffectManager();

    /**
     * Settings of the live effect engine that a panel switches for itself (hair dye turns it on
     * while its feature flag is off, and off again when it goes away).
     */
    static final class Settings {
        /**
         * Volatile, so a switch made by one panel is seen by reads on other threads.
         */
        private volatile boolean enabled;

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        boolean isEnabled() {
            return enabled;
        }
    }

    private final Settings settings = new Settings();
    /**
     * Volatile, so a control attached on one thread is seen by apply on any other thread without
     * locking.
     */
    private volatile ApplyEffectCtrl applyEffectCtrl;

    private EffectManager() {
    }

    static EffectManager getInstance() {
        return INSTANCE;
    }

    /**
     * The control of the camera the panels now show; a later camera replaces the earlier one.
     */
    void attach(@NonNull ApplyEffectCtrl ctrl) {
        this.applyEffectCtrl = ctrl;
    }

    Settings getSettings() {
        return settings;
    }

    /**
     * Applies the request on the attached camera. Before any camera is attached the future fails,
     * so the panel's callback sees the error instead of a silent success.
     */
    ListenableFuture<ApplyEffectCtrl.EffectRequest> apply(@NonNull ApplyEffectCtrl.EffectRequest request) {
        // The field is read once into a local, so the null check and the call use the same control
        // even if attach runs on another thread in between.
        final ApplyEffectCtrl ctrl = applyEffectCtrl;
        if (ctrl == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("no live camera attached"));
        }
        return ctrl.apply(request);
    }
}

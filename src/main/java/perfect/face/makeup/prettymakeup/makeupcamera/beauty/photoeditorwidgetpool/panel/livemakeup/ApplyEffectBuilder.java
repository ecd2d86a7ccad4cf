package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

/**
 * Starts the effect request of a live makeup panel for one beauty mode.
 */
final class ApplyEffectBuilder {
    /**
     * Not instantiable; only the static factory is used.
     */
    private ApplyEffectBuilder() {
    }

    /**
     * A new, empty request builder already set to the given mode; the panel adds its colours,
     * palette and pattern before building it.
     */
    static ApplyEffectCtrl.EffectRequestBuilder newBuilder(BeautyMode mode) {
        // Only the mode is set. The caller sets everything else, e.g. clearEffect sets enabled to
        // false.
        return new ApplyEffectCtrl.EffectRequestBuilder().forMode(mode);
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * The color picker seen as a panel that is shown and dismissed. {@link ColorPickerCallback} gives
 * a panel the picker's events in those words and turns them into {@link ColorPickerCallbacks}.
 */
public final class ColorPickerPanel {
    /**
     * Not instantiable; the type only holds ColorPickerCallback.
     */
    private ColorPickerPanel() {
    }

    public abstract static class ColorPickerCallback implements ColorPickerCallbacks {
        /**
         * The picked colors changed; the panel previews them.
         */
        public abstract void onColorsChanged(List<YMKPrimitiveData.Color> colors);

        /**
         * Applies the picked colors for good.
         */
        public abstract Completable onApply();

        /**
         * The picker panel was shown.
         */
        public void onShow() {
        }

        /**
         * The picker panel was dismissed; the panel keeps what was picked.
         */
        public void onDismiss() {
        }

        /**
         * The panel puts back the colors it had before picking.
         */
        public void onReset() {
        }

        /**
         * Called when the picker asks for the live camera. It does nothing unless the panel
         * overrides it.
         */
        public void onLiveCamera() {
        }

        /**
         * The compare button is held: the panel shows the look without the picked colors.
         */
        public void onExpand() {
        }

        /**
         * The compare button is let go: called from onCompareEnd, so the picked colors come back.
         */
        public void onCollapse() {
        }

        /**
         * Final, so a panel sees color changes only through onColorsChanged.
         */
        @Override
        public final void updateColors(List colors) {
            // The cast is unchecked: the element type is not checked here, so a list of another
            // type fails only where the panel reads an element.
            onColorsChanged((List<YMKPrimitiveData.Color>) colors);
        }

        @Override
        public final Completable commitColors() {
            return onApply();
        }

        @Override
        public void onPickerVisibilityChanged(int visibility) {
            // Any value other than VISIBLE, INVISIBLE as much as GONE, counts as a dismissal.
            if (visibility == View.VISIBLE) {
                onShow();
            } else {
                onDismiss();
            }
        }

        @Override
        public void resetColors() {
            onReset();
        }

        @Override
        public void onCompareStart() {
            onExpand();
        }

        @Override
        public void onCompareEnd() {
            onCollapse();
        }

        @Override
        public void openCamera() {
            onLiveCamera();
        }

        @Override
        public void onColorEdited() {
        }

        /**
         * Such a panel has no pattern, shimmer or 3D brow to change in the picker, so these have
         * nothing to apply unless the panel says otherwise.
         */
        @Override
        public Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            return Completable.complete();
        }

        @Override
        public Completable applyShimmer(int first, int second, int third, int fourth, int fifth, int sixth, int varyLipColor) {
            return Completable.complete();
        }

        @Override
        public Completable apply3dBrow(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            return Completable.complete();
        }

        @Override
        public void openPhotoPicker() {
        }

        /**
         * A single palette panel has no SKU set to upload.
         */
        @Override
        public Completable requestSkuSetUpload() {
            // The error is signalled to whoever subscribes, not thrown here, so a caller that does
            // not handle it sees an error event.
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        @Override
        public void onUploaded() {
        }
    }
}

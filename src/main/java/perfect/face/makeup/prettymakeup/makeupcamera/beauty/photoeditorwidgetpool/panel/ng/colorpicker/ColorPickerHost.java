package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * The color picker as the eyebrow panel drives it.
 */
public final class ColorPickerHost {
    private ColorPickerHost() {
    }

    /**
     * The picker's callbacks in the words of the eyebrow panel; the {@link ColorPickerCallbacks} the
     * picker calls are routed to them, and the ones the panel does not have do nothing.
     */
    public interface ColorPickerCallback extends ColorPickerCallbacks {
        /** The picked colors changed; the panel previews them. */
        void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors);

        /** The 3D brow values were set in the adjuster. */
        default Completable on3dBrowValuesUpdate(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            return Completable.complete();
        }

        /** Applies the picked colors for good. */
        default Completable onApply() {
            return Completable.complete();
        }

        /** The picker was opened: the state to go back to is kept. */
        default void onBeginEdit() {
        }

        /** A color was edited: the rows show it. */
        default void onRefreshColors() {
        }

        /** The colors the palette had before picking are put back. */
        default void onReset() {
        }

        /** The user asked for the camera to try the look in. */
        default void onTryInCamera() {
        }

        /** The compare button is held: the look without the picked colors is shown. */
        default void onShowCompare() {
        }

        /** The compare button is let go: the picked colors come back. */
        default void onShowCurrent() {
        }

        @Override
        @SuppressWarnings("unchecked")
        default void updateColors(List colors) {
            // The cast is unchecked: the list must hold MakeupColor, or the panel fails when it
            // reads an element.
            onColorsChanged((List<YMKPrimitiveData.MakeupColor>) colors);
        }

        @Override
        default Completable commitColors() {
            // defer holds off onApply until subscription, so building the Completable applies
            // nothing.
            return Completable.defer(this::onApply);
        }

        @Override
        default Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            return Completable.complete();
        }

        @Override
        default Completable applyShimmer(int first, int second, int third, int fourth, int fifth, int sixth, int varyLipColor) {
            return Completable.complete();
        }

        @Override
        default Completable apply3dBrow(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            // Of the adjuster calls, only the 3D brow values reach this panel; pattern and shimmer
            // complete without effect.
            return on3dBrowValuesUpdate(arch, thickness, definition, headLocation, tailLocation);
        }

        @Override
        default void resetColors() {
            onReset();
        }

        @Override
        default void onColorEdited() {
            onRefreshColors();
        }

        @Override
        default void onCompareStart() {
            onShowCompare();
        }

        @Override
        default void onCompareEnd() {
            onShowCurrent();
        }

        @Override
        default void onPickerVisibilityChanged(int visibility) {
            // Only opening is handled; closing the picker calls nothing on this panel.
            if (visibility == View.VISIBLE) {
                onBeginEdit();
            }
        }

        @Override
        default void openCamera() {
            onTryInCamera();
        }

        @Override
        default void openPhotoPicker() {
        }

        /** The eyebrow panel has no SKU set to upload. */
        @Override
        default Completable requestSkuSetUpload() {
            // The Completable fails on subscription rather than on the call.
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        @Override
        default void onUploaded() {
        }
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * The color picker as the hair, eyeliner and foundation panels drive it.
 */
public final class ColorPickerController {
    private ColorPickerController() {
    }

    /**
     * The picker's callbacks in the words of those panels. Each panel overrides the steps it has;
     * the {@link ColorPickerCallbacks} the picker calls are routed to them.
     */
    public interface ColorPickerCallback extends ColorPickerCallbacks {
        /** The picked colors changed; the panel previews them. */
        default void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
        }

        default void onColorChanged(List<YMKPrimitiveData.Color> pickedColors) {
        }

        /** Applies the picked colors for good (eyeliner, foundation). */
        default Completable onApply() {
            return Completable.complete();
        }

        /** Starts the commit of the picked colors (hair). */
        default Completable createSession() {
            return Completable.complete();
        }

        /** Builds and uploads the edited SKU set; a panel without a set has none. */
        default Completable prepareUpload() {
            // The error reaches subscribers of requestSkuSetUpload, so callers need an error
            // handler unless the panel overrides this.
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        /** The edited SKU set was uploaded. */
        default void onConfirm() {
        }

        /** The picker was opened: the colors to go back to are kept. */
        default void onBackup() {
        }

        /** The picker was closed: the edit is kept. */
        default void onSave() {
        }

        /** The picker is gone: the panel lets go of it. */
        default void onDestroy() {
        }

        /** A color was edited: the rows show it. */
        default void onCancel() {
        }

        default void onRefresh() {
        }

        /** Puts back the colors of the palette. */
        default void onReset() {
        }

        default void onOpen() {
        }

        default void onDone() {
        }

        /** The compare button is held: the look without the picked colors is shown. */
        default void onShowPicker() {
        }

        default void onEnterPicker() {
        }

        default void onDismiss() {
        }

        /** The compare button is let go: the picked colors come back. */
        default void onHidePicker() {
        }

        default void onExitPicker() {
        }

        default void onRestore() {
        }

        default void onOpenCamera() {
        }

        @Override
        @SuppressWarnings("unchecked")
        default void updateColors(List colors) {
            // Both steps get the same list, so a panel may override either one. The cast is
            // unchecked: a list that does not hold Color fails only when the panel reads it.
            onColorsChanged((List<YMKPrimitiveData.Color>) colors);
            onColorChanged((List<YMKPrimitiveData.Color>) colors);
        }

        @Override
        default Completable commitColors() {
            // defer holds off createSession and onApply until subscription. concatArray starts
            // onApply only after the session completes, so a failed session skips the apply.
            return Completable.concatArray(Completable.defer(this::createSession), Completable.defer(this::onApply));
        }

        @Override
        default void resetColors() {
            // The palette is put back first, then the open and done steps run on the restored
            // colors.
            onReset();
            onOpen();
            onDone();
        }

        @Override
        default void onColorEdited() {
            onCancel();
            onRefresh();
        }

        @Override
        default void onCompareStart() {
            onShowPicker();
            onEnterPicker();
            onDismiss();
        }

        @Override
        default void onCompareEnd() {
            onHidePicker();
            onExitPicker();
            onRestore();
        }

        @Override
        default void onPickerVisibilityChanged(int visibility) {
            // Any value other than VISIBLE, such as INVISIBLE or GONE, counts as a close: the edit
            // is saved before the panel lets go.
            if (visibility == View.VISIBLE) {
                onBackup();
            } else {
                onSave();
                onDestroy();
            }
        }

        @Override
        default void openCamera() {
            onOpenCamera();
        }

        @Override
        default void openPhotoPicker() {
        }

        /** These panels have no pattern, shimmer or 3D brow to change in the picker. */
        @Override
        default Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            // These complete at once without touching the look, so the picker's chain goes on.
            return Completable.complete();
        }

        @Override
        default Completable applyShimmer(int first, int second, int third, int fourth, int fifth, int sixth, int varyLipColor) {
            return Completable.complete();
        }

        @Override
        default Completable apply3dBrow(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            return Completable.complete();
        }

        @Override
        default Completable requestSkuSetUpload() {
            return prepareUpload();
        }

        @Override
        default void onUploaded() {
            onConfirm();
        }
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import java.util.List;

import io.reactivex.Completable;

/**
 * What the color picker asks of the panel that shows it.
 */
public interface ColorPickerCallbacks {
    /**
     * The picked colors changed; the panel previews them.
     */
    void updateColors(List colors);

    /**
     * Applies the picked colors for good.
     */
    Completable commitColors();

    /**
     * Applies the pattern chosen in the adjuster.
     */
    Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern);

    /**
     * Applies the shimmer values set in the adjuster.
     */
    Completable applyShimmer(int first, int second, int third, int fourth, int fifth, int sixth, int varyLipColor);

    /**
     * Applies the 3D brow values set in the adjuster.
     */
    Completable apply3dBrow(int arch, int thickness, int definition, int headLocation, int tailLocation);

    /**
     * Puts back the colors the palette had before picking.
     */
    void resetColors();

    /**
     * A color was edited in the picker.
     */
    void onColorEdited();

    /**
     * Paired with onCompareEnd; the two bracket the time the compare button is held.
     */
    void onCompareStart();

    void onCompareEnd();

    /**
     * @param visibility {@link android.view.View#VISIBLE} or {@link android.view.View#GONE}
     */
    void onPickerVisibilityChanged(int visibility);

    void openCamera();

    void openPhotoPicker();

    /**
     * Uploads the edited SKU set.
     */
    Completable requestSkuSetUpload();

    /**
     * The edited SKU set was uploaded.
     */
    void onUploaded();

    /**
     * The picker's callbacks in the words of the lipstick and eyebrow panels. Each panel overrides
     * the steps it has; the picker's calls are routed to them.
     *
     * @param <C> the color type the panel previews
     */
    interface ColorPickerCallback<C> extends ColorPickerCallbacks {
        /** The picked colors changed; the panel previews them. */
        void onColorsChanged(List<C> colors);

        /** Applies the picked colors for good (lipstick). */
        default Completable onConfirm() {
            return Completable.complete();
        }

        /** Applies the picked colors for good (eyebrow). */
        default Completable onApply() {
            return Completable.complete();
        }

        /** Applies the pattern chosen in the adjuster. */
        default Completable onPatternSelected(ColorPickerAdjuster.Pattern2 pattern) {
            return Completable.complete();
        }

        /** Applies the shimmer values set in the adjuster. */
        default Completable onColorAdjusted(int pattern, int red, int green, int blue, int brightness, int highlight, int shadow) {
            return Completable.complete();
        }

        /** Applies the 3D brow values set in the adjuster. */
        default Completable onAdjustChanged(int width, int length, int shape, int space, int thickness) {
            return Completable.complete();
        }

        /** The picker was opened. */
        default void onOpen() {
        }

        /** The picker was opened: the state to go back to is kept. */
        default void onCancel() {
        }

        /** The picker was closed. */
        default void onClose() {
        }

        default void onColorPickerDone() {
        }

        /** A color was edited: the rows show it. */
        default void onRefresh() {
        }

        /** Puts back the colors of the palette. */
        default void onReset() {
        }

        default void onRestore() {
        }

        /** The compare button is held: the look without the picked colors is shown. */
        default void onPreviewStart() {
        }

        default void onPreview() {
        }

        /** The compare button is let go: the picked colors come back. */
        default void onPreviewEnd() {
        }

        @Override
        @SuppressWarnings("unchecked")
        default void updateColors(List colors) {
            // The cast to the panel's color type is unchecked. A wrong element fails only when it
            // is read.
            onColorsChanged((List<C>) colors);
        }

        @Override
        default Completable commitColors() {
            // Both steps are deferred, so they are called only on subscription, in this order.
            // onApply waits for onConfirm to complete and is skipped if onConfirm errors. A panel
            // overrides the one it uses, and the other completes at once.
            return Completable.concatArray(Completable.defer(this::onConfirm), Completable.defer(this::onApply));
        }

        @Override
        default Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
            return onPatternSelected(pattern);
        }

        @Override
        default Completable applyShimmer(int first, int second, int third, int fourth, int fifth, int sixth, int varyLipColor) {
            return onColorAdjusted(first, second, third, fourth, fifth, sixth, varyLipColor);
        }

        @Override
        default Completable apply3dBrow(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            return onAdjustChanged(arch, thickness, definition, headLocation, tailLocation);
        }

        @Override
        default void resetColors() {
            // onReset runs before onRestore on every reset.
            onReset();
            onRestore();
        }

        @Override
        default void onColorEdited() {
            onRefresh();
        }

        @Override
        default void onCompareStart() {
            // onPreviewStart runs before onPreview.
            onPreviewStart();
            onPreview();
        }

        @Override
        default void onCompareEnd() {
            onPreviewEnd();
        }

        @Override
        default void onPickerVisibilityChanged(int visibility) {
            // Opening calls onOpen and then onCancel. Any other visibility, including INVISIBLE,
            // calls onClose and then onColorPickerDone.
            if (visibility == android.view.View.VISIBLE) {
                onOpen();
                onCancel();
            } else {
                onClose();
                onColorPickerDone();
            }
        }

        /**
         * Camera and photo picker requests do nothing unless a panel overrides them.
         */
        @Override
        default void openCamera() {
        }

        @Override
        default void openPhotoPicker() {
        }

        /** These panels have no SKU set to upload. */
        @Override
        default Completable requestSkuSetUpload() {
            // Subscribers get this error and nothing is uploaded.
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        @Override
        default void onUploaded() {
        }
    }
}

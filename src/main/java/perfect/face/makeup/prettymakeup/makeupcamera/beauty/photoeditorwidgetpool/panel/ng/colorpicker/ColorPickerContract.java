package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * The color picker as the palette panels (blush, eye shadow, contour, eye lines, skin toner, eye
 * color, hair dye) drive it.
 */
public final class ColorPickerContract {
    private ColorPickerContract() {
    }

    /**
     * The picker's callbacks in the words of those panels. Each panel overrides the steps it has
     * under its own name; the {@link ColorPickerCallbacks} the picker calls are routed to all of
     * them, and the ones a panel does not have do nothing.
     */
    public interface ColorPickerCallback extends ColorPickerCallbacks {
        /** The picked colors changed; the panel previews them. */
        void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors);

        /** Applies the picked colors for good, under the name each panel uses. */
        default Completable onColorApplied() {
            // The default completes at once, so a panel without this step adds nothing to
            // commitColors.
            return Completable.complete();
        }

        default Completable onColorPicked() {
            return Completable.complete();
        }

        default Completable onSave() {
            return Completable.complete();
        }

        default Completable applyColorPicker() {
            return Completable.complete();
        }

        /** Builds and uploads the edited SKU set; a panel without a set has none. */
        default Completable prepareUpload() {
            // requestSkuSetUpload comes here. The default fails every upload with this error until
            // a panel overrides it.
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        /** The picker was opened: the panel gets ready and keeps what to go back to. */
        default void onPrepare() {
        }

        /**
         * Called when the picker opens, right after onPrepare.
         */
        default void onStart() {
        }

        /**
         * Opens the picker session on the selected palette and writes the picked colors into it
         * (eye lines); runs with the other steps when the picker commits its colors.
         */
        default Completable onOpen() {
            // Unlike the other open steps, this one is called from commitColors and not when the
            // picker opens.
            return Completable.complete();
        }

        default void onOpenPicker() {
        }

        default void onCacheColors() {
        }

        /** The picker was closed: the panel keeps the edit. */
        default void onApply() {
        }

        default void onConfirm() {
        }

        default void onDismiss() {
        }

        default void onClosePicker() {
        }

        default void onColorPickerDone() {
        }

        /** The colors of the palette are put back. */
        default void onReset() {
        }

        default void onSaveColors() {
        }

        default void onCancel() {
        }

        default void onColorPickerCancel() {
        }

        /** A color was edited: the rows show it. */
        default void onRefresh() {
        }

        default void onPatternsRefresh() {
        }

        default void onSyncFromPicker() {
        }

        /** The compare button is held: the look without the picked colors is shown. */
        default void onPreviewStart() {
        }

        default void onStartPreview() {
        }

        default void onShowPicker() {
        }

        default void onApplyPreview() {
        }

        /** The compare button is let go: the picked colors come back. */
        default void onPreviewEnd() {
        }

        default void onStopPreview() {
        }

        default void onHidePicker() {
        }

        default void onRevertPreview() {
        }

        /** The user asked for the full editor. */
        default void onEdit() {
        }

        default void onEditRequested() {
        }

        default void onOpenEditView() {
        }

        default void onOpenEditor() {
        }

        /** The user asked for the camera to pick a color from. */
        default void onOpenCamera() {
        }

        @Override
        @SuppressWarnings("unchecked")
        default void updateColors(List colors) {
            // The cast is unchecked. An element of another type fails only when the panel reads
            // it.
            onColorsChanged((List<YMKPrimitiveData.MakeupColor>) colors);
        }

        @Override
        default Completable commitColors() {
            // Each step is deferred, so it is called only when the result is subscribed, in this
            // order. Each one waits for the one before it to complete, and an error skips the
            // rest. onOpen runs last, after the colors have been applied.
            return Completable.concatArray(Completable.defer(this::onColorApplied), Completable.defer(this::onColorPicked),
                    Completable.defer(this::onSave), Completable.defer(this::applyColorPicker), Completable.defer(this::onOpen));
        }

        @Override
        default void resetColors() {
            // All four run on every reset, in this order. A panel overrides only the name it uses.
            onReset();
            onSaveColors();
            onCancel();
            onColorPickerCancel();
        }

        @Override
        default void onColorEdited() {
            // An edit reaches all three names, in this order.
            onRefresh();
            onPatternsRefresh();
            onSyncFromPicker();
        }

        @Override
        default void onCompareStart() {
            // All four run, in this order, when the compare button is held. The end steps below
            // mirror them.
            onPreviewStart();
            onStartPreview();
            onShowPicker();
            onApplyPreview();
        }

        @Override
        default void onCompareEnd() {
            onPreviewEnd();
            onStopPreview();
            onHidePicker();
            onRevertPreview();
        }

        @Override
        default void onPickerVisibilityChanged(int visibility) {
            // Any visibility other than VISIBLE counts as closing.
            if (visibility == View.VISIBLE) {
                onPrepare();
                onStart();
                onOpenPicker();
                onCacheColors();
            } else {
                // The closing steps run in this order: the edit is kept before the picker is
                // reported done.
                onApply();
                onConfirm();
                onDismiss();
                onClosePicker();
                onColorPickerDone();
            }
        }

        @Override
        default void openCamera() {
            onOpenCamera();
        }

        @Override
        default void openPhotoPicker() {
            // A photo picker request opens the full editor under whichever of these names the
            // panel uses.
            onEdit();
            onEditRequested();
            onOpenEditView();
            onOpenEditor();
        }

        /** These panels have no pattern, shimmer or 3D brow to change in the picker. */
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
            return Completable.complete();
        }

        @Override
        default Completable requestSkuSetUpload() {
            // An upload goes through prepareUpload, which fails by default.
            return prepareUpload();
        }

        @Override
        default void onUploaded() {
        }
    }

    /**
     * The picker's callbacks in the words of the camera blush panel: onStart opens the picker
     * session on the selected palette and writes the picked colors into it, and runs each time the
     * picker commits its colors; onApply keeps the edit when the picker closes.
     */
    public interface StartCallback extends ColorPickerCallbacks {
        /** The picked colors changed; the panel previews them. */
        void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors);

        /**
         * Called each time the picker commits its colors. The default completes at once.
         */
        default Completable onStart() {
            return Completable.complete();
        }

        /** The picker was opened: the panel keeps what to go back to. */
        default void onPrepare() {
        }

        /** The picker was closed: the panel keeps the edit. */
        default void onApply() {
        }

        /** A color was edited: the rows show it. */
        default void onRefresh() {
        }

        /** The compare button is held: the look without the picked colors is shown. */
        default void onPreviewStart() {
        }

        /** The compare button is let go: the picked colors come back. */
        default void onPreviewEnd() {
        }

        /** The user asked for the full editor. */
        default void onOpenEditView() {
        }

        @Override
        @SuppressWarnings("unchecked")
        default void updateColors(List colors) {
            onColorsChanged((List<YMKPrimitiveData.MakeupColor>) colors);
        }

        @Override
        default Completable commitColors() {
            // onStart runs only on subscription; calling commitColors alone does nothing.
            return Completable.defer(this::onStart);
        }

        /**
         * A reset leaves this panel as it is.
         */
        @Override
        default void resetColors() {
        }

        @Override
        default void onColorEdited() {
            onRefresh();
        }

        @Override
        default void onCompareStart() {
            onPreviewStart();
        }

        @Override
        default void onCompareEnd() {
            onPreviewEnd();
        }

        @Override
        default void onPickerVisibilityChanged(int visibility) {
            // Opening reaches onPrepare and any other visibility reaches onApply.
            if (visibility == View.VISIBLE) {
                onPrepare();
            } else {
                onApply();
            }
        }

        /**
         * A camera request is ignored here.
         */
        @Override
        default void openCamera() {
        }

        @Override
        default void openPhotoPicker() {
            onOpenEditView();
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
            return Completable.complete();
        }

        @Override
        default Completable requestSkuSetUpload() {
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        @Override
        default void onUploaded() {
        }
    }

    /**
     * The picker's callbacks in the words of the skin toner panel: onApply records the edit in the
     * picker session and writes the picked colors into the selected palette, and runs each time
     * the picker commits its colors; onOpen keeps the state to go back to.
     */
    public interface ApplyCallback extends ColorPickerCallbacks {
        /** The picked colors changed; the panel previews them. */
        void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors);

        /**
         * Called each time the picker commits its colors. The default completes at once.
         */
        default Completable onApply() {
            return Completable.complete();
        }

        /** The picker was opened: the state to go back to is kept. */
        default void onOpen() {
        }

        /** The colors of the palette are put back. */
        default void onReset() {
        }

        /** The selected row drops the colors picked for it. */
        default void onCancel() {
        }

        /** The compare button is held: the look without the picked colors is shown. */
        default void onPreviewStart() {
        }

        /** The compare button is let go: the picked colors come back. */
        default void onPreviewEnd() {
        }

        /** The user asked for the full editor. */
        default void onEdit() {
        }

        @Override
        @SuppressWarnings("unchecked")
        default void updateColors(List colors) {
            onColorsChanged((List<YMKPrimitiveData.MakeupColor>) colors);
        }

        @Override
        default Completable commitColors() {
            // onApply runs only on subscription.
            return Completable.defer(this::onApply);
        }

        @Override
        default void resetColors() {
            // onReset runs before onCancel.
            onReset();
            onCancel();
        }

        /**
         * Edits do not reach this panel.
         */
        @Override
        default void onColorEdited() {
        }

        @Override
        default void onCompareStart() {
            onPreviewStart();
        }

        @Override
        default void onCompareEnd() {
            onPreviewEnd();
        }

        @Override
        default void onPickerVisibilityChanged(int visibility) {
            // Only opening reaches the panel; closing calls nothing here.
            if (visibility == View.VISIBLE) {
                onOpen();
            }
        }

        @Override
        default void openCamera() {
        }

        @Override
        default void openPhotoPicker() {
            onEdit();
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
            return Completable.complete();
        }

        @Override
        default Completable requestSkuSetUpload() {
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        @Override
        default void onUploaded() {
        }
    }

    /**
     * The picker's callbacks in the words of the blush panel; the {@link ColorPickerCallbacks} the
     * picker calls are routed to them, and the ones the panel does not have do nothing.
     */
    public interface Listener extends ColorPickerCallbacks {
        /** The picked colors changed; the panel previews them. */
        void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors);

        /** Applies the picked colors for good. */
        default Completable onApply() {
            return Completable.complete();
        }

        /** The picker was opened: the state to go back to is kept. */
        default void onSaveState() {
        }

        /** A color was edited: the rows show it. */
        default void onRefresh() {
        }

        /** The picker was closed: the panel keeps the edit. */
        default void onConfirm() {
        }

        /** The compare button is held: the look without the picked colors is shown. */
        default void onOpen() {
        }

        /** The compare button is let go: the picked colors come back. */
        default void onClose() {
        }

        /** The user asked for the camera to pick a color from. */
        default void onOpenCamera() {
        }

        @Override
        @SuppressWarnings("unchecked")
        default void updateColors(List colors) {
            onColorsChanged((List<YMKPrimitiveData.MakeupColor>) colors);
        }

        @Override
        default Completable commitColors() {
            // onApply runs only on subscription.
            return Completable.defer(this::onApply);
        }

        /**
         * A reset leaves the blush panel as it is.
         */
        @Override
        default void resetColors() {
        }

        @Override
        default void onColorEdited() {
            onRefresh();
        }

        @Override
        default void onCompareStart() {
            // Here onOpen and onClose mean the compare button is held and let go, not that the
            // picker opens or closes.
            onOpen();
        }

        @Override
        default void onCompareEnd() {
            onClose();
        }

        @Override
        default void onPickerVisibilityChanged(int visibility) {
            // Opening saves the state and any other visibility confirms the edit.
            if (visibility == View.VISIBLE) {
                onSaveState();
            } else {
                onConfirm();
            }
        }

        @Override
        default void openCamera() {
            onOpenCamera();
        }

        /**
         * A photo picker request is ignored; only the camera request reaches the panel.
         */
        @Override
        default void openPhotoPicker() {
        }

        /** The blush panel has no pattern, shimmer or 3D brow to change in the picker. */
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
            return Completable.complete();
        }

        /** The blush panel has no SKU set to upload. */
        @Override
        default Completable requestSkuSetUpload() {
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        @Override
        default void onUploaded() {
        }
    }
}

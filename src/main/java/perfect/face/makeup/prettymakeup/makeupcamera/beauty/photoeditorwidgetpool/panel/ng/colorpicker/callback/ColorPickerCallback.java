package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.callback;

import android.view.View;

import java.util.List;

import io.reactivex.Completable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerCallbacks;

/**
 * The color picker's callbacks in the words of the live eye color and eyelash panels. Each panel
 * overrides the steps it has; the {@link ColorPickerCallbacks} the picker calls are routed to them.
 *
 * @param <C> the color type the panel previews
 */
public interface ColorPickerCallback<C> extends ColorPickerCallbacks {
    /** The picked colors changed; the panel previews them. */
    void onColorsChanged(List<C> colors);

    /** Applies the picked colors for good. */
    Completable onApply();

    /** Puts back the colors the palette had before picking. */
    void onReset();

    /** The picker was opened: the panel keeps its state to go back to (eye color). */
    default void onCancel() {
    }

    /** The picker was opened: the panel keeps its state to go back to (eyelashes). */
    default void onSave() {
    }

    /** A color was edited: the pattern rows drop their cached colors (eye color). */
    default void onClear() {
    }

    /** A color was edited: the rows take the layout of edited colors (eyelashes). */
    default void onHairLayoutChanged() {
    }

    /** The compare button is held: the panel shows the look without the picked colors. */
    default void onUndo() {
    }

    /**
     * Called right after onUndo when the compare button is held.
     */
    default void onPreview() {
    }

    /** The compare button is let go: the picked colors come back. */
    default void onRedo() {
    }

    /**
     * Called right after onRedo when the compare button is let go.
     */
    default void onPreviewEnd() {
    }

    /** The picker was closed. */
    default void onDismiss() {
    }

    /** The user asked for the full editor. */
    default void onEdit() {
    }

    @Override
    @SuppressWarnings("unchecked")
    default void updateColors(List colors) {
        // An unchecked cast: elements that are not of type C fail only where the panel reads them.
        onColorsChanged((List<C>) colors);
    }

    @Override
    default Completable commitColors() {
        return onApply();
    }

    @Override
    default void resetColors() {
        onReset();
    }

    @Override
    default void onColorEdited() {
        // Both steps run for every panel, onClear first. A panel overrides the one it needs, and
        // the other stays a no-op.
        onClear();
        onHairLayoutChanged();
    }

    @Override
    default void onCompareStart() {
        onUndo();
        onPreview();
    }

    @Override
    default void onCompareEnd() {
        onRedo();
        onPreviewEnd();
    }

    @Override
    default void onPickerVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            // Opening calls onCancel and then onSave. Every value but VISIBLE, INVISIBLE included,
            // counts as closing.
            onCancel();
            onSave();
        } else {
            onDismiss();
        }
    }

    /**
     * These panels have no camera step, so the request is ignored.
     */
    @Override
    default void openCamera() {
    }

    @Override
    default void openPhotoPicker() {
        onEdit();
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

    /** A single palette panel has no SKU set to upload. */
    @Override
    default Completable requestSkuSetUpload() {
        // The error reaches subscribers; nothing is thrown here.
        return Completable.error(new UnsupportedOperationException("no sku set"));
    }

    @Override
    default void onUploaded() {
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * The color picker's callbacks in the words of a palette panel: colors changed, apply, open,
 * save, refresh and the compare view. {@link Adapter} turns them into {@link ColorPickerCallbacks}.
 */
public final class ColorPickerCallback {
    private ColorPickerCallback() {
    }

    public abstract static class Adapter implements ColorPickerCallbacks {
        /**
         * The picked colors changed; the panel previews them.
         */
        public abstract void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors);

        /**
         * Applies the picked colors for good.
         */
        public abstract Completable onApply();

        /**
         * The picker was opened.
         */
        public void onOpen() {
        }

        /**
         * The palette rows show the picked colors again.
         */
        public void onRefresh() {
        }

        /**
         * The panel picked the color at the index for editing.
         */
        public void onColorSelected(int index) {
        }

        /**
         * The picker was closed; the panel saves what was picked.
         */
        public void onSave() {
        }

        public void onOpenCamera() {
        }

        /**
         * The compare button is held: the panel shows the look without the picked colors.
         */
        public void onShowPicker() {
        }

        public void onHidePicker() {
        }

        /**
         * Final, so panels override onColorsChanged and onApply instead.
         */
        @Override
        public final void updateColors(List colors) {
            // The cast is unchecked. An element of another type fails only when the panel reads
            // it.
            onColorsChanged((List<YMKPrimitiveData.MakeupColor>) colors);
        }

        @Override
        public final Completable commitColors() {
            // onApply is called as soon as commitColors is, not when the Completable is
            // subscribed.
            return onApply();
        }

        @Override
        public void onPickerVisibilityChanged(int visibility) {
            // Any visibility other than VISIBLE, including INVISIBLE, counts as closing and saves.
            if (visibility == View.VISIBLE) {
                onOpen();
            } else {
                onSave();
            }
        }

        @Override
        public void onColorEdited() {
            // An edit and a reset both refresh the rows; this adapter does not tell them apart.
            onRefresh();
        }

        @Override
        public void resetColors() {
            onRefresh();
        }

        @Override
        public void onCompareStart() {
            onShowPicker();
        }

        @Override
        public void onCompareEnd() {
            onHidePicker();
        }

        @Override
        public void openCamera() {
            onOpenCamera();
        }

        /**
         * Palette panels have no pattern, shimmer or 3D brow to change in the picker, so these
         * have nothing to apply unless a panel says otherwise.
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
            // Subscribers get this error and nothing is uploaded.
            return Completable.error(new UnsupportedOperationException("no sku set"));
        }

        @Override
        public void onUploaded() {
        }
    }
}

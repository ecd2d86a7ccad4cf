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
}

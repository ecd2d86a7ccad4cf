package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * Preview of the eye shadow panel's current palette: the SKU's palette image, or the colours
 * being edited. Shown through {@link CustomToolView}.
 */
final class PreviewUnit {
    private final CustomToolView view;

    PreviewUnit(EyeShadowPanel panel) {
        // Each unit creates and owns its own tool view.
        view = new CustomToolView(panel);
    }

    void updateSku(SkuController sku) {
        view.bindSku(sku);
    }

    void updateColors(List<YMKPrimitiveData.MakeupColor> colors) {
        // The colors go into a new list, so later changes to the caller's list don't reach the
        // view; the color objects themselves are not copied.
        view.setColors(new ArrayList<YMKPrimitiveData.Color>(colors));
    }
}

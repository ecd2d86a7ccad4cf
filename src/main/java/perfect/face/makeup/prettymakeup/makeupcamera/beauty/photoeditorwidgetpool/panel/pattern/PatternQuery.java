package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.pattern;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * The patterns a pattern panel lists: those the selected palette can be used with, or, with no
 * palette (or none linked with it), those of the SKU (the feature's built-in ones for the built-in
 * SKU).
 */
public final class PatternQuery {
    /**
     * This list is never handed out. getIds and getIdsFor return fresh lists, so callers cannot
     * change it.
     */
    private final List<String> ids;
    private final boolean fromPalette;

    private PatternQuery(List<String> ids, boolean fromPalette) {
        this.ids = ids;
        this.fromPalette = fromPalette;
    }

    /**
     * Runs the query. The positions narrow the palette's patterns to those of the layers (an empty
     * list for all).
     */
    public static PatternQuery query(BeautyMode beautyMode, SkuController.ColorSku palette, SkuMetadata sku, List<Integer> positions) {
        // NONE counts the same as no palette.
        if (palette != null && palette != SkuController.ColorSku.NONE) {
            final List<String> ofPalette = PanelDataCenter.queryPatternIds(palette.getId(), palette.getSubPatternId(), positions, null).get();
            // An empty palette result falls through to the SKU's patterns. isFromPalette is
            // therefore true only when at least one id came back.
            if (!ofPalette.isEmpty()) {
                return new PatternQuery(ofPalette, true);
            }
        }
        final List<String> ofSku = new ArrayList<>();
        // A null SKU is treated like the built-in SKU and gets the feature's default patterns.
        if (sku == null || SkuManager2.isPerfectSku(sku)) {
            ofSku.addAll(PanelDataCenter.getPatternIds(beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
        } else {
            for (String id : PanelDataCenter.getSkuTemplates(sku.getGuid())) {
                // SKU templates with no pattern entry are dropped.
                if (PanelDataCenter.hasPattern(id)) {
                    ofSku.add(id);
                }
            }
        }
        return new PatternQuery(ofSku, false);
    }

    /** Whether the patterns are those of the palette (rather than of the SKU). */
    public boolean isFromPalette() {
        return fromPalette;
    }

    /** A new list of the patterns, which the caller may add to. */
    public List<String> getIds() {
        return new ArrayList<>(ids);
    }

    /**
     * The patterns, less (when editing a photo) those whose texture is for the live camera only:
     * editing takes ALL and THREE_D textures.
     */
    public List<String> getIdsFor(boolean isEditing) {
        if (!isEditing) {
            // For the live camera, every pattern is kept.
            return getIds();
        }
        final List<String> result = new ArrayList<>();
        for (String id : ids) {
            final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(id);
            // A pattern that cannot be found, or has no support mode, is kept rather than dropped.
            final YMKPrimitiveData.TextureSupportedMode mode = pattern != null ? pattern.getSupportMode() : null;
            if (mode == null || mode == YMKPrimitiveData.TextureSupportedMode.ALL || mode == YMKPrimitiveData.TextureSupportedMode.THREE_D) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "PatternQuery{fromPalette=" + fromPalette + ", ids=" + Collections.unmodifiableList(ids) + "}";
    }
}

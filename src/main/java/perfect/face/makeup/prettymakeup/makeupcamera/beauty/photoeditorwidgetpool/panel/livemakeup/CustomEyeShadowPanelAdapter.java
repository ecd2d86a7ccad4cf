/*
 * Builds pattern items for one palette, found by palette id, instead of for a whole beauty mode,
 * and reuses the parent's item list and views.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;

import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

public class CustomEyeShadowPanelAdapter extends BeautyModeItemAdapter {
    private String panelId;
    private String variantId;

    public CustomEyeShadowPanelAdapter(Context context, BeautyMode mode, String panelId, String variantId) {
        super(context, mode);
        this.panelId = panelId;
        this.variantId = variantId;
        // The parent constructor already called loadItems while panelId was still null, and that
        // call returned early; this second call fills the items.
        loadItems();
    }

    /**
     * Gathers ids from the custom, default, downloaded and SKU sources in that order, keeping only
     * first occurrences. variantId is added last if it is not yet listed, exists as a pattern, and
     * its pattern has as many colors as the palette.
     */
    public static List<String> collectPanelIds(String panelId, String variantId) {
        List<String> s = new ArrayList<>();
        addAllUnique(s, PanelDataCenter.getPatternIdsForPalette(panelId, YMKPrimitiveData.SourceType.CUSTOM));
        addAllUnique(s, PanelDataCenter.getPatternIdsForPalette(panelId, YMKPrimitiveData.SourceType.DEFAULT));
        addAllUnique(s, PanelDataCenter.getPatternIdsForPalette(panelId, YMKPrimitiveData.SourceType.DOWNLOAD));
        addAllUnique(s, PanelDataCenter.getPatternIdsForPalette(panelId, YMKPrimitiveData.SourceType.SKU));

        int totalColors = PanelDataCenter.getPatternColors(variantId).size();
        int imageColors = PanelDataCenter.getPalette(panelId).getColorCount();
        if (!s.contains(variantId) && (PanelDataCenter.hasPattern(variantId)) && totalColors == imageColors) {
            s.add(variantId);
        }

        return s;
    }

    @Override
    protected void loadItems() {
        if (panelId == null) {
            return;
        }

        final List<String> panelIds;
        // With a variant id, PanelDataCenter resolves the ids; without one, the camera's current
        // eye shadow pattern stands in as the candidate for collectPanelIds.
        if (!TextUtils.isEmpty(variantId)) {
            panelIds = PanelDataCenter.queryPatternIds(panelId, variantId, null, null).get();
        } else {
            final String firstPanelId = MakeupCameraManager.getInstance().getPatternId(BeautyMode.EYE_SHADOW);
            panelIds = collectPanelIds(panelId, firstPanelId);
        }

        for (int i = 0; i < panelIds.size(); ++i) {
            YMKPrimitiveData.Pattern panelData = PanelDataCenter.getPattern(panelIds.get(i));
            if (panelData != null) {
                items.add(new PatternItemView.PatternInfo(panelData));
            }
        }
    }

    /**
     * Keeps the order of first appearance: output [a] plus input [b, a, c] gives [a, b, c].
     */
    private static void addAllUnique(final List<String> output, final List<String> input) {
        for (String s : input) {
            if (!output.contains(s)) {
                output.add(s);
            }
        }
    }
}

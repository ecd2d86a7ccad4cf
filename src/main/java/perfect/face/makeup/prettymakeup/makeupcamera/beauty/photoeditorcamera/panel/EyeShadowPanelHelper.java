package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * Eye shadow settings handed to the camera without a panel, as for a recommended look.
 */
public final class EyeShadowPanelHelper {

    private EyeShadowPanelHelper() {
    }

    /**
     * One apply item for the palette's colors on the pattern, then one more for each extra
     * pattern, which takes the same palette and colors.
     */
    public static List<YMKPrimitiveData.ColorData> buildApplyItems(final String patternId, final String paletteId,
                                                                   final List<? extends YMKPrimitiveData.Color> colors,
                                                                   final List<String> extraPatternIds) {
        // The main pattern is always first, then the extra patterns in list order. An empty extra
        // list gives one item. extraPatternIds must not be null.
        final List<YMKPrimitiveData.ColorData> items = new ArrayList<>();
        items.add(new YMKPrimitiveData.ColorData(patternId, paletteId, colors));
        for (final String extraPatternId : extraPatternIds) {
            // Every item takes the same palette and the same colors list.
            items.add(new YMKPrimitiveData.ColorData(extraPatternId, paletteId, colors));
        }
        return items;
    }
}

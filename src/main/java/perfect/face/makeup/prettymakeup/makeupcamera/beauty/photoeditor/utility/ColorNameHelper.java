package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

/** The names of the makeup colours (palettes), as the panels and the consultation show them. */
public final class ColorNameHelper {
    private ColorNameHelper() {
    }

    /** A colour as it is named. */
    public static final class ColorInfo {
        private final String name;

        /**
         * getColorInfo never passes null here.
         */
        ColorInfo(String name) {
            this.name = name;
        }

        /** The name, or "" when the colour has none. */
        public String getName() {
            return name;
        }
    }

    /** The colour (palette) of the id, used in the beauty mode; its name is "" when no palette is known. */
    public static ColorInfo getColorInfo(BeautyMode beautyMode, String paletteId) {
        // A null id skips the lookup. An unknown id and a palette without a name both end as "",
        // so callers never get a null name.
        YMKPrimitiveData.Palette palette = paletteId == null ? null : PanelDataCenter.getPalette(paletteId);
        String name = palette != null ? palette.getName() : null;
        return new ColorInfo(name == null ? "" : name);
    }
}

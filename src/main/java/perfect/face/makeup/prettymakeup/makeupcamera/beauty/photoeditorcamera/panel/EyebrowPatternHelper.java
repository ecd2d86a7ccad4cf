package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

/**
 * The eyebrow values a consultation eyebrow panel keeps: the geometry sent with the effect and,
 * per pattern mode, the pair of color-intensity and color slider values.
 */
public final class EyebrowPatternHelper {
    private EyebrowPatternHelper() {
    }

    /** The eyebrow color and geometry sent with the effect, in the effect's units. */
    public static class EyebrowValues {
        /**
         * Public and mutable: initPatternValues writes into the caller's object in place.
         */
        public int color;
        public int height;
        public int width;
        public int tilt;
        public int spacing;
        public int arch;
        public int thickness;

        public EyebrowValues(int color, int height, int width, int tilt, int spacing, int arch, int thickness) {
            this.color = color;
            this.height = height;
            this.width = width;
            this.tilt = tilt;
            this.spacing = spacing;
            this.arch = arch;
            this.thickness = thickness;
        }
    }

    /**
     * Starts a panel's values over: the 3D pattern mode's pair takes the ORIGINAL intensity and
     * color, and the values take the ORIGINAL color and geometry.
     */
    public static void initPatternValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues, EyebrowValues values) {
        final YMKPrimitiveData.EyebrowMode original = YMKPrimitiveData.EyebrowMode.ORIGINAL;
        // Only the 3D mode's pair is reset; pairs of other modes stay in the map as they were.
        putPair(patternValues, EyebrowsPanel.PatternMode.THREE_D, original.getIntensity(), original.getColor());
        values.color = original.getColor();
        values.height = original.getHeight();
        values.width = original.getWidth();
        values.tilt = original.getTilt();
        values.spacing = original.getSpacing();
        values.arch = original.getArch();
        values.thickness = original.getThickness();
    }

    /** The pair stored for the mode, or null when none is. */
    public static EyebrowsPanel.EyebrowPair getPair(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues,
                                                    EyebrowsPanel.PatternMode mode) {
        // Null when the mode has no pair, as Map.get gives.
        return patternValues.get(mode);
    }

    /** Stores the mode's pair of slider values. */
    public static void putPair(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues,
                               EyebrowsPanel.PatternMode mode, int first, int second) {
        // Replaces any pair the mode had. first is the intensity and second the color, as
        // initPatternValues passes them.
        patternValues.put(mode, new EyebrowsPanel.EyebrowPair(first, second));
    }
}

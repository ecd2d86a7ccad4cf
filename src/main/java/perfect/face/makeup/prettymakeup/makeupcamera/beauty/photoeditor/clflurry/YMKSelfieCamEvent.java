/*
 * Reports the colour effect chosen in the selfie camera through reportEffect, which builds and
 * sends one event per call.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.ColorEffectAdapter;

/**
 * YMK_Selfie_Cam: the colour effect picked in the selfie camera; the original item reports
 * "original".
 */
public class YMKSelfieCamEvent extends AnalyticsEvent {

    private YMKSelfieCamEvent(String effect) {
        super("YMK_Selfie_Cam", "1");
        final Map<String, String> map = createParams();
        map.put("operation", "effect");
        map.put("effect", effect);
        setParams(map);
    }

    public static void reportEffect(ColorEffectAdapter.EffectItem item) {
        // A null item sends nothing.
        if (item == null) {
            return;
        }
        // The original item is reported as original rather than by its key; every other item is
        // reported by getKey.
        new YMKSelfieCamEvent(item.isOriginal() ? "original" : item.getKey()).send();
    }
}

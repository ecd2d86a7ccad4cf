/*
 * Builds YMK_Skincare_Livecam events from a source, an enabled flag and a score-shown flag kept in
 * static fields that every builder shares. These statics must be set before use: the Builder
 * constructor reads source and the score flag, and send drops the event while enabled is false,
 * which is its initial value. Each event carries operation, ver=5 and source, plus the skin care
 * intro A/B group whenever that group is not UNDEFINED.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

public class YMKSkincareLivecam extends AnalyticsEvent {
    private static Source source = Source.LAUNCHER;
    private static boolean enabled = false;
    private static boolean scoreShowEnabled = false;

    private YMKSkincareLivecam(Map<String, String> params) {
        super("YMK_Skincare_Livecam");
        setParams(params);
    }

    public static Builder newBuilder(String operation) {
        return new Builder(operation);
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void resetScoreShow() {
        scoreShowEnabled = false;
    }

    /**
     * Only true changes the flag, and false is ignored, so once set the flag stays on until
     * resetScoreShow is called.
     */
    public static void enableScoreShow(boolean value) {
        if (!value) {
            return;
        }
        scoreShowEnabled = true;
    }

    public static void setSource(Source source) {
        YMKSkincareLivecam.source = source;
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(String operation) {
            // These operations also report whether the score was shown
            switch (operation) {
                case "back":
                case "skin_diary":
                case "enter_background":
                    params.put("score_show", getYesOrNo(scoreShowEnabled));
                    break;
                default:
                    break;
            }

            params.put("operation", operation);

            // Common parameters
            params.put("ver", "5");
            params.put("source", source.getName());
            final ABTestController.ABTestSkinCareIntro abTestSkincare = PreferenceHelper.getSkinCareIntro();
            if (abTestSkincare != ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                params.put("group", abTestSkincare.getGroupName());
            }
        }

        public Builder setStaytime(long value) {
            params.put("staytime", String.valueOf(value));
            return this;
        }

        public void send() {
            // enabled is read at send time rather than at build time, so toggling it between
            // building and sending still decides whether the event goes out.
            if (enabled) {
                new YMKSkincareLivecam(params).send();
            }
        }
    }

    public enum Source {
        LAUNCHER("launcher"),
        LIVECAM("livecam");

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

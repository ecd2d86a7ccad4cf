/*
 * Defines the YMK_Rating_Card analytics event; each Operation constant supplies its logged string
 * through its own getName body, which is passed with version "2" to createParams.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

public class YMKRatingCardEvent extends AnalyticsEvent {

    public enum Operation{
        Show {
            @Override
            public String getName() {
                return "show";
            }
        },

        Rate {
            @Override
            public String getName() {
                return "rate";
            }
        };

        public abstract String getName();
    }

    public YMKRatingCardEvent(Operation operation) {
        super("YMK_Rating_Card");
        setParams(AnalyticsEvent.createParams("2",operation.getName()));
    }
}

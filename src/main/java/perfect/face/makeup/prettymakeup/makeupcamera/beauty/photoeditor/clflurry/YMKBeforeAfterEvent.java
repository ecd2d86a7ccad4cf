package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Before_After: the before/after collage page, with the card (template) in use and whether
 * the user swiped between cards.
 */
public class YMKBeforeAfterEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        BACK("back"),
        HOME("home"),
        SHARE("share"),
        SAVE("save"),
        PRINT("print"),
        GET_QR_CODE("get_qr_code");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Static, so the swipe flag goes on every later event until setPageSwiped changes it.
     */
    private static boolean pageSwiped;

    public static void setPageSwiped(boolean swiped) {
        pageSwiped = swiped;
    }

    /** A card (template) came into view: logged as shown, with the card. */
    public YMKBeforeAfterEvent(String cardUsed) {
        this(Operation.SHOW, cardUsed);
    }

    public YMKBeforeAfterEvent(Operation operation, String cardUsed) {
        super("YMK_Before_After");
        final Map<String, String> map = createParams("3", operation.name);
        // card_used is left out when it is null. swipe is always sent, as yes or no.
        if (cardUsed != null) {
            map.put("card_used", cardUsed);
        }
        map.put("swipe", getYesOrNo(pageSwiped));
        setParams(map);
    }
}

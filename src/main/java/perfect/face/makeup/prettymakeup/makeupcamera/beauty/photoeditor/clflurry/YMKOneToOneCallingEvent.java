package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_1to1_Calling: the page a one-to-one call was started from.
 */
public class YMKOneToOneCallingEvent extends AnalyticsEvent {

    public enum PreviousPage {
        ONE_TO_ONE("1to1"),
        BA_NO_ONLINE("ba_no_online"),
        HISTORY("history");

        /**
         * This is public so previousPage can be assigned from the enum's value.
         */
        public final String name;

        PreviousPage(String name) {
            this.name = name;
        }
    }

    /** The page the next call starts from. */
    public static String previousPage = PreviousPage.ONE_TO_ONE.name;

    /**
     * The constructor is private and never called here; the class only carries previousPage.
     */
    private YMKOneToOneCallingEvent() {
        super("YMK_1to1_Calling");
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import com.google.common.collect.ImmutableMap;

/**
 * The result page's brand actions: for the guid of a sponsored SKU, the action code the result
 * page reports when that SKU was applied. The app ships with no sponsored SKU, so the table is
 * empty and the result page falls back to its lipstick colour actions.
 */
public final class ActionTable {

    /** A brand's action on the result page. */
    public static final class BrandAction {
        public final String mActionCode;

        public BrandAction(String actionCode) {
            mActionCode = actionCode;
        }
    }

    /** Sku guid -> brand action. */
    public static final ImmutableMap<String, BrandAction> BRAND_ACTIONS = ImmutableMap.of();

    /**
     * Holds constants only; BRAND_ACTIONS is an empty ImmutableMap that rejects puts, so every
     * lookup returns null.
     */
    private ActionTable() {
    }
}

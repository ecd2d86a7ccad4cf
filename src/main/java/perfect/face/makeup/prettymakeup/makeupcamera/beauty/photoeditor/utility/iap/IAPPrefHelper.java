package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.text.TextUtils;

import com.pf.common.utility.TagLogger;

import java.util.concurrent.TimeUnit;

/**
 * The subscription state kept between checks: the subscription the store reported last (from
 * {@link IapPurchaseHelper}), and when and for which account the server was last asked. Nothing
 * here grants a subscription; every answer comes from what billing or the server reported.
 */
public final class IAPPrefHelper {
    private static final TagLogger prefs = new TagLogger("YMK_IAP_PREF");

    private static final String KEY_BC_USER_ID = "BC_USER_ID";
    private static final String KEY_LAST_CHECK_TIME = "LAST_CHECK_TIME";
    private static final String KEY_SUBSCRIBE_ORDER_ID = "SUBSCRIBE_ORDER_ID";

    /** The server is asked again once a day. */
    private static final long CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private IAPPrefHelper() {
    }

    /** A subscription the store reported: its product id and purchase token. */
    public static final class Subscription {
        public final String subscriptionId;
        public final String token;

        Subscription(String subscriptionId, String token) {
            this.subscriptionId = subscriptionId;
            this.token = token;
        }
    }

    /** The latest subscription the store reported, or null when it reported none. */
    public static Subscription currentSubscription() {
        final String productId = IapPurchaseHelper.getPurchasedProductId();
        return TextUtils.isEmpty(productId) ? null : new Subscription(productId, IapPurchaseHelper.getPurchaseToken());
    }

    /** Whether the store reported a subscription. */
    public static boolean isSubscribe() {
        return currentSubscription() != null;
    }

    /** Whether the server reported the signed-in account as subscribed (as last stored). */
    public static boolean isBcSubscribe() {
        return IapPurchaseHelper.isPro();
    }

    /** The order id of the subscription, null when none was stored. */
    public static String getSubscribeOrderId() {
        final String orderId = prefs.getString(KEY_SUBSCRIBE_ORDER_ID, "");
        return TextUtils.isEmpty(orderId) ? null : orderId;
    }

    public static void setSubscribeOrderId(String orderId) {
        // Null is stored as an empty string, which getSubscribeOrderId() turns back into null.
        prefs.putString(KEY_SUBSCRIBE_ORDER_ID, orderId == null ? "" : orderId);
    }

    /** The account the server was last asked for, null before the first answer. */
    public static Long getBcUserId() {
        // The contains check tells never-stored from a stored 0. A stored 0 comes back as 0, not
        // null.
        return prefs.contains(KEY_BC_USER_ID) ? prefs.getLong(KEY_BC_USER_ID, 0L) : null;
    }

    public static void setBcUserId(Long userId) {
        if (userId == null) {
            // Removing the key makes getBcUserId() answer null again, as before the first answer.
            prefs.edit().remove(KEY_BC_USER_ID).apply();
        } else {
            prefs.put(KEY_BC_USER_ID, userId);
        }
    }

    public static void updateLastCheckTime() {
        // Wall-clock time, compared against the same clock in isOverOneDay().
        prefs.put(KEY_LAST_CHECK_TIME, System.currentTimeMillis());
    }

    /** Whether a day has passed since the server was last asked (or it never was). */
    public static boolean isOverOneDay() {
        // With no stored time, 0 is read, so the answer is true. Checked at t, it turns true at t
        // + 86,400,000 ms. If the clock is set back before t, the difference is negative and stays
        // false until the clock passes t + one day.
        return System.currentTimeMillis() - prefs.getLong(KEY_LAST_CHECK_TIME, 0L) >= CHECK_INTERVAL;
    }
}

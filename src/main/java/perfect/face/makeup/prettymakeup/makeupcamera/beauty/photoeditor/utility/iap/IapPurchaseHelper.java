package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.text.TextUtils;

import com.pf.common.utility.TagLogger;
import com.perfectcorp.model.Model;

import java.util.concurrent.TimeUnit;

/**
 * The stored purchase state: what billing and the store reported last (tokens, pro subscription,
 * purchases), the payment and account-hold notices, and the sync time of the subscription ids.
 * Values are only stored as the callers hand them; nothing here grants a purchase.
 */
public final class IapPurchaseHelper {
    private static final TagLogger prefs = new TagLogger("YMK_IAP_PURCHASE");

    private static final String KEY_IAP_TOKEN = "IAP_TOKEN";
    private static final String KEY_PURCHASE_TOKEN = "PURCHASE_TOKEN";
    private static final String KEY_PRO = "IS_PRO";
    private static final String KEY_RESTRICTED = "IS_RESTRICTED";
    private static final String KEY_PURCHASE_INFO = "PURCHASE_INFO";
    private static final String KEY_PAYMENT_SUCCEEDED = "PAYMENT_SUCCEEDED";
    private static final String KEY_ACCOUNT_ON_HOLD = "ACCOUNT_ON_HOLD";
    private static final String KEY_ACCOUNT_HOLD_SHOWN_TIME = "ACCOUNT_HOLD_SHOWN_TIME";
    private static final String KEY_TEST_PURCHASE_MODE = "TEST_PURCHASE_MODE";
    private static final String KEY_PROMOTION_SKU = "PROMOTION_SKU";
    private static final String KEY_MAKEUP_EVENT_BONUS = "MAKEUP_EVENT_BONUS";
    private static final String KEY_LAST_SYNC_TIME = "LAST_SYNC_TIME";

    /** The subscription ids are fetched again once a day. */
    private static final long REFRESH_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private IapPurchaseHelper() {
    }

    public static void setIapToken(String token) {
        // Null is stored as "", which isIapEnabled reads as disabled. The monitor is notified
        // after the write, so listeners read the new value.
        prefs.putString(KEY_IAP_TOKEN, token == null ? "" : token);
        BillingStateMonitor.INSTANCE.notifyStateChanged();
    }

    public static void setPurchaseToken(String token) {
        // Unlike setIapToken, this does not notify the billing state monitor.
        prefs.putString(KEY_PURCHASE_TOKEN, token == null ? "" : token);
    }

    /** The purchase token billing handed last, "" when none. */
    public static String getPurchaseToken() {
        return prefs.getString(KEY_PURCHASE_TOKEN, "");
    }

    /** Enabled when billing handed an iap token. */
    public static boolean isIapEnabled() {
        return !TextUtils.isEmpty(prefs.getString(KEY_IAP_TOKEN, ""));
    }

    public static void setPro(boolean pro) {
        prefs.putBoolean(KEY_PRO, pro);
        BillingStateMonitor.INSTANCE.notifyStateChanged();
    }

    public static boolean isPro() {
        return prefs.getBoolean(KEY_PRO, false);
    }

    public static boolean isRestricted() {
        return prefs.getBoolean(KEY_RESTRICTED, false);
    }

    /** The purchases billing reported; null clears them. */
    public static void setPurchaseInfo(IAPInfo.PurchaseInfo info) {
        // Removing the key makes getLatestPurchaseInfo find "" and return null.
        if (info == null) {
            prefs.remove(KEY_PURCHASE_INFO);
        } else {
            prefs.putString(KEY_PURCHASE_INFO, Model.toJSON(info));
        }
        BillingStateMonitor.INSTANCE.notifyStateChanged();
    }

    /**
     * Picks the entry with the greatest purchaseTime among those with a non-empty skuId, and skips
     * null or blank entries. Because the comparison is strict, a tie keeps the first one listed:
     * times 100, 300, 300 give the first 300.
     */
    private static IAPInfo.PurchaseInfo.Info getLatestPurchaseInfo() {
        final String json = prefs.getString(KEY_PURCHASE_INFO, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        final IAPInfo.PurchaseInfo info = Model.parseFromJSON(IAPInfo.PurchaseInfo.class, json);
        // A null parse result or a missing list yields no purchase.
        if (info == null || info.purchaseList == null) {
            return null;
        }
        IAPInfo.PurchaseInfo.Info latest = null;
        for (IAPInfo.PurchaseInfo.Info each : info.purchaseList) {
            if (each != null && !TextUtils.isEmpty(each.skuId) && (latest == null || each.purchaseTime > latest.purchaseTime)) {
                latest = each;
            }
        }
        return latest;
    }

    /** The latest stored purchase, or null when billing reported none. */
    public static IAPStruct.IapPurchase getPurchase() {
        final IAPInfo.PurchaseInfo.Info latest = getLatestPurchaseInfo();
        if (latest == null) {
            return null;
        }
        final IAPStruct.IapPurchase purchase = new IAPStruct.IapPurchase();
        // Only pid is filled from the stored entry.
        purchase.pid = latest.skuId;
        return purchase;
    }

    /** The product id of the latest stored purchase, or "" when there is none. */
    public static String getPurchasedProductId() {
        final IAPInfo.PurchaseInfo.Info latest = getLatestPurchaseInfo();
        return latest != null ? latest.skuId : "";
    }

    public static boolean isAccountOnHold() {
        return prefs.getBoolean(KEY_ACCOUNT_ON_HOLD, false);
    }

    public static boolean hasPaymentSucceeded() {
        return prefs.getBoolean(KEY_PAYMENT_SUCCEEDED, false);
    }

    public static void setPaymentSucceeded(boolean succeeded) {
        prefs.putBoolean(KEY_PAYMENT_SUCCEEDED, succeeded);
    }

    public static void setAccountHoldShownTime(long time) {
        prefs.putLong(KEY_ACCOUNT_HOLD_SHOWN_TIME, time);
    }

    /** The test setting's purchase mode: 0 the real product, 1 a cancelled, 2 a refunded test product. */
    public static int getTestPurchaseMode() {
        // 0 when the setting was never stored.
        return prefs.getInt(KEY_TEST_PURCHASE_MODE, 0);
    }

    public static String getPromotionSku() {
        return prefs.getString(KEY_PROMOTION_SKU, "");
    }

    public static boolean hasPromotionSku() {
        return !TextUtils.isEmpty(getPromotionSku());
    }

    /** The stored makeup event bonus, or null when there is none. */
    public static MakeupEventBonus getMakeupEventBonus() {
        final String json = prefs.getString(KEY_MAKEUP_EVENT_BONUS, "");
        // An empty value means no bonus was stored, so parsing is skipped.
        return TextUtils.isEmpty(json) ? null : Model.parseFromJSON(MakeupEventBonus.class, json);
    }

    public static void setLastSyncTime(long time) {
        prefs.putLong(KEY_LAST_SYNC_TIME, time);
    }

    /** True when the subscription ids were never synced or were synced more than a day ago. */
    public static boolean isRefreshDue() {
        final long last = prefs.getLong(KEY_LAST_SYNC_TIME, 0);
        final long now = System.currentTimeMillis();
        // last <= 0 means the ids were never synced. now < last means the clock is behind the
        // stored time, and that is treated as due. Otherwise the refresh is due only past a full
        // day: a sync at 86,400,000 ms ago is not yet due, one ms more is.
        return last <= 0 || now < last || now - last > REFRESH_INTERVAL;
    }

    /** Subscription-only items are filtered out of the lists while the user has not purchased. */
    public static boolean isFilterEnabled() {
        // This follows IAPInfo's purchase state, not the pro flag stored here.
        return !IAPInfo.getInstance().isPurchased();
    }
}

/*
 * Keeps a process-wide singleton that caches purchase state: restricted, IAP enabled and pro. Each
 * flag is read from IapPurchaseHelper when the instance is first created. The setters write
 * through to IapPurchaseHelper and update the cached flag under the iapEnabledFlag monitor, and
 * the purchase readers use the same monitor. The cached flags decide whether ads are shown, and
 * vipChecker turns that into a blocked-region check.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.VipHelper;
import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;

public class IAPInfo {

    /**
     * Created on the first getInstance call; the lock keeps two threads from each building one.
     */
    private static IAPInfo instance;

    private static final Object lock = new Object();
    public static VipHelper.VipChecker vipChecker = IAPInfo::isBlockedRegion;

    private final AtomicBoolean restrictedFlag = new AtomicBoolean(false);
    private final AtomicBoolean iapEnabledFlag = new AtomicBoolean(false);
    private final AtomicBoolean proFlag = new AtomicBoolean(false);

    /**
     * Takes the stored values at construction only. restrictedFlag is never set again here, so
     * isRestricted keeps its start value for the whole process.
     */
    private IAPInfo() {
        restrictedFlag.set(IapPurchaseHelper.isRestricted());
        iapEnabledFlag.set(IapPurchaseHelper.isIapEnabled());
        proFlag.set(IapPurchaseHelper.isPro());
    }

    public static IAPInfo getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IAPInfo();
                }
            }
        }
        return instance;
    }

    public void setCredentials(String iapToken, String purchaseToken) {
        synchronized (iapEnabledFlag) {
            IapPurchaseHelper.setIapToken(iapToken);
            IapPurchaseHelper.setPurchaseToken(purchaseToken);
            // IAP counts as enabled only when iapToken is non-empty; purchaseToken is stored but
            // does not affect any flag.
            iapEnabledFlag.set(TextUtils.isEmpty(iapToken) ? false : true);
        }
    }

    public boolean isPurchased() {
        synchronized (iapEnabledFlag) {
            // Any one of three sources counts as purchased: an IAP token, pro status, or the test
            // config's fake-subscribe switch.
            return iapEnabledFlag.get() || proFlag.get() || TestConfigHelper.getInstance().isEnableIapFakeSubscribe();
        }
    }

    /** Whether the server last reported the account as pro (subscribed). */
    public boolean getProSubscribed() {
        synchronized (iapEnabledFlag) {
            return proFlag.get();
        }
    }

    /** Whether the user has a subscription (or purchase); {@link #isPurchased()}. */
    public boolean isSubscribed() {
        return isPurchased();
    }

    public void setProSubscribed(boolean pro) {
        synchronized (iapEnabledFlag) {
            IapPurchaseHelper.setPro(pro);
            proFlag.set(pro);
        }
    }

    public boolean shouldShowAds() {
        // Ads are shown only when the user has not purchased and is not restricted.
        return !isPurchased() && !isRestricted();
    }

    public boolean isRestricted() {
        synchronized (restrictedFlag) {
            return restrictedFlag.get();
        }
    }

    private static boolean isBlockedRegion() {
        // Blocked when the current store is the China store, or whenever ads are suppressed
        // because the user has purchased or is restricted.
        return StoreProvider.CURRENT.isChina() || !IAPInfo.getInstance().shouldShowAds();
    }

    /**
     * Holds a list of purchase records, each pairing a SKU ID with a purchase time.
     */
    public static class PurchaseInfo extends Model {

        public ArrayList<Info> purchaseList;

        public static class Info extends Model {
            public String skuId;
            public long purchaseTime;
        }
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;

/**
 * "Purchase all" of a look: the store page that sells every product of the look. The page is the
 * action link of the look's shop item; links once found are kept until {@link #clearMap()}.
 */
public final class MakeupStoreShoppingHelper {

    /**
     * ConcurrentHashMap takes no null key or value. The empty guid check and the non-empty url
     * check keep both non-null.
     */
    private static final Map<String, String> purchaseUrls = new ConcurrentHashMap<>();

    private MakeupStoreShoppingHelper() {
    }

    /**
     * Whether the look's products can be bought together.
     */
    public static boolean isAvailable(String lookGuid) {
        // This goes through buildPurchaseUrl, so a link found here is cached as well.
        return !TextUtils.isEmpty(buildPurchaseUrl(lookGuid));
    }

    /**
     * The store page for the look's products, or "" when the look has none.
     */
    public static String buildPurchaseUrl(String lookGuid) {
        if (TextUtils.isEmpty(lookGuid)) {
            return "";
        }
        final String cached = purchaseUrls.get(lookGuid);
        if (cached != null) {
            return cached;
        }
        final Uri link = CloudLookUnit.getActionLinkUri(lookGuid);
        final String url = link == null ? "" : link.toString();
        // Only links that are found are cached. A look without one is looked up again on every
        // call, so a link that appears later is picked up.
        if (!url.isEmpty()) {
            purchaseUrls.put(lookGuid, url);
        }
        return url;
    }

    /**
     * Forgets the links found, e.g. when the cached shop data is cleaned.
     */
    public static void clearMap() {
        purchaseUrls.clear();
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import java.util.Set;

/**
 * The skus that need a subscription, left out of the sku lists while the user has not purchased.
 * They come from the subscription-only ids of the loaded IAP configuration.
 */
public final class IapSkuConfig {
    public final Set<String> blockedSkuIds;

    private IapSkuConfig(Set<String> blockedSkuIds) {
        this.blockedSkuIds = blockedSkuIds;
    }

    public static final class Cache {
        private Cache() {
        }

        public static IapSkuConfig get() {
            // A new wrapper is made on every call, around the current config's read-only set. It
            // is empty until the first successful load, and later loads are seen by the next
            // get().
            return new IapSkuConfig(IapConfig.IapConfigHolder.getConfig().excludedIds);
        }
    }
}

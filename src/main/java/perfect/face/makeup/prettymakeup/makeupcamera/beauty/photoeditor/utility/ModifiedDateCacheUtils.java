/*
 * For each of three kinds of status data, keeps a cached JSON object and a last-modified timestamp
 * in a preference store of its own. A separate store holds one flag recording that the old keys
 * have been removed. LegacyKeyCleaner deletes those same key names from the preference store
 * returned by PreferenceHelper.getPreferences().
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.utility.PreferenceStore;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

public enum ModifiedDateCacheUtils {
    LUXURY_STATUS("LuxuryCustomerStatus"),
    CUSTOMER_STATUS("CustomerStatus"),
    BRAND_SKU_STATUS("BrandSkuStatus");

    private static final com.pf.common.utility.PreferenceStore OLD_KEYS_STORE = new com.pf.common.utility.PreferenceStore("ModifiedDateCacheOldKey");
    private final PreferenceStore preferences;
    private final String cachePreferenceKey;
    private final String modifiedDateKay;

    /**
     * Example for CUSTOMER_STATUS: the store is "ModifiedDateCache_CustomerStatus", the JSON key
     * has the same name, and the date key is "CustomerStatus_LAST_MODIFIED_DATE".
     */
    private ModifiedDateCacheUtils(String datePrefix) {
        this.preferences = new PreferenceStore("ModifiedDateCache_" + datePrefix);
        this.cachePreferenceKey = "ModifiedDateCache_" + datePrefix;
        this.modifiedDateKay = datePrefix + "_LAST_MODIFIED_DATE";
    }

    public void setModifiedDate(long time) {
        this.preferences.putLong(this.modifiedDateKay, time);
    }

    public long getModifiedDate() {
        // Returns 0 when no date has been stored, for example after removeCacheKeys.
        return this.preferences.getLong(this.modifiedDateKay, 0L);
    }

    public void saveCache(JSONObject json) {
        this.preferences.putString(this.cachePreferenceKey, json.toString());
    }

    public JSONObject loadCache() {
        return JsonUtils.toJSONObject(this.preferences.getString(this.cachePreferenceKey, ""));
    }

    public void removeModifiedDate() {
        this.preferences.remove(this.cachePreferenceKey, new String[]{this.modifiedDateKay});
    }

    public void removeCacheKeys() {
        // Removes both the JSON cache and its date from this constant's store.
        this.preferences.removeKeys(Lists.newArrayList(new String[]{this.cachePreferenceKey, this.modifiedDateKay}));
    }

    public static boolean isOldKeysRemoved() {
        // Returns false until markOldKeysRemoved has been called. The flag lives in its own store,
        // which lets a caller run the cleanup only once.
        return OLD_KEYS_STORE.getBoolean("OLD_KEYS_REMOVED", false);
    }

    public static void markOldKeysRemoved() {
        OLD_KEYS_STORE.putBoolean("OLD_KEYS_REMOVED", true);
    }

    public static final class LegacyKeyCleaner {
        public LegacyKeyCleaner() {
        }

        // Keys that older versions stored in the shared preference file.
        private static Iterable<String> legacyPreferenceKeys() {
            // The list mirrors the three enum prefixes. Each prefix yields the same two key names
            // the constants use, six in all, for example "ModifiedDateCache_BrandSkuStatus" and
            // "BrandSkuStatus_LAST_MODIFIED_DATE".
            List<String> postFix = ImmutableList.of("LuxuryCustomerStatus", "CustomerStatus", "BrandSkuStatus");
            ImmutableList.Builder<String> builder = ImmutableList.builder();
            Iterator iterator = postFix.iterator();

            while(iterator.hasNext()) {
                String s = (String)iterator.next();
                builder.add("ModifiedDateCache_" + s);
                builder.add(s + "_LAST_MODIFIED_DATE");
            }

            return builder.build();
        }

        public static void clearLegacyPreferences() {
            // Acts on the store from PreferenceHelper.getPreferences() rather than on the
            // per-constant stores.
            PreferenceHelper.getPreferences().removeKeys(legacyPreferenceKeys());
        }
    }
}

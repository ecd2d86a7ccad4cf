package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.Category;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuStatus;

/**
 * The server's status: the versions and last-modified times of its content (the makeup tree, the
 * notices, the beauty-tip categories, the extras and the SKUs), from which the caches decide what
 * to fetch again.
 */
public class CategoryListResponse extends BaseResponse2 {
    /**
     * Gson is thread-safe, so one instance serves every response.
     */
    private static final Gson GSON = new Gson();

    private final List<Category> categories = new ArrayList<>();
    private final MakeupStatus makeupStatus;
    private final TreeVersion treeVersion;
    private final CategoryVersion categoryVersion;
    private final List<SkuStatus> skuStatusList;

    public CategoryListResponse(String data) throws IOException, JSONException {
        super(data);
        // json is never null here, since the String constructor of BaseResponse2 has just made it.
        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A category that fails to parse is logged and skipped, and the rest are still
                // read. The list can then be shorter than the array, and its indexes no longer
                // match.
                try {
                    categories.add(new Category(array.getJSONObject(i)));
                } catch (Exception e) {
                    Log.e("CategoryListResponse", "category " + i, e);
                }
            }
        }
        JSONObject makeup = json.optJSONObject("makeupStatus");
        // A missing "makeupStatus" gives null, not a status of version 0. One present without
        // "version" gives 0.
        makeupStatus = makeup != null ? new MakeupStatus(makeup.optLong("version")) : null;
        // has() separates a missing key (null) from a present one; a present value that isn't a
        // number becomes 0 through optLong.
        treeVersion = json.has("treeVersion") ? new TreeVersion(json.optLong("treeVersion")) : null;
        categoryVersion = json.has("categoryVersion") ? new CategoryVersion(json.optLong("categoryVersion")) : null;
        JSONArray skuStatus = json.optJSONArray("skuStatus");
        // Null, not empty, when the key is missing. An empty array gives an empty list instead.
        skuStatusList = skuStatus != null ? parseSkuStatusList(skuStatus) : null;
    }

    /** The SKU statuses (one per brand key) of a JSON array as the server sends it. */
    public static List<SkuStatus> parseSkuStatusList(JSONArray array) {
        List<SkuStatus> list = GSON.fromJson(array.toString(), new TypeToken<List<SkuStatus>>() {
        }.getType());
        // Never null.
        return list != null ? list : Collections.<SkuStatus>emptyList();
    }

    /** The version of the beauty-tip category list. */
    public long getVersion() {
        // These getters read the body on each call and give 0 when the key is missing or not a
        // number.
        return json.optLong("version");
    }

    /** The version of the extras. */
    public long getExtraVersion() {
        return json.optLong("extraVersion");
    }

    /** When the category list last changed. */
    public long getCategoryLastModified() {
        return json.optLong("categoryLastModified");
    }

    /** When the SKU statuses last changed. */
    public long getLastModified() {
        return json.optLong("lastModified");
    }

    /** When the SKUs' information (e.g. their luxury status) last changed. */
    public long getSkuUpdateTime() {
        return json.optLong("skuUpdateTime");
    }

    /** When the customers' information last changed. */
    public long getCustomerUpdateTime() {
        return json.optLong("customerUpdateTime");
    }

    public Collection<Category> getCategories() {
        // The live list, not a copy; it holds only the categories that parsed.
        return categories;
    }

    /** The status of the makeup categories, or null. */
    public MakeupStatus getMakeupStatus() {
        return makeupStatus;
    }

    /** The version of the makeup tree, or null. */
    public TreeVersion getTreeVersion() {
        return treeVersion;
    }

    /** The version of the notices, or null. */
    public CategoryVersion getCategoryVersion() {
        return categoryVersion;
    }

    /** The SKU statuses, or null when the response holds none. */
    public List<SkuStatus> getSkuStatusList() {
        return skuStatusList;
    }

    /** The SKU statuses as the server sent them (an empty array when none). */
    public JSONArray getSkuStatusArray() {
        JSONArray array = json.optJSONArray("skuStatus");
        // A new empty array when the key is missing, unlike getSkuStatusList, which gives null.
        return array != null ? array : new JSONArray();
    }

    /** The status of the makeup categories: their version. */
    public static final class MakeupStatus {
        private final long version;

        MakeupStatus(long version) {
            this.version = version;
        }

        public long getVersion() {
            return version;
        }
    }

    public static final class TreeVersion {
        private final long value;

        TreeVersion(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public static final class CategoryVersion {
        private final long value;

        CategoryVersion(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}

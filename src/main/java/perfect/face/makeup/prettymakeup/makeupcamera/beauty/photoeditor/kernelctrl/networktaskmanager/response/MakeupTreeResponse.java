/*
 * Parses a makeup tree response into a nested structure. After the superclass constructor has read
 * the JSON and its status, a non-OK status leaves the tree null. Otherwise MakeupTree reads the
 * "makeupItemTree" array into MakeupCategory objects. Each category reads its "makeupItems" into
 * MakeupItem objects and reads its "subCategoryList" recursively into more categories. Any entry
 * that fails to parse is stored as null in its list, so list positions match array indices and
 * callers must null-check each element.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class MakeupTreeResponse extends BaseResponse2
{
    private final String responseType = "GetTreeResponse";
    private MakeupTree tree = null;

    /**
     * Wraps an already built tree without parsing any JSON.
     */
    public MakeupTreeResponse(final MakeupTree resultTree)
    {
        this.tree = resultTree;
    }

    public MakeupTree getTree()
    {
        return this.tree;
    }

    public MakeupTreeResponse(final String responseJson) throws IOException, JSONException
    {
        super(responseJson);
        // A reference comparison is enough here because each enum constant is a single instance.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK)
        {
            this.tree = null;
            return;
        }
        JSONObject jsonRoot = this.json;

        // A missing or non-array "makeupItemTree" throws JSONException out of this constructor,
        // whereas a failure inside one category only nulls that entry.
        this.tree = new MakeupTree(jsonRoot);
    }

    /**
     * Leaves tree null, so getTree returns null until something else sets it.
     */
    public MakeupTreeResponse()
    {

    }


    public static class MakeupTree
    {
        private static String TAG = "MakeupItemTree";

        JSONObject json;

        List<MakeupCategory> categories;

        /**
         * The JSON root is kept so getJson can return the raw response alongside the parsed
         * categories.
         */
        public MakeupTree(JSONObject jsonRoot) throws JSONException
        {
            this.json = jsonRoot;
            JSONArray array = jsonRoot.getJSONArray("makeupItemTree");
            final int count = array.length();
            this.categories = new ArrayList<MakeupCategory>(count);

            // For example, three entries where the second lacks "categoryId" give the list
            // [category, null, category] with size 3.
            for (int i = 0; i < count; i++)
            {
                // a category that fails to parse is kept as null
                MakeupCategory category = null;
                try
                {
                    category = new MakeupCategory(array.getJSONObject(i));
                }
                catch (Exception ignore)
                {

                }
                this.categories.add(category);
            }
        }

        public List<MakeupCategory> getCategories()
        {
            return this.categories;
        }

        public JSONObject getJson()
        {
            return this.json;
        }
    }

    public static class MakeupCategory
    {
        private static String TAG = "MakeupItemCategory";

        private long categoryId;

        private long lastModified;

        private String internalName;

        private List<MakeupItem> items;
        private List<MakeupCategory> subCategories;

        /**
         * Defaults of -1, an empty name and empty mutable lists mark a category that was not read
         * from JSON.
         */
        public MakeupCategory()
        {
            this.categoryId = -1;
            this.lastModified = -1;
            this.internalName = "";
            this.items = new ArrayList<MakeupItem>();
            this.subCategories = new ArrayList<MakeupCategory>();
        }

        public long getCategoryId()
        {
            return this.categoryId;
        }

        public long getLastModified()
        {
            return this.lastModified;
        }

        public List<MakeupItem> getItems()
        {
            return this.items;
        }

        public List<MakeupCategory> getSubCategories()
        {
            return this.subCategories;
        }

        public void setSubCategories(final List<MakeupCategory> subCategories)
        {
            this.subCategories = subCategories;

        }

        /**
         * categoryId and lastModified are read as strings and parsed, so a value like "12a" throws
         * NumberFormatException. The caller then catches it and stores null for this category.
         */
        public MakeupCategory(JSONObject jsonRoot) throws Exception
        {
            this.categoryId = Long.parseLong(jsonRoot.getString("categoryId"));
            this.lastModified = Long.parseLong(jsonRoot.getString("lastModified"));
            this.internalName = jsonRoot.getString("internalName");

            // When "makeupItems" is absent, this constructor leaves items null rather than empty,
            // so getItems can return null.
            if (jsonRoot.has("makeupItems"))
            {
                JSONArray array = jsonRoot.getJSONArray("makeupItems");
                final int count = array.length();
                this.items = new ArrayList<MakeupItem>(count);
                for (int i = 0; i < count; i++)
                {
                    MakeupItem item = null;
                    try
                    {
                        item = new MakeupItem(array.getJSONObject(i));
                    }
                    catch (Exception ignore)
                    {

                    }
                    this.items.add(item);
                }
            }
            // Recursion depth follows the JSON nesting, and a subcategory that fails is stored as
            // null, as at the top level; an absent list leaves subCategories null.
            if (jsonRoot.has("subCategoryList"))
            {
                JSONArray array = jsonRoot.getJSONArray("subCategoryList");
                final int count = array.length();
                this.subCategories = new ArrayList<MakeupCategory>(count);
                for (int i = 0; i < count; i++)
                {
                    MakeupCategory category = null;
                    try
                    {
                        category = new MakeupCategory(array.getJSONObject(i));
                    }
                    catch (Exception ignore)
                    {

                    }
                    this.subCategories.add(category);
                }
            }
        }

    }

    public static class MakeupItem
    {
        private long mkId;

        private String guid;

        private long lastModified;

        public MakeupItem(final JSONObject jsonRoot) throws Exception
        {

            // mkId and lastModified are required, and getLong throws when either is missing, so
            // the item becomes null in its category; a missing guid becomes an empty string
            // through optString.
            this.mkId = jsonRoot.getLong("mkId");

            this.guid = jsonRoot.optString("guid");

            this.lastModified = jsonRoot.getLong("lastModified");
        }

        public long getMkId()
        {
            return mkId;
        }

        public String getGuid()
        {
            return guid;
        }

        public long getLastModified()
        {
            return lastModified;
        }
    }

}

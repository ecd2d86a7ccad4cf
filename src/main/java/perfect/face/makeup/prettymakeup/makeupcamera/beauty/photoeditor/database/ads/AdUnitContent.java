/*
 * Builds ad data from a parsed JSON object: the unit's settings and a list of ad unit items, each
 * item optionally holding a week start page with look ids and a button label. The constructor is
 * strict about the top level, since a missing adUnit object or adUnitItems array throws
 * JSONException and no content is built, but lenient per item, logging and skipping any element
 * that cannot be read. Inside items and settings most fields use opt reads, so absent keys become
 * an empty string, zero or false instead of failing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads;

import com.pf.common.utility.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.JsonUtils;

public final class AdUnitContent {
    private final AdUnitSettings adUnit;
    private final List<AdUnitItem> adUnitItems;

    public AdUnitContent(JSONObject jsonObj) throws JSONException {
        adUnit = new AdUnitSettings(jsonObj.getJSONObject("adUnit"));
        adUnitItems = new LinkedList<>();
        JSONArray adUnitItemsArray = jsonObj.getJSONArray("adUnitItems");
        for (int i = 0; i < adUnitItemsArray.length(); ++i) {
            // A failure here drops only this element and the loop goes on, so for an array of
            // three whose second entry is not an object, the list ends up holding the first and
            // third in order.
            try {
                JSONObject adUnitItem = adUnitItemsArray.getJSONObject(i);
                adUnitItems.add(new AdUnitItem(adUnitItem));
            } catch (JSONException e) {
                // Logs the whole input object, not just the failing element.
                Log.g("AdUnitContent", "jsonObj=" + jsonObj, e);
            }
        }
    }

    public List<AdUnitItem> getAdUnitItems() {
        // Returns the live list, so changes made by a caller alter this content.
        return adUnitItems;
    }

    public static final class AdUnitItem {
        public AdUnitItem(JSONObject jsonObj) {
            adUnitItemID = jsonObj.optString("adUnitItemID");
            // weight and endDate go through JsonUtils rather than opt reads, so how they treat
            // absent keys follows that helper.
            weight = JsonUtils.getInt(jsonObj, "weight");
            endDate = JsonUtils.getLong(jsonObj, "endDate");
            order = jsonObj.optInt("order");
            DFPAdUnitID = jsonObj.optString("DFPAdUnitID");
            title = jsonObj.optString("title");
            description = jsonObj.optString("description");
            type = jsonObj.optString("type");
            adImageURL = jsonObj.optString("adImageURL");
            // Optional; left null when missing or malformed
            WeekStartPage weekStartPage1;
            try {
                // The key read is weekStarPage, spelled as here, and the catch takes any
                // Throwable, not only JSONException.
                weekStartPage1 = new WeekStartPage(jsonObj.getJSONObject("weekStarPage"));
            } catch (Throwable t) {
                weekStartPage1 = null;
            }
            weekStartPage = weekStartPage1;
            lastModified = jsonObj.optLong("lastModified");
            actionURL = jsonObj.optString("actionURL");
            queen = jsonObj.optBoolean("queen");
            displayLimitation = jsonObj.optInt("displayLimitation");
            tag = jsonObj.optString("tag");
            minAppVersion = jsonObj.optString("minAppVersion");
            maxAppVersion = jsonObj.optString("maxAppVersion");
            adSource = jsonObj.optString("adSource");
        }

        public String getAdSource () {
            return adSource;
        }

        private final String adUnitItemID;
        private final int weight;
        private final long endDate;
        private final int order;
        private final String DFPAdUnitID;
        private final String title;
        private final String description;
        private final String type;
        private final String adImageURL;
        private final WeekStartPage weekStartPage;
        private final long lastModified;
        private final String actionURL;
        private final boolean queen;
        private final int displayLimitation;
        private final String tag;
        private final String minAppVersion;
        private final String maxAppVersion;
        private final String adSource;

        public static class WeekStartPage {
            public WeekStartPage(JSONObject jsonObj) {
                try {
                    // Entries added before a failure stay in the list, and buttonText below is
                    // read either way, because the catch ends only the look id loop.
                    JSONArray lookGUIDArray = jsonObj.getJSONArray("lookGUID");
                    for (int i = 0; i < lookGUIDArray.length(); ++i) {
                        lookGUID.add(lookGUIDArray.getString(i));
                    }
                } catch (JSONException e) {
                    Log.e("AdUnitItem", "WeekStartPage", e);
                }
                buttonText = jsonObj.optString("buttonText");
            }
            /**
             * Field initializers run before the constructor body, so this list already exists when
             * the loop adds to it.
             */
            private final List<String> lookGUID = new LinkedList<>();
            private final String buttonText;
        }
    }

    public static class AdUnitSettings {
        public AdUnitSettings(JSONObject jsonObj) {
            adUnitID = jsonObj.optString("adUnitID");
            // rotationPeriod goes through JsonUtils, while the other three settings use opt reads.
            rotationPeriod = JsonUtils.getInt(jsonObj, "rotationPeriod");
            adUnitVersion = jsonObj.optString("adUnitVersion");
            maxDisplayCount = jsonObj.optInt("maxDisplayCount");
        }

        private final String adUnitID;
        private final int rotationPeriod;
        private final String adUnitVersion;
        private final int maxDisplayCount;
    }
}

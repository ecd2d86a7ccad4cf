/*
 * Wraps the init call's reply: the parsed body plus four small holders (domain URLs, business
 * contact, consultation info, misc services) built once in the constructor. The flat settings,
 * such as domains, notification hours and polling minutes, are read from the JSON on each getter
 * call. Because org.json's optString gives "" and optInt gives 0 for a missing key, those getters
 * never return null, except getAiDomain, the JSONObject/JSONArray getters and Misc.qrCode.
 * UpgradeInfo is a plain mutable holder that nothing here fills.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;

/**
 * The response of the init call: the server's domains and settings for this app.
 */
public class InitResponse extends BaseResponse2 {
    private final DomainInfo domainInfo;
    private final Business business;
    private final ConsultationInfo consultationInfo;
    private final Misc misc;

    /**
     * Throws IOException/JSONException from the super constructor when the body is not valid JSON.
     */
    public InitResponse(String data) throws IOException, JSONException {
        super(data);
        // A missing sub-object is tolerated: each holder falls back to empty strings (or to null
        // for Misc.qrCode), so these four fields are never null.
        domainInfo = new DomainInfo(json.optJSONObject("info"));
        business = new Business(json.optJSONObject("business"));
        consultationInfo = new ConsultationInfo(json.optJSONObject("consultationInfo"));
        misc = new Misc(json.optJSONObject("misc"));
    }

    /** The body's JSON text. */
    public String toJsonString() {
        // json is always set here because only the parsing constructor exists.
        return json.toString();
    }

    public DomainInfo getDomainInfo() {
        return domainInfo;
    }

    public Business getBusiness() {
        return business;
    }

    public ConsultationInfo getConsultationInfo() {
        return consultationInfo;
    }

    public Misc getMisc() {
        return misc;
    }

    public String getCountryCode() {
        return json.optString("countryCode");
    }

    public String getCurrentDate() {
        return json.optString("currentDate");
    }

    public String getCircleDomain() {
        return json.optString("circleDomain");
    }

    /** The domain of the AI services, or null when the response names none. */
    public String getAiDomain() {
        String domain = json.optString("aiDomain");
        // Turns both a missing key and an empty value into null, so callers can test for null
        // alone.
        return TextUtils.isEmpty(domain) ? null : domain;
    }

    /** The versions of the content that new badges follow, or null. */
    public JSONObject getNewBadgeVersions() {
        // Null when "newBadge" is absent or is not an object.
        return json.optJSONObject("newBadge");
    }

    public JSONArray getRuleList() {
        return json.optJSONArray("ruleList");
    }

    public JSONObject getRuleSetting() {
        return json.optJSONObject("ruleSetting");
    }

    public String getTestbedDomain() {
        return json.optString("testbeddomain");
    }

    public String getProductionDomain() {
        return json.optString("productiondomain");
    }

    public String getAdDomain() {
        return json.optString("adDomain");
    }

    public String getAdTestbedDomain() {
        return json.optString("adTestbedDomain");
    }

    public String getPerfectcorpDomain() {
        return json.optString("perfectcorpdomain");
    }

    public String getPerfectcorpTestbedDomain() {
        return json.optString("perfectcorptestbeddomain");
    }

    public String getFeedbackDomain() {
        return json.optString("feedbackdomain");
    }

    public String getFeedbackTestbedDomain() {
        return json.optString("feedbacktestbeddomain");
    }

    public String getAmazonCdnDomain() {
        return json.optString("amazonCDNDomain");
    }

    public String getHeServerDomain() {
        return json.optString("heServerDomain");
    }

    public String getSendFeedback() {
        return json.optString("sendFeedback");
    }

    public String getAppVersion() {
        return json.optString("appVersion");
    }

    public int getAllowNotifyStartHour() {
        // Reads 0 when the key is missing, the same as for the other int settings below.
        return json.optInt("allowNotifyStartHour");
    }

    public int getAllowNotifyEndHour() {
        return json.optInt("allowNotifyEndHour");
    }

    public int getAdHours() {
        return json.optInt("adHours");
    }

    public int getPollMins() {
        return json.optInt("pollMins");
    }

    /** The URLs of the web store, the collections and the item pages, for production and the test bed. */
    public static final class DomainInfo {
        public final String storeUrl;
        public final String storeTestbedUrl;
        public final String collectionUrl;
        public final String collectionTestbedUrl;
        public final String itemPageUrl;
        public final String itemPageTestbedUrl;

        public DomainInfo(JSONObject info) {
            // Substituting an empty object makes every URL "" when "info" is missing, rather than
            // throwing.
            JSONObject o = info != null ? info : new JSONObject();
            storeUrl = o.optString("storeUrl");
            storeTestbedUrl = o.optString("storeTestbedUrl");
            collectionUrl = o.optString("collectionUrl");
            collectionTestbedUrl = o.optString("collectionTestbedUrl");
            itemPageUrl = o.optString("itemPageUrl");
            itemPageTestbedUrl = o.optString("itemPageTestbedUrl");
        }
    }

    /** The business contacts. */
    public static final class Business {
        public final String contactUrl;

        Business(JSONObject o) {
            // Empty string, not null, when "business" is missing.
            contactUrl = o != null ? o.optString("contactUrl") : "";
        }
    }

    /** The consultation settings; lastModified in the consultation date format. */
    public static final class ConsultationInfo {
        public final String lastModified;

        ConsultationInfo(JSONObject o) {
            // Empty string when "consultationInfo" is missing.
            lastModified = o != null ? o.optString("lastModified") : "";
        }
    }

    /** Other services: the base URL of the QR-code service ("qrCode"), null when none. */
    public static final class Misc {
        public final String qrCode;

        Misc(JSONObject o) {
            String url = o != null ? o.optString("qrCode") : "";
            // A missing "misc" object or an empty "qrCode" both end as null.
            qrCode = TextUtils.isEmpty(url) ? null : url;
        }
    }

    /** An offer to upgrade the app. */
    public static final class UpgradeInfo {
        public String version;
        public String title;
        public String message;
        public String buttonText;
        public boolean forceUpgrade;

        /** Whether a version other than the running one is offered. */
        public boolean isAvailable() {
            // Any difference counts: an offered version older than the running one is still
            // available. A null or empty version never is.
            return !TextUtils.isEmpty(version) && !version.equals(Value.getAppVersion());
        }
    }
}

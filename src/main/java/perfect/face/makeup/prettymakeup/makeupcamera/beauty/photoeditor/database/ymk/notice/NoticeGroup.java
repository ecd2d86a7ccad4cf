package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.notice;

import com.google.gson.annotations.SerializedName;

/**
 * One notice of the notice list, read with Gson: a feature with its date, its description and
 * the action (a name and a URL) that the notice offers.
 */
public class NoticeGroup {

    /**
     * Maps the JSON key "noticeId" to this field.
     */
    @SerializedName("noticeId")
    private long id;
    private String feature = "";
    private String date = "";
    private String featureDescription = "";
    private String actionName = "";
    @SerializedName("actionURL")
    private String actionUrl = "";

    /** Used by Gson. */
    NoticeGroup() {
    }

    public long getId() {
        return id;
    }

    public String getFeature() {
        return feature;
    }

    public String getDate() {
        return date;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}

/*
 * Lists the configuration for six ad placements, each under a title naming its placement. Each
 * row's summary is built from a placement's settings as HTML text with blue, bold values. Up to
 * four labeled blocks are added from these fields: callToAction as the facebook id, title as the
 * google id, iconUrl as the intowow id, and body as the banner mediation id with adUnitId shown as
 * its type. A field that is empty, or a null setting, adds nothing, so the summary can be blank.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitParams;

import ui.PreferenceView;

public class AdvertisementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_info);
        populateAdList();
        setPageTitle(R.string.test_setting_advertisement_info);
    }

    /**
     * Adds one row per placement key, in a fixed order, to the list layout; the string resource
     * supplies each row's title.
     */
    public void populateAdList() {
        LinearLayout list = (LinearLayout) findViewById(R.id.list_ad_info);
        addAdInfoRow(AdController.getConfig("ymk_android_leaveapp_ad5"), list, R.string.ad_back_key);
        addAdInfoRow(AdController.getConfig("ymk_android_result_page_ad6"), list, R.string.ad_result_page);
        addAdInfoRow(AdController.getConfig("ymk_android_photopicker_ad5"), list, R.string.ad_library_picker);
        addAdInfoRow(AdController.getConfig("ymk_android_launcher_banner_ad2"), list, R.string.ad_launcher_top_banner);
        addAdInfoRow(AdController.getConfig("ymk_android_launcher_card_ad1"), list, R.string.ad_launcher_live_card);
        addAdInfoRow(AdController.getConfig("ymk_android_launcher_tile_ad4"), list, R.string.ad_launcher_tile);
    }

    private void addAdInfoRow(AdInitParams.AdSettings adInfo,
                              LinearLayout parent, int stringId) {

        StringBuilder sb = new StringBuilder();

        // Each block is added only when its field is non-empty, so one row can show several blocks
        // if several fields are set.
        if (adInfo != null && !TextUtils.isEmpty(adInfo.callToAction)) {
            sb.append("Ad type : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append("facebook");
            sb.append("</b></font>");
            sb.append("<br>");
            sb.append("Facebook id : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append(adInfo.callToAction);
            sb.append("</b></font>");
            sb.append("<br>");
        }

        if (adInfo != null && !TextUtils.isEmpty(adInfo.title)) {
            sb.append("Ad type : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append("google");
            sb.append("</b></font>");
            sb.append("<br>");
            sb.append("Google id : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append(adInfo.title);
            sb.append("</b></font>");
            sb.append("<br>");
        }

        if (adInfo != null && !TextUtils.isEmpty(adInfo.iconUrl)) {
            sb.append("Ad type : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append("intowow");
            sb.append("</b></font>");
            sb.append("<br>");
            sb.append("Intowow id : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append(adInfo.iconUrl);
            sb.append("</b></font>");
            sb.append("<br>");
        }

        // This block is the only one whose type label is a field value, adUnitId, rather than a
        // fixed network name.
        if (adInfo != null && !TextUtils.isEmpty(adInfo.body)) {
            sb.append("Ad type : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append(adInfo.adUnitId);
            sb.append("</b></font>");
            sb.append("<br>");
            sb.append("Banner mediationId id : ");
            sb.append("<font color=\"#0000ff\"><b>");
            sb.append(adInfo.body);
            sb.append("</b></font>");
            sb.append("<br>");
        }

        // Html.fromHtml turns the font and bold tags into styled text for the summary, shown in
        // the long-text preference layout.
        PreferenceView pref =
                new PreferenceView.Builder(this).setTitle(stringId).setSummary(Html.fromHtml(sb.toString()))
                        .setLayout(R.layout.pf_preference_long_view).build();
        parent.addView(pref);
    }
}

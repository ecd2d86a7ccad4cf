// Stand-in for the social (beauty circle) SDK Intents (not rebuilt): the service's screens are not here, so each request is logged and goes nowhere.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;
import java.util.List;

public final class Intents {
    private static final String TAG = "Intents";

    private Intents() {
    }

    private static void notOpened(String what, Object target) {
        Log.d(TAG, what + ": no service screen for " + target);
    }

    /** Returns false: no screen of the service handles the uri. */
    public static boolean launchUri(Activity activity, Uri uri) {
        notOpened("launchUri", uri);
        return false;
    }

    public static void handleActionUrl(Activity activity, Uri uri, String source, String sourceType) {
        notOpened("handleActionUrl", uri);
    }

    public static void processIntent(Intent intent) {
        notOpened("processIntent", intent);
    }

    public static void shareToWeibo(Activity activity, String mimeType, String target) {
        notOpened("shareToWeibo", target);
    }

    public static void b(Activity activity, String uri) {
        notOpened("b", uri);
    }

    public static void a(Activity activity, int loginType, int loginSource, int flags) {
        notOpened("login", loginType);
    }

    public static void openUrl(Activity activity, Uri uri, String title, String source, boolean showTopBar,
                               boolean showShare, String referrer, long id, boolean external) {
        notOpened("openUrl", uri);
    }

    public static void openUri(Activity activity, Uri uri) {
        notOpened("openUri", uri);
    }

    public static void openUri(Activity activity, Uri uri, String source, String sourceType) {
        notOpened("openUri", uri);
    }

    public static void openUri(Activity activity, Uri uri, String source, String sourceType, boolean showTopBar, boolean showShare) {
        notOpened("openUri", uri);
    }

    public static void openWebPage(Activity activity, String url, int flags, long id, String title, boolean showShare) {
        notOpened("openWebPage", url);
    }

    public static void openDeepLink(Activity activity, Uri uri, String referrer, String sourceType) {
        notOpened("openDeepLink", uri);
    }

    public static void openPost(Activity activity, Uri uri, String source, String sourceType) {
        notOpened("openPost", uri);
    }

    public static void openPost(Activity activity, long postId, boolean showComment, int position, String source,
                                String referrer, String sourceTag) {
        notOpened("openPost", postId);
    }

    public static void openShopPage(Activity activity, String url, String skuGuid, boolean showCart) {
        notOpened("openShopPage", url);
    }

    public static void openLive(Activity activity, long liveId, String sourceType) {
        notOpened("openLive", liveId);
    }

    public static void openMainActivity(Activity activity, MainActivity.TabPage page) {
        notOpened("openMainActivity", page);
    }

    public static void startMainActivity(Activity activity, MainActivity.TabPage page) {
        notOpened("startMainActivity", page);
    }

    public static void openMainTab(Activity activity, MainActivity.TabPage page) {
        notOpened("openMainTab", page);
    }

    public static void openShareIn(Activity activity, Uri uri, ShareInActivity.ShareInParam param) {
        notOpened("openShareIn", param);
    }

    public static void startShareIn(Activity activity, Uri uri, ShareInActivity.ShareInParam param) {
        notOpened("startShareIn", param);
    }

    public static void startUserProfile(Activity activity, long userId, MeTabItem.MeListMode mode) {
        notOpened("startUserProfile", userId);
    }

    public static void startLoginActivity(Activity activity, int loginType, int loginSource, int flags, boolean oneToOne) {
        notOpened("startLoginActivity", loginType);
    }

    public static void startFeedbackActivity(Activity activity, int requestCode, NetworkFeedback.FeedbackConfig config) {
        notOpened("startFeedbackActivity", requestCode);
    }

    public static void startTagPicker(Activity activity, ArrayList<String> tags) {
        notOpened("startTagPicker", tags);
    }

    public static void startDeviceInfo(Activity activity, String deviceInfo, int yearClass) {
        notOpened("startDeviceInfo", yearClass);
    }

    public static void startBcExpert(Activity activity) {
        notOpened("startBcExpert", activity);
    }

    public static void startPreferenceReader(Activity activity, ArrayList<String> preferenceFiles) {
        notOpened("startPreferenceReader", preferenceFiles);
    }

    public static void startNetworkHistory(Activity activity, List<?> records) {
        notOpened("startNetworkHistory", records.size());
    }

    public static void showKeyValueList(Activity activity, String title, String text, String itemSeparator, String keyValueSeparator) {
        notOpened("showKeyValueList", title);
    }
}

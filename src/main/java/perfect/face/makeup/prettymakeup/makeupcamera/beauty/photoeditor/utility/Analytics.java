package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.Log;

/**
 * Opens the store pages of this and other apps, with the campaign the link came from.
 */
public final class Analytics {
    public static final String STORE_URL = "https://play.google.com/store/apps/details";
    private static final String MARKET_URL = "market://details";

    private Analytics() {
    }

    /**
     * Builds base?id=<package> with at most one referrer parameter holding the utm pairs. The
     * builder encodes that value, so source "ad" and campaign "spring" give
     * referrer=utm_source%3Dad%26utm_campaign%3Dspring. With neither given, no referrer is added
     * at all.
     */
    private static Uri storeUri(String base, String packageName, String source, String campaign) {
        final Uri.Builder builder = Uri.parse(base).buildUpon().appendQueryParameter("id", packageName);
        if (source != null || campaign != null) {
            final StringBuilder referrer = new StringBuilder();
            if (source != null) {
                referrer.append("utm_source=").append(source);
            }
            if (campaign != null) {
                // The ampersand goes in only after a source, so a campaign alone gives
                // "utm_campaign=spring" with nothing before it.
                if (referrer.length() > 0) {
                    referrer.append("&");
                }
                referrer.append("utm_campaign=").append(campaign);
            }
            builder.appendQueryParameter("referrer", referrer.toString());
        }
        return builder.build();
    }

    /**
     * Opens the store page of the package in the store app, or in the browser when there is no
     * store app; false when neither could open it.
     */
    public static boolean openStorePage(Activity activity, String packageName, String source, String campaign) {
        try {
            // The market: scheme resolves only when a store app is installed; otherwise this
            // throws and the https page is tried.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, storeUri(MARKET_URL, packageName, source, campaign)));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                // The https page can be opened by any browser.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, storeUri(STORE_URL, packageName, source, campaign)));
                return true;
            } catch (ActivityNotFoundException e2) {
                Log.e("Analytics", "no store to open " + packageName, e2);
                return false;
            }
        }
    }

    /** Opens this app's store page, to update or rate it. */
    public static boolean openAppStore(Activity activity) {
        return openStorePage(activity, activity.getPackageName(), null, null);
    }

    /** Rating is offered when a store app can open this app's page. */
    public static boolean isRateEnabled(Context context) {
        // This is the same market URI that openStorePage tries first, so it answers whether that
        // first attempt would find an app.
        final Intent intent = new Intent(Intent.ACTION_VIEW, storeUri(MARKET_URL, context.getPackageName(), null, null));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}

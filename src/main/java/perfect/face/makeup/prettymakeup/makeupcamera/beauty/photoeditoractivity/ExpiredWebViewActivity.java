/*
 * Marks the page expired when its URL equals WebPageDownloader's expired brand page URL, in
 * addition to the parent's check, and on resuming that page calls ActivityUtility.setActivityFlag
 * with false. openUrl adds a missing scheme, then loads and deep-link handles the URL in a task
 * posted to the web view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.pf.common.utility.ActivityUtility;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.WebPageDownloader;

public class ExpiredWebViewActivity extends WebViewerExActivity {
    @Override
    protected boolean isExpired() {
        return isExpiredUrl() || super.isExpired();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isExpiredUrl()) {
            ActivityUtility.setActivityFlag(this, false);
        }
    }

    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                url = "http://" + url;
            }
            if (webView != null) {
                final String target = url;
                webView.post(() -> {
                    // Rechecked since the web view may be cleared before the posted task runs.
                    if (webView != null) {
                        webView.loadUrl(target);
                    }
                    DeepLinkActivity.handleUrl(target);
                });
            }
        }
    }

    private boolean isExpiredUrl() {
        final String url = WebPageDownloader.getExpiredBrandPageUrl();
        return !TextUtils.isEmpty(url) && pageUrl.equals(url);
    }

}

/*
 * Web viewer that loads a given link in its web view and adds an http scheme when the link has
 * none.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;

public class LookHowToWebViewActivity extends WebViewerExActivity {

    @Override
    public void openUrl(final String deepLinkAction) {
        // A null or empty link does nothing.
        if (!TextUtils.isEmpty(deepLinkAction)) {
            String scheme = Uri.parse(deepLinkAction).getScheme();
            // A bare host and path gains the http prefix; a link with any scheme is kept as it is.
            String url = scheme == null ? "http://" + deepLinkAction : deepLinkAction;
            if (webView == null)
                return;
            // The load is posted to the view's thread and the view is checked again there, yet the
            // url is recorded even if the view is gone.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null)
                        webView.loadUrl(url);
                    DeepLinkActivity.recordUrl(url);
                }
            });
        }
    }
}

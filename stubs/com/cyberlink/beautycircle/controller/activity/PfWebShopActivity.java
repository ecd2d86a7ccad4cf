// Stand-in for the social (beauty circle) SDK PfWebShopActivity (not rebuilt): only the members that the app calls. The
// shop's own screens are not here: it shows the page that the intent names ("RedirectUrl") in a web view, with the
// title the intent gives.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

public class PfWebShopActivity extends BaseWebShopActivity {
    @Override
    protected void handleIntent(Intent intent) {
        String url = intent.getStringExtra("RedirectUrl");
        if (url == null || url.isEmpty()) {
            Log.d("PfWebShopActivity", "no page to show");
            finish();
            return;
        }
        if (intent.getStringExtra("Title") != null) {
            setTitle(intent.getStringExtra("Title"));
        }
        WebView page = new WebView(this);
        setContentView(page);
        page.loadUrl(url);
    }
}

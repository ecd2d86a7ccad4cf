// Stand-in for the social (beauty circle) SDK DeepLinkActivity (not rebuilt): the service's deep-link screen; with no service it opens nothing and closes.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.util.Log;

import com.cyberlink.beautycircle.BaseActivity;

public class DeepLinkActivity extends BaseActivity {
    private static String lastUrl;

    public static void recordUrl(String url) {
        lastUrl = url;
    }

    public static void handleUrl(String url) {
        Log.d("DeepLinkActivity", "handleUrl: no service screen for " + url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DeepLinkActivity", "no service screen for " + getIntent().getData());
        finish();
    }
}

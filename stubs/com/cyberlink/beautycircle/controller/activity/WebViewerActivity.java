// Stand-in for the social (beauty circle) SDK WebViewerActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

import android.content.Context;

import java.io.File;

public class WebViewerActivity extends BaseActivity {
    /** The folder the web views' app cache is kept in. */
    public static File getAppCacheDir(Context context) {
        return context.getDir("webview_app_cache", Context.MODE_PRIVATE);
    }
}

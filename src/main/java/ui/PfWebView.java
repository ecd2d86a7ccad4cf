package ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's web view: JavaScript and DOM storage on, since the pages it shows talk to the app
 * through a JavaScript bridge.
 */
public class PfWebView extends WebView {

    public PfWebView(Context context) {
        // Chains to the two-argument constructor so both constructors get the settings.
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public PfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets pages keep data in the browser's local storage.
        settings.setDomStorageEnabled(true);
    }
}

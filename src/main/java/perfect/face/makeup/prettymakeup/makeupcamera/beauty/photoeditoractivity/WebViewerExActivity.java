package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.google.gson.Gson;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;

/**
 * A web page of the app: opens the intent's "RedirectUrl" in a web view under a top bar with the
 * intent's "Title". Links of other schemes than http(s) go to the app that handles them. The page's
 * script reaches the activity through the "control" bridge ({@link #createJsBridge}).
 */
public class WebViewerExActivity extends BaseFragmentActivity {

    private static final String TAG = "WebViewerExActivity";

    protected WebView webView;
    /** The url the page was opened with ("" when none). */
    protected String pageUrl = "";
    protected boolean hideTopBar;
    /** Busy sessions and subscriptions that end with the screen. */
    protected final AsyncHelper asyncHelper = new AsyncHelper();

    private ProgressBar progressBar;
    private boolean pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer_ex);
        Intent intent = getIntent();
        String title = null;
        if (intent != null) {
            // A missing or empty extra becomes "", which openUrl ignores, so the web view stays
            // blank.
            pageUrl = TextUtils.isEmpty(intent.getStringExtra("RedirectUrl")) ? "" : intent.getStringExtra("RedirectUrl");
            title = intent.getStringExtra("Title");
            hideTopBar = intent.getBooleanExtra("HideTopBar", false);
            // Pull to refresh is on unless the intent turns it off; here it only decides the
            // over-scroll mode.
            pullToRefresh = intent.getBooleanExtra("PULL_TO_REFRESH", true);
        }
        View topBar = findViewById(R.id.webViewerTopBar);
        topBar.setVisibility(hideTopBar ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.webViewerTitle)).setText(title);
        findViewById(R.id.webViewerBackBtn).setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> performBackPressed()));
        // Must be set before initWebView, whose page and progress callbacks use it.
        progressBar = findViewById(R.id.webViewerProgress);
        webView = findViewById(R.id.web_view);
        // Must run before openUrl so the settings, clients and bridge are in place for the first
        // load.
        initWebView(webView);
        openUrl(pageUrl);
    }

    @Override
    public void onDestroy() {
        // Subscriptions end first, so a pending postJsCall result never reaches the web view being
        // torn down.
        asyncHelper.dispose();
        if (webView != null) {
            // The blank page stops the current page's scripts before destroy; webView is then
            // null, which openUrl, handleBack and postJsCall check.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** The name of the page in logs. */
    protected String getPageName() {
        return TAG;
    }

    /** Sets up the web view: script on, links through {@link #shouldOverrideUri}, the bridge. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // True keeps the link out of the web view; when no app takes it, false lets the
                // web view try to load it itself.
                return shouldOverrideUri(uri) && handleOverriddenUri(uri);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
        // pullToRefresh is already read from the intent, as onCreate calls this after reading the
        // extras.
        webView.setOverScrollMode(pullToRefresh ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
        BaseJavascriptInterface bridge = createJsBridge(webView);
        // A subclass may return null to expose no bridge at all.
        if (bridge != null) {
            webView.addJavascriptInterface(bridge, "control");
        }
    }

    /** The "control" bridge of the page's script. */
    protected BaseJavascriptInterface createJsBridge(WebView webView) {
        return new ExJavascriptInterface(this, webView);
    }

    /** True when the link is not for the web view: any scheme other than http(s). */
    protected boolean shouldOverrideUri(Uri uri) {
        String scheme = uri.getScheme();
        // A link without a scheme stays in the web view; "HTTP" and "https" match in any case.
        return scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    /** Handles a link the web view does not load; by default the app for it opens. */
    protected boolean handleOverriddenUri(Uri uri) {
        // Catches any failure, not only a missing app, so an odd link does not crash the page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (Exception e) {
            Log.e(getPageName(), "no app for " + uri, e);
            return false;
        }
    }

    /** Loads the url; one without a scheme is taken as http. */
    public void openUrl(String url) {
        if (TextUtils.isEmpty(url) || webView == null) {
            return;
        }
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        webView.loadUrl(url);
    }

    /** Whether the consultation licence of the app has run out. */
    protected boolean isExpired() {
        long expiration = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getExpirationTime();
        // Only in consultation mode; an expiration of 0 means none was set, so it never runs out.
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                && expiration != 0 && System.currentTimeMillis() > expiration;
    }

    /** Back in the page's history, else closes the screen. Always handled. */
    protected boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // With no page history the screen closes, so this always returns true.
        finish();
        return true;
    }

    @Override
    public void performBackPressed() {
        if (!handleBack()) {
            super.performBackPressed();
        }
    }

    /** Builds the call off the main thread and runs it in the page. */
    protected void postJsCall(final Callable<? extends JsBridge.Call> call) {
        // The subscription goes into asyncHelper, so onDestroy disposes it and the result never
        // reaches a destroyed page.
        asyncHelper.add(Single.fromCallable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsCall -> {
                    if (webView != null) {
                        webView.loadUrl(jsCall.toScript());
                    }
                }, t -> Log.e(getPageName(), "postJsCall", t)));
    }

    /** Same as {@link #postJsCall}: builds the call off the main thread and runs it in the page. */
    protected void evaluateJsCall(final Callable<? extends JsBridge.Call> call) {
        postJsCall(call);
    }

    /** Busy sessions and subscriptions of the screen, ended in onDestroy. */
    protected final class AsyncHelper {
        private final CompositeDisposable disposables = new CompositeDisposable();

        public Session openSession() {
            return WebViewerExActivity.this.openSession(0L, 0);
        }

        public void add(Disposable d) {
            disposables.add(d);
        }

        void dispose() {
            // After this, CompositeDisposable disposes anything added later right away, so late
            // subscriptions cannot outlive the screen.
            disposables.dispose();
        }
    }

    /** The script's way into the screen: action(command, params). */
    public static class BaseJavascriptInterface {
        protected final Activity activity;
        protected final WebView webView;

        public BaseJavascriptInterface(Activity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        @JavascriptInterface
        public void action(String action, String params) {
            // Unknown commands are only logged.
            Log.d(TAG, "unhandled action " + action);
        }
    }

    /** The bridge with the commands every page has: going back and closing. */
    public static class ExJavascriptInterface extends BaseJavascriptInterface {
        protected final Gson gson = new Gson();

        public ExJavascriptInterface(Activity activity, WebView webView) {
            super(activity, webView);
        }

        /**
         * Bridge calls arrive on the web view's own thread, not the main thread, so everything
         * touching the activity is posted to the main thread.
         */
        @JavascriptInterface
        @Override
        public void action(String action, String params) {
            if ("backToPreviousPage".equalsIgnoreCase(action)) {
                AppContext.runOnMainThread(() -> {
                    // The bridge may serve any activity; only a WebViewerExActivity goes back in
                    // page history first.
                    if (activity instanceof WebViewerExActivity) {
                        ((WebViewerExActivity) activity).handleBack();
                    } else {
                        activity.finish();
                    }
                });
            } else if ("close".equalsIgnoreCase(action)) {
                AppContext.runOnMainThread(activity::finish);
            } else {
                super.action(action, params);
            }
        }
    }
}

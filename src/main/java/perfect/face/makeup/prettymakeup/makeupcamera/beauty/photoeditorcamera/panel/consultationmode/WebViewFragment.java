/*
 * Hosts a WebView inside a fragment. onCreate reads the URL, a url source, a browser-mode flag and
 * a JSON Setting from the arguments. onActivityCreated then configures the WebView from that
 * Setting and loads the URL, sets up pull-to-refresh, and creates the JsBridge, in that order.
 * loadUrl adds query parameters and a scheme before loading, or saves the result in url while no
 * WebView exists. The WebView is destroyed in onDestroyView, and one static cache directory is
 * shared by all instances.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.cyberlink.uma.UMAUniqueID;
import com.perfectcorp.model.Model;
import com.perfectcorp.referral.ReferralInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * Subclasses can change behavior through attachWebViewClient, createJsInterface and
 * addJsInterface, and can reach the page through executeJsEvent and the protected fields.
 */
public class WebViewFragment extends Fragment {
    /**
     * Holds the argument URL until configureWebView loads it. loadUrl writes the processed URL
     * here when it is called before the WebView exists.
     */
    protected String url = "";
    private String urlSource;
    protected WebView webView;
    private WebSettings webSettings;
    protected JsBridge jsBridge;
    protected boolean resumed;
    protected BiDirectionSwipeRefreshLayout refreshLayout;
    private Setting setting;
    /**
     * Becomes true after the first load that reaches a WebView; from then on, loadUrl with
     * forceLoad sends the URL to the page instead of loading it.
     */
    private boolean urlLoaded = false;
    private boolean browserMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A default Setting is kept when there are no arguments or the setting string is empty, so
        // configureWebView can read its fields directly.
        setting = new Setting();
        if (getArguments() != null) {
            url = getArguments().getString("WebViewFragment_PARAM_WEB_URL");

            String settingString = getArguments().getString("WebViewFragment_WEB_SETTING");
            urlSource = getArguments().getString("WebViewFragment_WEB_URL_SOURCE");
            browserMode = getArguments().getBoolean("WebViewFragment_WEB_BROWSER_MODE");
            if (!TextUtils.isEmpty(settingString)) setting = Model.fromJson(Setting.class, settingString);
        }
    }

    @Override
    public void onResume() {
        // webView is null before onActivityCreated and after onDestroyView, so the check keeps
        // onResume from failing at those times.
        if (webView != null){
            webView.onResume();
        }
        resumed = true;
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // configureWebView loads the URL before jsBridge exists, so that first load has no bridge.
        // It still goes through webView.loadUrl because urlLoaded is false at that point.
        this.configureWebView();

        this.setupRefresh();

        this.jsBridge = new JsBridge(webView);
    }

    private void configureWebView() {
        // A WebView left over from an earlier call is destroyed before the view is looked up
        // again.
        if (webView != null) {
            webView.destroy();
        }
        if (getView() == null) {
            return;
        }
        webView = (WebView) getView().findViewById(R.id.web_view);
        if (webView == null) {
            return;
        }
        webSettings = webView.getSettings();


        // To allow debug Web via remote Chrome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppContext.isDebuggable()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        attachWebViewClient(webView);

        if (setting.javaScriptEnabled) {
            webSettings.setJavaScriptEnabled(true);
            addJsInterface(webView);
        }
        if (setting.wideViewPort) {
            webSettings.setUseWideViewPort(true);
        }
        webSettings.setLoadWithOverviewMode(true);

        if (setting.zoomControls) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
        }

        //in api 21, use compatibility mode for mixed content on https pages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        //add User agent
        String ua = webSettings.getUserAgentString();
        // The package name, library version and a unique id are appended in parentheses after the
        // system user agent string.
        ua = ua + " (" + AppContext.getContext().getPackageName() + " " + BcLib.getVersionName() + " " + UMAUniqueID.getUniqueId(AppContext.getContext()) + ")";
        webSettings.setUserAgentString(ua);

        //enable html5 storage (localStorage)
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        String databaseDir = AppContext.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databaseDir);

        //設定 html cache
        appCacheDir = WebViewFragment.getAppCacheDir(AppContext.getContext());
        if (appCacheDir != null) {
            webSettings.setAppCachePath(appCacheDir.getPath());
        }
        // Goes through setCacheMode so that a cache-first mode can be downgraded while the device
        // is online.
        setCacheMode(setting.cacheMode);


        // CookieSyncManager must be created before getInstance is used below. A failure in the
        // cookie calls only logs a warning.
        CookieSyncManager.createInstance(getActivity());
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
        } catch (Exception e) {
            Log.warn("WebViewFragment", e.toString());
        }
        CookieSyncManager.getInstance().startSync();

        loadUrl(url);
    }

    public void loadUrl(final String url) {
        this.loadUrl(url, false);
    }

    /*
    When a url was already loaded and forceLoad is set, the url is passed to the page as a YouCam event instead of being loaded
     */
    public void loadUrl(final String url, final boolean forceLoad) {
        if (!TextUtils.isEmpty(url)) {
            String fixedUrl = this.appendUtmSource(url);
            if (Uri.parse(fixedUrl).getScheme()==null){
                fixedUrl = "http://" + fixedUrl;
            }
            if (this.browserMode){
                UrlBuilder urlBuilder = new UrlBuilder(fixedUrl);
                urlBuilder.appendQueryParameter("initial_source", ReferralInfo.getInitialSource());
                urlBuilder.appendQueryParameter("initial_id", ReferralInfo.getInitialId());
                fixedUrl = urlBuilder.build();
            }
            if (webView != null) {
                Log.debug("WebView Load Url:" + fixedUrl);
                webView.stopLoading();
                // forceLoad matters only after a first load. With no jsBridge that branch sends
                // nothing, yet urlLoaded is still set below.
                if (urlLoaded && forceLoad) {
                    if (jsBridge != null) {
                        YouCamEvent.sendOpenUrl(jsBridge, fixedUrl);
                    }
                } else {
                    webView.loadUrl(fixedUrl);
                }
                urlLoaded = true;
            } else {
                // Saved so that configureWebView can load it once the WebView exists.
                this.url = fixedUrl;
            }
        } else {
            // An empty or null URL loads nothing and only shows a toast.
            ToastUtils.showToast("[DiscoverFragment] Url is empty");
        }
    }

    private String appendUtmSource(String url) {
        UrlBuilder urlBuilder = new UrlBuilder(url);
        urlBuilder.appendQueryParameter("utm_source", this.urlSource);
        return urlBuilder.build();
    }

    private static File appCacheDir;

    /**
     * Builds the folder under the context's cache dir on first use and keeps it in the static
     * field. If the folder is missing and mkdirs fails, the field is reset to null and null is
     * returned, so the next call tries again. A null context returns null without touching the
     * field.
     */
    public static File getAppCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        if (appCacheDir == null) {
            appCacheDir = new File(context.getCacheDir(), "org.chromium.android_webview");
        }
        if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
            appCacheDir = null;
        }
        return appCacheDir;
    }

    @Override
    public void onDestroyView() {
        destroyWebView();
        super.onDestroyView();
    }

    /**
     * Clearing the field makes later loadUrl calls save the URL instead of using a destroyed view.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    private void setCacheMode(int mode) {
        if (webSettings != null) {
            // LOAD_CACHE_ELSE_NETWORK is kept only while offline; with a network it becomes
            // LOAD_DEFAULT. Nothing happens before webSettings is set.
            if (mode == WebSettings.LOAD_CACHE_ELSE_NETWORK && NetworkStateChecker.isNetworkAvailable()) {
                mode = WebSettings.LOAD_DEFAULT;
            }
            Log.debug("WebView updateCacheMode:" + mode);
            webSettings.setCacheMode(mode);
        }
    }

    /**
     * Runs only when the Setting enables JavaScript. The page's JavaScript sees the object under
     * the name returned by getName.
     */
    protected void addJsInterface(WebView webView) {
        JsInterface jsInterface = createJsInterface(webView);
        webView.addJavascriptInterface(jsInterface, jsInterface.getName());
    }

    protected JsInterface createJsInterface(WebView webView) {
        return new DefaultJsInterface();
    }

    protected void attachWebViewClient(WebView webView) {
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing links to another app.
        webView.setWebViewClient(webViewClient);
    }

    private final WebViewClient webViewClient = new WebViewClient();

    /**
     * JS Interface
     */
    public interface JsInterface {
        @JavascriptInterface
        void action(String do_action, String params);

        String getName();
    }

    /**
     * The callable runs on the calling thread. Any exception from it or from the bridge, including
     * when jsBridge is still null, is logged and not rethrown.
     */
    protected void executeJsEvent(Callable<JsBridge.JsEvent> jsCallable) {
        try {
            jsBridge.executeEvent(jsCallable.call());
        } catch (Exception e) {
            Log.e("WebViewFragment", "executeJSEvent exception", e);
        }
    }

    private void setupRefresh() {
        if (getView() != null){
            this.refreshLayout = (BiDirectionSwipeRefreshLayout) getView().findViewById(R.id.pull_to_refresh_layout);
            if (this.refreshLayout != null) {
                // When refresh is disabled, the layout is turned off so the pull gesture does
                // nothing.
                if (setting.refreshEnabled) {
                    this.refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style,
                            R.color.bc_color_main_style, R.color.bc_color_main_style);
                    refreshLayout.setOnRefreshListener(refreshListener);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (WebViewFragment.this.refreshLayout != null) {
                WebViewFragment.this.refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Parsed from the WebViewFragment_WEB_SETTING JSON argument. The defaults turn JavaScript and
     * wide viewport on, leave zoom and refresh off, and use LOAD_DEFAULT for cacheMode.
     */
    public static class Setting extends Model {
        boolean javaScriptEnabled = true, wideViewPort = true, zoomControls, refreshEnabled;
        int cacheMode = WebSettings.LOAD_DEFAULT;
    }

    /**
     * Ignores every action call. Its name, "control", is the object name page JavaScript uses to
     * reach it.
     */
    public static class DefaultJsInterface implements JsInterface {
        @Override
        @JavascriptInterface
        public void action(String do_action, String params) {
        }

        @Override
        public String getName() {
            return "control";
        }
    }
}

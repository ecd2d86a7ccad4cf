/*
 * Shows a web try-on page and links it to the app. The try-on type is read from the fragment
 * arguments in onCreate. It is then sent to the page as a JS command once the activity is created,
 * and passed to the JS interface. The page calls action on the interface named control: a try-on
 * result stores the returned SKU GUIDs in SkuManager2 under the type, and a back action is
 * forwarded. Each callback reaches the host's Callback on the UI thread, and a progress bar shown
 * at view creation is hidden when a page finishes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.List;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.JsCallFactory;

public class VirtualTryOnFragment extends WebViewFragment {
    private String virtualTryOnType;
    private Callback callback;
    /** Shown while the try-on page loads; the layout keeps it hidden for other web pages. */
    private ContentLoadingProgressBar progressIndicator;

    /**
     * Only onPageFinished is overridden, so every finished page load hides the indicator.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressIndicator != null) {
                progressIndicator.hide();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressIndicator = view.findViewById(R.id.progress_bar);
        if (progressIndicator != null) {
            progressIndicator.show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate runs before onActivityCreated, so the command carries the type already read
        // from the arguments.
        executeJsEvent(this::createJsCallFactory);
    }

    private JsBridge.Command createJsCallFactory() throws Exception {
        return JsCallFactory.setVirtualTryOnType(virtualTryOnType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the type stays null, and that null is what the JS command and the
        // interface receive.
        if (getArguments() != null) {
            virtualTryOnType = getArguments().getString("WebViewFragmentWEB_VIRTUAL_TYPE");
        }
    }

    @Override
    protected WebViewFragment.JsInterface createJsInterface(WebView webView) {
        return new WebInterface(webView, this, virtualTryOnType);
    }

    @Override
    protected void attachWebViewClient(WebView webView) {
        webView.setWebViewClient(webViewClient);
    }

    /**
     * A null callback makes both notify methods do nothing.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Copying the field to a local means a concurrent setCallback cannot null it between the check
     * and the call.
     */
    public void notifyBackToApp() {
        final Callback callback = this.callback;
        if (callback != null) {
            callback.onBackToApp();
        }
    }

    public void notifyVirtualTryOnResult() {
        final Callback callback = this.callback;
        if (callback != null) {
            callback.onVirtualTryOnResult();
        }
    }

    public interface Callback {
        void onBackToApp();

        void onVirtualTryOnResult();
    }

    static class WebInterface extends WebViewFragment.DefaultJsInterface {
        private final WebView webView;
        private final VirtualTryOnFragment fragment;
        protected final Gson gson = new GsonBuilder().create();
        private final String virtualTryOnType;

        WebInterface(WebView webView, VirtualTryOnFragment fragment, String type) {
            this.webView = webView;
            this.fragment = fragment;
            this.virtualTryOnType = type;
        }

        @Override
        public String getName() {
            return "control";
        }

        @Override
        @JavascriptInterface
        public void action(String action, String parameter) {
            // Action names match regardless of case; any other action is ignored.
            if ("virtualTryOnResult".equalsIgnoreCase(action)) {
                // A missing field keeps the empty list from the initializer; a null or empty
                // parameter makes fromJson return null, and the action is then ignored.
                final VirtualTryOnResult result = gson.fromJson(parameter, VirtualTryOnResult.class);
                // Malformed JSON makes fromJson throw rather than return null, so only empty input
                // reaches this check.
                if (result == null) {
                    return;
                }
                // The ids are stored before the callback is posted, so the handler can already
                // read them from SkuManager2.
                SkuManager2.getInstance().putSkuIdsForKey(virtualTryOnType, result.skuItemGUIDs);
                Globals.runOnUiThread(fragment::notifyVirtualTryOnResult);
            } else if ("backToAPP".equalsIgnoreCase(action)) {
                Globals.runOnUiThread(fragment::notifyBackToApp);
            }
        }
    }


    /**
     * Gson target for the page's result, read from the skuItemGUIDs key.
     */
    @JsonKeep
    private static final class VirtualTryOnResult {
        @SerializedName("skuItemGUIDs")
        private final List<String> skuItemGUIDs = Collections.emptyList();
    }
}

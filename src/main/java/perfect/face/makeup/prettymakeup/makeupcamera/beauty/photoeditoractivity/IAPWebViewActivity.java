package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.Model;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PrivacyRedirector;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;
import ui.dialogs.AlertDialog;

/**
 * The web store: a web page whose links of the app's scheme are store events (item info,
 * purchase, restore, ...) handled by {@link IAPWebStoreHelper}, which tells this screen the
 * events of the page ({@link #onWebEvent}).
 */
public class IAPWebViewActivity extends WebViewerExActivity implements IAPWebStoreHelper.EventListener {

    /** The intent extra of the store page's source (where the user came from). */
    public static final String EXTRA_SOURCE = "Source";

    protected final IAPUtils iapUtils = new IAPUtils();
    protected final PrivacyRedirector webStoreRouter = new PrivacyRedirector();
    protected boolean webReady;
    /** The store page this screen loads, and whether a web view has been given it. */
    protected String storeUrl;
    protected boolean storeUrlLoaded;
    /** What loads before the page (e.g. waiting for the network init); cancelled with the screen. */
    protected ListenableFuture<?> loadingTask;
    /** The page that shows nothing. */
    protected static final String BLANK_URL = "about:blank";

    private IAPWebStoreHelper.ItemMetaData itemMetaData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy.
        IAPWebStoreHelper.addListener(this);
        // An empty or blank pageUrl opens the store of the intent's source.
        loadPage(pageUrl);
    }

    @Override
    public void onDestroy() {
        // The pending load is stopped, with an interrupt, so it does not outlive the screen.
        if (loadingTask != null) {
            loadingTask.cancel(true);
        }
        IAPWebStoreHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webStoreRouter.onActivityResult(requestCode);
        // An item preview stops the listening; it starts again when the preview is back.
        IAPWebStoreHelper.addListener(this);
    }

    /** Loads the override page when there is one, else the store of the intent's source. */
    public void loadPage(String overridePage) {
        // about:blank counts as no override page.
        if (!TextUtils.isEmpty(overridePage) && !BLANK_URL.equals(overridePage)) {
            openUrl(overridePage);
            return;
        }
        Intent intent = getIntent();
        String source = intent != null ? intent.getStringExtra(EXTRA_SOURCE) : null;
        storeUrl = IAPWebStoreHelper.buildStoreUrl(source);
        // With no web view yet, storeUrl is still kept but storeUrlLoaded stays false.
        if (!TextUtils.isEmpty(storeUrl) && webView != null) {
            openUrl(storeUrl);
            storeUrlLoaded = true;
        }
    }

    /** The item a preview was opened for. */
    public void setItemMetaData(IAPWebStoreHelper.ItemMetaData meta) {
        itemMetaData = meta;
    }

    public IAPWebStoreHelper.ItemMetaData getItemMetaData() {
        return itemMetaData;
    }

    @Override
    protected boolean shouldOverrideUri(Uri uri) {
        // A store event is always taken from the web view, whatever the superclass decides.
        return isStoreEvent(uri) || super.shouldOverrideUri(uri);
    }

    @Override
    protected boolean handleOverriddenUri(Uri uri) {
        if (isStoreEvent(uri)) {
            // When offline the event is dropped with a dialog. It still returns true so the web
            // view does not try to open the link.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                showNetworkErrorDialog();
                return true;
            }
            // The link's host names the event.
            IAPWebStoreHelper.handleWebEvent(this, uri.getHost(), uri, iapUtils, webStoreRouter);
            return true;
        }
        return super.handleOverriddenUri(uri);
    }

    private boolean isStoreEvent(Uri uri) {
        // The scheme is compared ignoring case. A link with the app scheme but no host is not a
        // store event and goes to the superclass.
        return getString(R.string.appscheme).equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }

    @Override
    public void onWebEvent(String message, String type, Model model) {
        if ("web_ready".equals(type)) {
            webReady = true;
        } else if ("action_back".equals(type)) {
            handleBack();
        } else if ("layout".equals(type)) {
            View topBar = findViewById(R.id.webViewerTopBar);
            if (topBar != null) {
                // Only a message of "true", in any case, shows the bar. Anything else, null
                // included, hides it.
                topBar.setVisibility(Boolean.parseBoolean(message) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Tells the user the store can't be reached. */
    public void showNetworkErrorDialog() {
        new AlertDialog.AlertDialogBuilder(this)
                .setup()
                .setMessage(R.string.network_not_available)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}

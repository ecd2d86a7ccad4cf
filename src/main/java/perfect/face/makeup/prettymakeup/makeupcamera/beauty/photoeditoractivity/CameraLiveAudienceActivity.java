/*
 * Runs a live stream for a viewer and can switch the same screen into a camera mode, which shows a
 * makeup camera preview, a shopping cart and a sliding purchase panel. The live layer calls
 * enterLiveMode to enter camera mode. That call hands the intent to LiveCameraPresenter, and
 * readLiveIntentExtras then decides where the live panel goes. restoreAudienceView reverses those
 * steps. Activity lifecycle events are forwarded to the presenter, which owns the camera. The cart
 * widget is created lazily and shared by the presenter, the checkout request and the purchase
 * dialog. The mode flags, livePanel and audienceFragment are inherited fields that these methods
 * read and write.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShoppingCartHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.BundleRestorer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraPresenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.PurchaseDialog;

import ycl.livecore.pages.live.LiveCameraCallback;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraLiveAudienceActivity extends LiveAudienceActivity implements BundleRestorer, LiveCameraCallback {
    /**
     * Created in onCreate and used without null checks by every lifecycle method after it, so
     * onCreate must run before the camera is touched.
     */
    private LiveCameraPresenter cameraController;
    /**
     * Stays null until the first sponsored-mode entry, so every use outside the checkout click
     * checks for null first.
     */
    private ShoppingCartWidget shoppingCartWidget;
    private View productPurchaseContainer;
    private View checkoutButton;
    private View cameraPanelContainer;
    private TextView cartIndicator;
    private View backButton;
    /**
     * Built on the first setupPurchaseDialog and dropped in restoreAudienceView, so the next
     * camera session builds a new dialog.
     */
    private PurchaseDialog purchaseDialog;
	protected final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);

    /**
     * One-shot listener that startLiveAnimation registers before toggling the panel. When the
     * toggle animation ends, it restores PIP state, resumes playback and unregisters itself so a
     * later toggle does not fire it again.
     */
    private DraggableLivePanel.AnimationCompleteCallback panelAnimationCallback = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (audienceFragment != null) {
                audienceFragment.resetPipState();
                audienceFragment.resumePlaying();
            }
            if (livePanel != null) {
                // No longer need this callback for next use.
                //
                livePanel.setAnimationCompleteCallback(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        final CameraLiveAudienceActivity activity = this;
        View cameraArea = findViewById(R.id.CameraArea);
        // A tap on the camera preview closes the purchase panel if it is open; the return value is
        // ignored here.
        cameraArea.setOnClickListener(view -> activity.onCameraAreaClick(view));

        productPurchaseContainer = findViewById(R.id.product_purchase_container);
        checkoutButton = findViewById(R.id.live_cam_checkout_btn);
        cameraPanelContainer = findViewById(R.id.cameraPanelContainer);

        cartIndicator = (TextView) findViewById(R.id.live_cam_checkout_cart_indicator);

        // The presenter wraps camera_layout and starts at once; the lifecycle overrides below
        // assume it exists.
        cameraController = new LiveCameraPresenter(this, findViewById(R.id.camera_layout));
        cameraController.start();
        backButton = findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        // The back button goes through handleBackPress, so it first closes an open purchase panel,
        // just as the system back key does.
        backButton.setOnClickListener(view -> activity.onBackClick(view));
    }

    private void onCameraAreaClick(View view) {
        ShoppingCartHelper.slideOutView(productPurchaseContainer);
    }

    private void onBackClick(View view) {
        handleBackPress();
    }

    /**
     * Returns early if either cart view is missing from the layout. The first call creates the
     * widget and gives it to the presenter. Later calls only show it again, because
     * restoreAudienceView hides it.
     */
    private void setupShoppingCart() {
        if (checkoutButton == null || cartIndicator == null) return;
        if (shoppingCartWidget == null) {
            final CameraLiveAudienceActivity activity = this;
            shoppingCartWidget = ShoppingCartHelper.createCartWidget(this, checkoutButton, cartIndicator, view -> activity.onCheckoutClick(view));
            cameraController.setShoppingCart(shoppingCartWidget);
        } else {
            shoppingCartWidget.show();
        }
    }

    /**
     * Sends the cart items and the account token in a checkout request. On success it opens the
     * returned targetUrl in the browser helper; a failure is only logged. It is reached only from
     * the widget's button, so shoppingCartWidget is not null here.
     */
    private void onCheckoutClick(View view) {
        CallbackBinder.addCallback(
                requestCheckout(shoppingCartWidget.getItems(),
                        null, AccountManager.getAccountToken(),
                        "",
                        ""),
                new FutureCallback<CheckoutResponse>() {
                    @Override
                    public void onSuccess(CheckoutResponse result) {
                        openCheckoutPage(result);
                    }

                    public void openCheckoutPage(CheckoutResponse result) {
                        browserHelper.openUrl(result.targetUrl);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.debug("CameraLiveAudienceActivity", "", t);
                    }
                });
    }

    @Override
    protected void onStart() {
        Log.debug("CameraLiveAudienceActivity", "onStart");
        super.onStart();
        // The presenter's onResume is called from onStart here, and its onPause, which restarts
        // the preview (or runs the benchmark first), from onResume. Changing this pairing changes
        // when the camera runs.
        cameraController.onResume();
    }

    @Override
    protected void onResume() {
        Log.debug("CameraLiveAudienceActivity", "onResume");
        super.onResume();
        cameraController.onPause();
        // Clears the paused marker that onPause sets and marks the camera view as active.
        Globals.getInstance().setPausedPage((String) null);
        StatusManager.getCurrent().setActiveView("cameraView");
    }

    @Override
    protected void onPause() {
        Log.debug("CameraLiveAudienceActivity", "onPause");
        // The camera is stopped while the screen is not visible; onResume opens it again.
        cameraController.releaseCameraPreview();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.debug("CameraLiveAudienceActivity", "onStop");
        cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.debug("CameraLiveAudienceActivity", "onDestroy");
        cameraController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();

        // Remove the transition animation when finishing this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public void enterLiveMode(Intent intent) {
        // The presenter receives the intent before readLiveIntentExtras refreshes the mode flags,
        // and restoreAudienceView later reads those flags (bradLive) to choose how to bring the
        // panel back.
        overlayView.setVisibility(View.GONE);
        audienceFragment.setCameraMode(true);
        audienceFragment.setViewTagged(false);

        cameraController.onNewIntent(intent);

        readLiveIntentExtras(intent);

        // Chat is hidden while the camera is in use; restoreAudienceView makes it visible again.
        if(getChatFragment() != null && getChatFragment().getView() != null) {
            getChatFragment().getView().setVisibility(View.GONE);
        }
    }

    /**
     * Undoes enterLiveMode: hides the cart and camera, shows chat and clears the badge. When
     * bradLive is set, the panel returns through the toggle animation; otherwise it is simply made
     * visible.
     */
    @Override
    public void restoreAudienceView() {
        if (shoppingCartWidget != null) {
            shoppingCartWidget.hide();
        }

        audienceFragment.setCameraMode(false);

        cameraController.hideCamera();

        if(getChatFragment() != null && getChatFragment().getView() != null) {
            getChatFragment().getView().setVisibility(View.VISIBLE);
        }

        ShoppingCartHelper.updateCartBadge(false, shoppingCartWidget, cartIndicator, checkoutButton);
        if (bradLive) {
            startLiveAnimation();
        } else {
            livePanel.setVisibility(View.VISIBLE);
        }
        cameraPanelContainer.setVisibility(View.VISIBLE);

        if(purchaseDialog != null) {
            // Detaches the widget from the dialog before dropping the reference, so the old dialog
            // no longer points at the cart.
            purchaseDialog.setShoppingCartWidget((ShoppingCartWidget) null);
            purchaseDialog = null;
        }
    }

    /**
     * Three layouts are possible. With sponsoredMode, the cart is set up and the panel animates
     * with the PIP flag. Without it, the panel becomes a floating window when bradLive or
     * sponsoredShown is set, and is hidden otherwise; the camera panel container is hidden in both
     * of these cases.
     */
    private void readLiveIntentExtras(Intent intent) {
        sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        bradLive = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean hasShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean enablePIP = intent.getBooleanExtra("extra_enable_pip", false);
        if (sponsoredMode) {
            // Nothing in this class resets this flag, so after one sponsored entry, later
            // non-sponsored entries float the panel instead of hiding it.
            sponsoredShown = true;
            setupShoppingCart();
            ShoppingCartHelper.animatePanel(livePanel, enablePIP);
        } else {
            if (bradLive || sponsoredShown) {
                audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);

                // Place the floating window at the bottom-right corner, above the back button.
                int rootWidth = livePanel.getWidth();
                int rootHeight = livePanel.getHeight();
                int pipWidth = (int) (livePanel.getWidth() * livePanel.getXScaleRatio());
                int pipHeight = (int) (livePanel.getHeight() * livePanel.getYScaleRatio());
                int marginRight = ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int marginBottom = ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int navigationBarHeight = backButton.getHeight();
                // Example: with a 1080×1920 panel, 0.3 scale ratios, a 36px margin and a 144px
                // back button, pipX = 1080 − 324 − 36 = 720 and pipY = 1920 − 576 − 36 − 144 =
                // 1164. The back button's height is used as the navigation bar height.
                int pipX = rootWidth - pipWidth - marginRight;
                int pipY = rootHeight - pipHeight - marginBottom - navigationBarHeight;
                livePanel.moveTo(pipX, pipY);
            } else {
                livePanel.setVisibility(View.GONE);
            }
            cameraPanelContainer.setVisibility(View.GONE);
        }

        // The badge appears only when the intent says a cart exists and sponsoredMode is set; for
        // example, a cart with sponsoredMode false stays unbadged.
        ShoppingCartHelper.updateCartBadge(hasShoppingCart && sponsoredMode, shoppingCartWidget, cartIndicator, checkoutButton);
    }

    @Override
    public void setupPurchaseDialog(Bundle userInfo) {
        // The dialog is created once per camera session and reused; the panel slides in on every
        // call.
        if (purchaseDialog==null) {
            purchaseDialog = ShoppingCartHelper.showCartDialog(this, R.id.product_purchase_container, shoppingCartWidget, userInfo);
        }

        ShoppingCartHelper.slideInView(this, productPurchaseContainer);
    }

    @Override
    protected boolean handleBackPress() {
        // When the purchase panel was open, closing it consumes the back press. Otherwise the
        // badge is cleared and the parent handles back.
        if (ShoppingCartHelper.slideOutView(productPurchaseContainer)) {
            return true;
        }
        ShoppingCartHelper.updateCartBadge(false, shoppingCartWidget, cartIndicator, checkoutButton);
        return super.handleBackPress();
    }

    /**
     * Does nothing without a panel. It resets the fragment to its default UI mode and prepares PIP
     * state, then registers the one-shot callback before toggling, so playback resumes only after
     * the animation ends.
     */
    private void startLiveAnimation() {
        if (livePanel==null) {
            return;
        }
        if (audienceFragment != null) {
            audienceFragment.setUIMode(audienceFragment.getDefaultUIMode());
            audienceFragment.preparePipState();
        }

        livePanel.setAnimationCompleteCallback(panelAnimationCallback);

        // Toggle panel
        //
        livePanel.toggle();
    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout that holds all the views looked up in onCreate.
        return R.layout.activity_camera_live_audience;
    }
}

/*
 * Gives a post screen the same camera mode that the live audience screen has: a camera preview
 * from LiveCameraPresenter, a lazily created shopping cart and a sliding purchase panel.
 * enterLiveMode switches to the camera, and restorePostView returns to the post. A single-tap
 * detector attached to the live panel can also trigger that return. Lifecycle events are forwarded
 * to the presenter in the same pairing as the audience screen. Mode flags, livePanel and
 * audienceFragment are inherited fields shared by these methods.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.AppContext;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.ResourceUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShoppingCartHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.BundleRestorer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraPresenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.PurchaseDialog;

import ycl.livecore.pages.live.LiveCameraCallback;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraPostActivity extends PostActivity implements BundleRestorer, LiveCameraCallback {
    private LiveCameraPresenter cameraController;
    private ShoppingCartWidget shoppingCartWidget;
    private PurchaseDialog purchaseDialog;
    private View productPurchaseContainer;
    private View checkoutButton;
    private View cameraPanelContainer;
    private TextView cartIndicator;
    private View backButton;
    /**
     * onDown returns true so the detector claims the touch and can report the confirmed single
     * tap. A tap first closes an open purchase panel. If no panel was open and the fragment is in
     * camera view, the tap resets the panel and UI mode and restores the post view; otherwise it
     * shows the controls.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.get(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!ShoppingCartHelper.slideOutView(productPurchaseContainer)) {
                if (audienceFragment.isInCameraView()) {
                    resetPanelState();

                    audienceFragment.setUIMode(audienceFragment.getDefaultUIMode());

                    restorePostView();
                } else {
                    showControls(true);
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Creates the presenter before any other view lookup, so the lifecycle methods that follow
        // can use it without null checks.
        setupCamera();

        final CameraPostActivity activity = this;
        View cameraArea = findViewById(R.id.CameraArea);
        cameraArea.setOnClickListener(view -> activity.onCameraAreaClick(view));

        productPurchaseContainer = findViewById(R.id.product_purchase_container);
        cartIndicator = (TextView) findViewById(R.id.live_cam_checkout_cart_indicator);
        checkoutButton = findViewById(R.id.live_cam_checkout_btn);
        cameraPanelContainer = findViewById(R.id.cameraPanelContainer);

        backButton = findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(view -> activity.onBackClick(view));
    }

    private void onCameraAreaClick(View view) {
        ShoppingCartHelper.slideOutView(productPurchaseContainer);
    }

    private void onBackClick(View view) {
        handleBackPress();
    }

    private void setupCamera() {
        cameraController = new LiveCameraPresenter(this, findViewById(R.id.camera_layout));
        cameraController.start();
    }

    @Override
    protected void attachGestureDetector() {
        super.attachGestureDetector();
        // Keeps the parent's detector setup and adds the single-tap handling above to the live
        // panel.
        livePanel.setGestureDetector(gestureDetector);
    }

    @Override
    protected void onStart() {
        // As in the audience activity, the presenter's onResume and onPause (which restarts the
        // preview) are called from onStart and onResume; onPause releases the preview.
        super.onStart();
        cameraController.onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraController.onPause();
        // Clears the paused marker set by onPause and marks the camera view as active.
        Globals.getInstance().setPausedPage((String) null);
        StatusManager.getCurrent().setActiveView("cameraView");
    }

    @Override
    protected void onPause() {
        // Frees the camera preview while the screen is hidden, and records the page as paused.
        cameraController.releaseCameraPreview();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cameraController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean handleBackPress() {
        // Closing an open purchase panel consumes the back press; otherwise the badge is cleared
        // and the parent handles it.
        if (ShoppingCartHelper.slideOutView(productPurchaseContainer)) {
            return true;
        }
        ShoppingCartHelper.updateCartBadge(false, shoppingCartWidget, cartIndicator, checkoutButton);
        return super.handleBackPress();
    }

    /* LiveFloatingWindow related*/
    @Override
    public void enterLiveMode(Intent intent) {
        // Untags the view and enters camera mode. The presenter gets the intent before the extras
        // update the mode flags that restorePostView reads.
        audienceFragment.setViewTagged(false);

        audienceFragment.setCameraMode(true);

        cameraController.onNewIntent(intent);

        readLiveIntentExtras(intent);

        if (getChatFragment() != null && getChatFragment().getView() != null) {
            getChatFragment().getView().setVisibility(View.GONE);
        }
    }

    /**
     * With sponsoredMode, the cart is set up and the panel animates with the PIP flag. Otherwise
     * only bradLive makes the panel a floating window, and the panel is hidden in any other case.
     * There is no sponsoredShown latch here, unlike the audience screen.
     */
    private void readLiveIntentExtras(Intent intent) {
        sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        bradLive = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean hasShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean enablePIP = intent.getBooleanExtra("extra_enable_pip", false);

        if (sponsoredMode) {
            setupShoppingCart();
            ShoppingCartHelper.animatePanel(livePanel, enablePIP);
        } else {
            if (bradLive) {
                audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);

                // Place the floating window at the bottom-right corner, above the back button.
                int rootWidth = livePanel.getWidth();
                int rootHeight = livePanel.getHeight();
                int pipWidth = (int) (livePanel.getWidth() * livePanel.getXScaleRatio());
                int pipHeight = (int) (livePanel.getHeight() * livePanel.getYScaleRatio());
                int marginRight = ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int marginBottom = ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int navigationBarHeight = backButton.getHeight();
                // Example: a 1080×1920 panel at scale 0.3 with a 36px margin and a 144px back
                // button gives pipX = 720 and pipY = 1164.
                int pipX = rootWidth - pipWidth - marginRight;
                int pipY = rootHeight - pipHeight - marginBottom - navigationBarHeight;
                livePanel.moveTo(pipX, pipY);
            } else {
                livePanel.setVisibility(View.GONE);
            }
            cameraPanelContainer.setVisibility(View.GONE);
        }

        // The badge is shown only when the intent has a cart and sponsoredMode is set.
        ShoppingCartHelper.updateCartBadge(hasShoppingCart && sponsoredMode, shoppingCartWidget, cartIndicator, checkoutButton);
    }

    /**
     * Does nothing if either cart view is missing. The first call creates the widget and shares it
     * with the presenter; later calls show the widget that restorePostView hid.
     */
    private void setupShoppingCart() {
        if (checkoutButton == null || cartIndicator == null) return;
        if (shoppingCartWidget == null) {
            final CameraPostActivity activity = this;
            shoppingCartWidget = ShoppingCartHelper.createCartWidget(this, checkoutButton, cartIndicator, view -> activity.onCheckoutClick(view));
            cameraController.setShoppingCart(shoppingCartWidget);
        } else {
            shoppingCartWidget.show();
        }
    }

    /**
     * Requests checkout for the widget's items with the account token and opens the returned
     * targetUrl on success. Failures are ignored without logging.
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
                    }
                });
    }

    @Override
    public void restorePostView() {
        // Retags the view that enterLiveMode untagged, then hides the cart and camera and shows
        // chat again.
        audienceFragment.setViewTagged(true);
        if (shoppingCartWidget != null) {
            shoppingCartWidget.hide();
        }

        cameraController.hideCamera();

        if (getChatFragment() != null && getChatFragment().getView() != null) {
            getChatFragment().getView().setVisibility(View.VISIBLE);
        }

        ShoppingCartHelper.updateCartBadge(false, shoppingCartWidget, cartIndicator, checkoutButton);
        // A bradLive panel is returned with resetPanelState; any other panel is made visible
        // again.
        if (bradLive) {
            resetPanelState();
        } else {
            livePanel.setVisibility(View.VISIBLE);
        }
        cameraPanelContainer.setVisibility(View.VISIBLE);

        if (purchaseDialog != null) {
            // Detaches the cart from the old dialog and drops it so the next setupPurchaseDialog
            // builds a new one.
            purchaseDialog.setShoppingCartWidget((ShoppingCartWidget) null);
            purchaseDialog = null;
        }
    }

    @Override
    public void setupPurchaseDialog(Bundle userInfo) {
        // The dialog is built once per camera session; the panel slides in on every call.
        if (purchaseDialog==null) {
            purchaseDialog = ShoppingCartHelper.showCartDialog(this, R.id.product_purchase_container, shoppingCartWidget, userInfo);
        }

        ShoppingCartHelper.slideInView(this, productPurchaseContainer);
    }

    @Override
    protected int getLayoutId() {
        // Supplies the layout that holds the views looked up in onCreate.
        return R.layout.activity_camera_post;
    }
}

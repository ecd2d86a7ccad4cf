/*
 * Static helpers for a shopping cart button and its live panel. createCartWidget builds a
 * ShoppingCartWidget around a button and a badge. updateCartBadge refreshes that badge from the
 * widget's cart. showCartDialog puts a PurchaseDialog holding the same widget into a fragment
 * container. The other methods place or hide a DraggableLivePanel and slide views in or out. No
 * state is kept here, so callers must pass the widget from createCartWidget to the badge and
 * dialog methods themselves.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;

import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.PurchaseDialog;

public class ShoppingCartHelper {
    /**
     * Moves the panel to its bottom corner position, or hides it.
     */
    public static void animatePanel(final DraggableLivePanel livePanel, final boolean showPanel) {
        if (showPanel) {
            // The panel's on-screen size is its view size times its scale ratio. For example, a
            // width of 1000 at ratio 0.3 gives 300.
            final float panelWidth = livePanel.getWidth() * livePanel.getXScaleRatio();
            final float panelHeight = livePanel.getHeight() * livePanel.getYScaleRatio();
            final int iconMarginSide = ResourceUtils.getDimensionPixelSize(R.dimen.t15dp);
            final int iconMarginBottom = ResourceUtils.getDimensionPixelSize(R.dimen.t65dp);

            // Keeps the scaled panel a margin in from the view's right and bottom edges. With
            // width 1000, scaled width 300 and a side margin of 40, x = 1000 - 40 - 300 = 660; y
            // is found the same way using the bottom margin.
            livePanel.setPosition(livePanel.getWidth() - iconMarginSide - (int) panelWidth, livePanel.getHeight() - iconMarginBottom - (int) panelHeight);
        } else {
            // Hiding only changes visibility; no position is set on this path.
            livePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Create shopping cart widget
     *
     * @param activity Subclass of activity
     * @param cartView Cart button
     * @param badge    Item count text in cart
     * @param callback Defined callback function
     * @return Shopping Cart Widget widget;
     */
    public static ShoppingCartWidget createCartWidget(Activity activity,
                                                      View cartView,
                                                      TextView badge,
                                                      View.OnClickListener callback) {
        ShoppingCartWidget widget;
        // Each call makes its own ClickThrottle, so throttling is not shared between widgets. The
        // caller's listener reaches the builder only through clickThrottle.wrap with a 600
        // millisecond value.
        ClickThrottle clickThrottle = new ClickThrottle();
        widget = new ShoppingCartWidget.ShoppingCartWidgetBuilder(activity, cartView)
                .setBadgeView(badge)
                .setOnClickListener(clickThrottle.wrap(600L, TimeUnit.MILLISECONDS, callback))
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
        return widget;
    }

    /**
     * Update cart badge count and visibility
     */
    public static void updateCartBadge(boolean showBadge, ShoppingCartWidget widget, TextView badge, View view) {
        // The item count is read from the cart twice. If either lookup throws, the catch hides the
        // badge but keeps any text that was set earlier.
        try {
            // set shopping cart item number
            badge.setText(String.valueOf(widget.getCartManager().getCart().getItemCount()));
            // The badge is visible only when the button is shown and the count is above zero. For
            // example, showBadge true with 0 items hides it.
            badge.setVisibility(showBadge && widget.getCartManager().getCart().getItemCount() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // any exception, just dont show number.
            badge.setVisibility(View.GONE);
        }

        // show or hide cart button
        view.setVisibility(!showBadge ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the cart dialog in the given container; the activity must be a FragmentActivity.
     */
    public static PurchaseDialog showCartDialog(final Activity activity,
                                                final int containerId,
                                                final ShoppingCartWidget cartWidget,
                                                final Bundle args) {
        // The dialog gets the caller's widget, so the badge and the dialog share one
        // ShoppingCartWidget.
        PurchaseDialog cartDialog = new PurchaseDialog();
        cartDialog.setShoppingCartWidget(cartWidget);
        // The cast below throws ClassCastException if the activity is not a FragmentActivity.
        // replace removes whatever fragment the container held, and commitAllowingStateLoss lets
        // the commit run even after the activity has saved its state.
        cartDialog.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(containerId, cartDialog)
                .commitAllowingStateLoss();
        return cartDialog;
    }

    public static void slideInView(final Activity activity, View view) {
        // The animation is loaded from the application context on every call. The view is made
        // visible before the animation starts, so the slide is drawn.
        Animation slideIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_bottom);

        // Nothing changes unless PermissionChecker.of(activity).pass() returns true; otherwise the
        // view keeps its current visibility.
        if (PermissionChecker.of(activity)
                .pass()) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(slideIn);
        }
    }

    public static boolean slideOutView(final View view) {
        // A view that is already invisible or gone returns false and is left as it is. A null view
        // also enters this branch: an animation is built but never started, and true is returned.
        if (view == null || view.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_out_bottom);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only when the animation ends, so the view stays visible
                    // while it slides out.
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (view != null) {
                view.startAnimation(slideOut);
            }
            return true;
        }
        return false;
    }
}

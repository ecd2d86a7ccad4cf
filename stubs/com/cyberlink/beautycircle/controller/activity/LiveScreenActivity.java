// Stand-in for the social (beauty circle) SDK: the common part of its live and post screens (not rebuilt), which the app's camera screens extend through PostActivity and LiveAudienceActivity.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.CheckoutResponse;

import java.io.IOException;
import java.util.List;

import ycl.livecore.pages.live.fragment.AudienceFragment;

/**
 * A screen with a floating live panel. With no live service nothing plays; the panel, the
 * audience view and the flags are there so the subclasses' screens run.
 */
abstract class LiveScreenActivity extends BaseActivity {
    /** Opens pages in the device's browser. */
    protected final class BrowserHelper {
        public void openUrl(String url) {
            if (url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    protected final BrowserHelper browserHelper = new BrowserHelper();
    protected final AudienceFragment audienceFragment = new AudienceFragment();
    protected DraggableLivePanel livePanel;
    protected View overlayView;
    protected boolean sponsoredMode;
    protected boolean sponsoredShown;
    protected boolean liveCameraMode;
    protected boolean bradLive;

    /** Restores the live panel from the saved state; with no live service there is nothing to restore. */
    public void restoreState(Bundle b) {
    }

    /** Returns true when the back press was consumed; the base consumes nothing. */
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return handleBackPress();
    }

    /** The screen's layout; 0 for none. */
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        View content = findViewById(android.R.id.content);
        livePanel = find(content, DraggableLivePanel.class);
        if (livePanel == null) {
            livePanel = new DraggableLivePanel(this, null);
        }
        overlayView = new View(this);
    }

    /** The chat of the live show; there is none. */
    protected Fragment getChatFragment() {
        return null;
    }

    /** Checks the cart out; with no store this fails. */
    protected ListenableFuture<CheckoutResponse> requestCheckout(List<String> items, String cartId, String token,
                                                                  String source, String sourceId) {
        return Futures.immediateFailedFuture(new IOException("checkout: no store is connected"));
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

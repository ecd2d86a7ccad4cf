// Stand-in for the social (beauty circle) SDK BaseWebShopActivity (not rebuilt): a web shop screen; with no store it shows the network error.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cyberlink.beautycircle.BaseActivity;

public class BaseWebShopActivity extends BaseActivity {
    /** The notice of live shows; there are none, so it only hides. */
    public static final class LiveNotifier {
        public void hide() {
        }
    }

    private final LiveNotifier liveNotifier = new LiveNotifier();

    /** Returns true when the back press was consumed; the base consumes nothing. */
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.layout.bc_activity_web_shop);
        initViews();
        initControls();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** Opens what the intent asks for; the base opens nothing. */
    protected void handleIntent(Intent intent) {
    }

    /** Returns true when the deep link was handled; the base handles none. */
    public boolean handleDeepLink(Uri uri) {
        return false;
    }

    public boolean isCameraPanelUri(Uri uri) {
        return false;
    }

    /** Hides the page's loading state. */
    public void dismissLoading(String reason) {
    }

    protected void initViews() {
    }

    protected void initControls() {
    }

    protected LiveNotifier getLiveNotifier() {
        return liveNotifier;
    }

    protected void resumeLiveUpdates() {
    }

    protected void updateLiveViews() {
    }

    /** Loads a store page; there is no store, so the network error shows. */
    protected void loadUrl(String url, String sourceType) {
        Log.d("BaseWebShopActivity", "no store for " + url);
        showNetworkError(true);
    }

    protected void showNetworkError(boolean show) {
    }

    /** Opens a post of the service; there is no service, so nothing opens. */
    protected void openPost(long postId, String source) {
        Log.d("BaseWebShopActivity", "no service screen for post " + postId);
    }
}

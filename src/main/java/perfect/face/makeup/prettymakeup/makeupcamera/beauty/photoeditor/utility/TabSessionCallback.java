/*
 * Tracks a custom tab browser session. Tab-shown and tab-hidden events change a counter that binds
 * this callback on the first show and unbinds it when the count returns to zero, and they also
 * start and end analytics sessions. Page-loading and page-loaded events report browser status
 * through an optional event builder and, when a start time was given, create a page-load timing
 * event. onServiceLost unwinds the counter so that the sessions ended match the ones started, and
 * reportOnce makes a single end-session call during the object's life.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.beautycircle.controller.clflurry.WebPageLoadEvent;
import com.pf.common.browser.CustomTabsHelper;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CLFlurryAgentHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;

public class TabSessionCallback extends CustomTabsHelper.TabCallback {
    private final String logTag = "BaseCallback";
    /**
     * Counts shown events not yet matched by hidden ones; the guards in onTabHidden and
     * onServiceLost keep it from going below zero.
     */
    private int sessionCounter;
    private boolean reported;
    private YMKClickFeatureRoomPromotionButtonEvent.Builder browserListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A value of 0 means no start time was supplied, and the page-load timing events are skipped.
     */
    private long startTimeMillis = 0;

    public TabSessionCallback(YMKClickFeatureRoomPromotionButtonEvent.Builder browserLister, long timeMillis) {
        this.browserListener = browserLister;
        this.startTimeMillis = timeMillis;
    }

    @Override
    public void onTabEvent(int event, Bundle extras) {
        switch (event) {
            case 5: { // tab shown
                Log.verbose(logTag, "TAB_SHOWN");
                // Pre-increment means only the change from 0 to 1 binds the callback; later
                // overlapping shows only add to the count.
                if (++sessionCounter == 1) {
                    bindCallback(this);
                }
                CLFlurryAgentHelper.onStartSession(getContext());
                reportOnce();
                break;
            }

            case 6: // tab hidden
                Log.verbose(logTag, "TAB_HIDDEN");
                onTabHidden();
                break;

            case 1: { // page loading
                // Because the builder's status becomes LOADING after the first send, repeated
                // loading events send LOADING at most once per builder.
                if (browserListener != null && browserListener.getBrowserStatus() != YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING) {
                    browserListener.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserListener.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING).build().send();
                }

                if (startTimeMillis != 0) {
                    new WebPageLoadEvent(WebPageLoadEvent.toTimestamp(System.currentTimeMillis()), startTimeMillis, "loading");
                }
                break;
            }

            case 2: { // page loaded
                if (browserListener != null) {
                    browserListener.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserListener.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED).build().send();
                    // Dropping the builder makes LOADED a one-time report; any later loading or
                    // loaded events send no browser status.
                    browserListener = null;
                }

                if (startTimeMillis != 0) {
                    new WebPageLoadEvent(WebPageLoadEvent.toTimestamp(System.currentTimeMillis()), startTimeMillis, "loaded");
                }
                break;
            }
        }
    }

    private void onTabHidden() {
        // A hidden event with no matching shown event is ignored, so no extra end-session call is
        // scheduled.
        if (sessionCounter <= 0) return;
        if (--sessionCounter == 0) {
            unbindCallback(this);
        }

        // End the session a second later, on the main thread.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The context is looked up when the delayed task runs, not when it is posted.
                CLFlurryAgentHelper.onEndSession(getContext());
            }
        }, 1000);
    }

    private Context getContext() {
        return Globals.getContext();
    }

    @Override
    protected void onServiceLost() {
        if (sessionCounter <= 0) return;

        Log.debug(logTag, "Service lost. Recover the session counter. (counter="+sessionCounter+")");

        // Ends one session for each count above 1; for example, with a counter of 3 the loop ends
        // two sessions and stops at 1, and onTabHidden then takes it to 0, unbinds the callback
        // and posts the final end-session call.
        for (; sessionCounter > 1; sessionCounter--) {
            CLFlurryAgentHelper.onEndSession(getContext());
        }
        onTabHidden();
        reportOnce();
    }

    private void reportOnce() {
        // The flag makes only the first call, from either tab-shown or service-lost, reach the
        // end-session call against the application context.
        if (!reported) {
            reported = true;
            CLFlurryAgentHelper.onEndSession(Globals.getContext().getApplicationContext());
        }
    }
}

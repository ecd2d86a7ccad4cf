/*
 * Web-shop screen that adds a draggable camera panel and routes incoming intents. In onNewIntent,
 * an IntentUnit is picked from the intent's extras and acts at once. It is then kept in
 * pendingIntentUnit until the next onResume, where it acts again and is cleared. handleDeepLink
 * claims URIs with four custom schemes and, by host, starts another activity, goes back, opens a
 * post or live page, or does nothing. Lifecycle calls and back presses are forwarded to a shared
 * Support object, which also serves as the editor host.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.BaseWebShopActivity;
import com.cyberlink.beautycircle.service.notification.OnGoingLiveNotificationService;
import com.cyberlink.beautycircle.view.LauncherCameraView;
import com.perfectcorp.utility.UriParser;
import com.pf.common.AppContextHolder;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ConfigProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.pip.CameraPanelListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.pip.CameraPanelUIControl;

/**
 * Works as a config provider and as the camera panel's listener, so panel visibility changes come
 * back through onCameraPanelVisibilityChanged.
 */
public class BrandWallActivity extends BaseWebShopActivity implements ConfigProvider, CameraPanelUIControl.CameraPanelTransition.TransitionListener, CameraPanelListener {
    private static final String TAG = "BrandWallActivity";

    /**
     * Per-intent strategy with two hooks, one for new-intent time and one for resume time; the
     * activity is held weakly so a pending unit does not keep a finished activity reachable.
     */
    private abstract static class IntentUnit {
        protected final WeakReference<BrandWallActivity> activityRef;

        /**
         * Chooses by precedence: any TabPage extra forces the default unit, and otherwise
         * RedirectUrl wins over a data URI. For example, an intent with both RedirectUrl and data
         * gives a RedirectIntentUnit, while one with neither gives a DefaultIntentUnit.
         */
        static IntentUnit create(BrandWallActivity activity, Intent intent) {
            if (intent.getSerializableExtra("TabPage") == null) {
                if (intent.getStringExtra("RedirectUrl") != null) {
                    return new RedirectIntentUnit(activity);
                } else if (intent.getData() != null) {
                    return new DeeplinkIntentUnit(activity);
                }
            }
            return new DefaultIntentUnit(activity);
        }

        IntentUnit(BrandWallActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Called from {@code onNewIntent}.
         */
        public abstract void actionOnNewIntent();

        /**
         * Called from {@code onResume}.
         */
        public abstract void actionOnResume();
    }

    /**
     * Used when the intent carries nothing to act on; both hooks only log.
     */
    private static class DefaultIntentUnit extends IntentUnit {
        DefaultIntentUnit(BrandWallActivity activity) {
            super(activity);
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug(TAG, " [DefaultIntentUnit] actionOnNewIntent");
        }

        @Override
        public void actionOnResume() {
            Log.debug(TAG, " [DefaultIntentUnit] actionOnResume");
        }
    }

    private static class DeeplinkIntentUnit extends IntentUnit {
        private final Uri uri;

        DeeplinkIntentUnit(BrandWallActivity activity) {
            super(activity);
            // Reads the URI through getIntent(), which is the new intent because onNewIntent calls
            // setIntent before IntentUnit.create.
            uri = activity.getIntent().getData();
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug(TAG, " [DeeplinkIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
            if (activity != null) {
                // The deep link is handled right away when the intent arrives; the resume hook for
                // this unit only logs.
                activity.handleDeepLink(uri);
            }
        }

        @Override
        public void actionOnResume() {
            Log.debug(TAG, " [DeeplinkIntentUnit] actionOnResume");
        }
    }

    private static class RedirectIntentUnit extends IntentUnit {
        private final String redirectUrl;

        RedirectIntentUnit(BrandWallActivity activity) {
            super(activity);
            // Captured at construction from the intent already installed by setIntent, so the
            // later resume hook loads this exact URL.
            redirectUrl = activity.getIntent().getStringExtra("RedirectUrl");
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug(TAG, " [RedirectIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
        }

        @Override
        public void actionOnResume() {
            Log.debug(TAG, " [RedirectIntentUnit] actionOnResume");
            BrandWallActivity activity = activityRef.get();
            // The redirect is loaded only on resume and only if the permission check passes;
            // onResume drops the unit after this one call, so a failed check is not retried.
            if (PermissionChecker.of(activity).pass()) {
                activity.handleRedirect(redirectUrl, null);
            }
        }
    }

    /**
     * Shared helper that owns busy-indicator counting, empty sessions, back-press callbacks and
     * lifecycle cleanup; it is also returned as the editor host.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * Claims the down event and confirmed single taps so that the camera panel, which receives
     * this detector, gets the rest of each gesture.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContextHolder.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    });

    /**
     * When set, dismissLoading closes it instead of lowering the busy-indicator count.
     */
    private Session session;
    private CameraPanelUIControl cameraPanel;
    private LauncherCameraView cameraView;
    private View liveNotificationView;
    /**
     * Set in onNewIntent and consumed exactly once by the following onResume.
     */
    private IntentUnit pendingIntentUnit;

    @Override
    public PhotoEditorHost getEditorHost() {
        return support;
    }

    @Override
    public boolean handleDeepLink(Uri redirectUri) {
        Log.debug(TAG, " handleDeepLink:" + redirectUri);
        String scheme = redirectUri.getScheme();
        if (StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme),
                scheme)
                || StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme),
                scheme)
                || StringUtils.isEqual("ycsbc",
                scheme)
                || StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc),
                scheme)) {
            UriParser.Uri_Info info = UriParser.parse(redirectUri);
            // App-scheme links always go to this package's DeepLinkActivity. Because && binds
            // tighter than ||, the finish-on-back flag is set for the makeupcam or
            // trymakeupcamlooks host, or for the action host when its action is trymakeupcamlooks
            // or trysku.
            if (StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme),
                    scheme)) {
                Intent intent = new Intent().setClass(this, DeepLinkActivity.class).setData(redirectUri);
                if (!TextUtils.isEmpty(info.host) && (info.host.equals(getString(R.string.host_makeupcam))
                        || info.host.equals(getString(R.string.host_trymakeupcamlooks))
                        || info.host.equals(getString(R.string.action)) && !TextUtils.isEmpty(info.action) && (info.action.equals(getString(R.string.a_trymakeupcamlooks))
                        || info.action.equals(getString(R.string.a_trysku))))) {
                    intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
                }
                startActivity(intent);
            } else {
                // For the other schemes, the action, makeupcam, trymakeupcamlooks and layout hosts
                // are consumed with no effect.
                if (info.host.equals(getString(R.string.action))
                        || info.host.equals(getString(R.string.host_makeupcam))
                        || info.host.equals(getString(R.string.host_trymakeupcamlooks))) {
                    // Nothing to do
                } else if (info.host.equals(Globals.getInstance().getString(R.string.bc_host_layout))) {
                    // Nothing to do
                } else if (info.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
                    this.handleBackPress();
                } else if (info.host.equals(Globals.getInstance().getString(R.string.bc_host_post))) {
                    this.openPost(info.id, "");
                } else if (info.host.equals(getString(R.string.host_redirect))) {
                    // The bc scheme and bc_scheme_ybc go to the imported library DeepLinkActivity;
                    // the remaining claimed scheme, "ycsbc", goes to this package's
                    // DeepLinkActivity.
                    startActivity(new Intent().setClass(this,
                            (StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme) || StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc),
                                    scheme)) ? com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class : DeepLinkActivity.class).setData(redirectUri));
                } else if (info.host.equals(getString(R.string.bc_host_live))) {
                    String sourceType = redirectUri.getQueryParameter("SourceType");
                    // A missing or empty SourceType query parameter falls back to "DeepLink", so
                    // the live page always gets a source.
                    sourceType = TextUtils.isEmpty(sourceType) ? "DeepLink" : sourceType;
                    Intents.openLive(this, info.id, sourceType);
                } else if (info.host.equals(getString(R.string.bc_host_profile))) {
                    startActivity(new Intent().setClass(this, com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class).setData(redirectUri));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dismissLoading(String reason) {
        // Copies the field and then nulls it, so a repeated call closes the session only once and
        // later falls through to the busy-indicator branch.
        final Session session = this.session;
        if (session != null) {
            session.close();
            this.session = null;
        } else {
            support.hideBusyIndicatorCounted();
        }
    }

    @Override
    public void onCameraPanelVisibilityChanged(boolean show) {
        // While the panel is shown, touches are measured against its dragged view and the live
        // notifier is hidden. When it is hidden, the full-screen focus area becomes the reference
        // again, a live-notification job (id 1002) is enqueued, and live updates resume.
        if (show) {
            View refView = getCameraPanel().getTransition().getDraggedView();
            cameraView.setTouchReferenceView(refView);
            getLiveNotifier().hide();
        } else {
            View refView = findViewById(R.id.item_focus_area_full_screen_camera);
            cameraView.setTouchReferenceView(refView);
            JobIntentService.enqueueWork(this.getApplicationContext(),
                    OnGoingLiveNotificationService.class,
                    1002,
                    OnGoingLiveNotificationService.createIntent(AppContextHolder.getContext(), 0));
            resumeLiveUpdates();
            updateLiveViews();
        }
        if (liveNotificationView != null) {
            liveNotificationView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle instance) {
        // Support is initialised before the base class's onCreate runs.
        support.onCreate(instance);
        super.onCreate(instance);
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            // Reads both extras and passes them on; a missing RedirectUrl is null and is ignored
            // by handleRedirect.
            String url = intent.getStringExtra("RedirectUrl");
            String sourceType = intent.getStringExtra("SourceType");
            handleRedirect(url, sourceType);
        }
    }

    private void handleRedirect(String url, String sourceType) {
        // Does nothing for a null or empty URL. If the network is down, it shows the network error
        // instead. Otherwise it opens an empty session, casts it to OverlayController and makes it
        // visible before the page load starts.
        if (!TextUtils.isEmpty(url)) {
            if (NetworkStateChecker.isAvailable()) {
                OverlayController oc = (OverlayController) support.openEmptySession();
                oc.setVisible(true);
                loadUrl(url, sourceType);
            } else {
                showNetworkError(true);
            }
        }
    }

    @Override
    protected void onPause() {
        // Support cleanup runs before the base onPause, and the camera panel is paused after it.
        support.onPauseCleanup();
        super.onPause();
        getCameraPanel().pause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a restore, the panel is collapsed at once without animation rather than shown in
        // its saved position.
        getCameraPanel().collapse().setAnimated(false).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingIntentUnit != null) {
            // The unit is cleared right after running, so each new intent triggers its resume
            // action at most once.
            pendingIntentUnit.actionOnResume();
            pendingIntentUnit = null;
        }
    }

    @Override
    protected void onDestroy() {
        support.onDestroyCleanup();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        // The back press is first dispatched to the support's callback set with a 400 ms limit. If
        // that returns false, the base class handles the press; otherwise the support reports it
        // as consumed.
        if (!support.getCallbackSet().dispatch(400L, TimeUnit.MILLISECONDS, (View) null)) {
            return super.handleBackPress();
        } else {
            return support.consumeBackPressInternal();
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // setIntent must come first, because the unit constructors read their URI or URL through
        // getIntent().
        setIntent(newIntent);
        Intents.processIntent(newIntent);
        pendingIntentUnit = IntentUnit.create(this, newIntent);
        pendingIntentUnit.actionOnNewIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.getSupportState();
    }

    @Override
    protected void onStop() {
        support.onStopLog();
        super.onStop();
    }

    @Override
    public boolean isCameraPanelUri(Uri uri) {
        // Only reports whether the panel can handle the URI; routing happens elsewhere.
        return CameraPanelUIControl.canHandle(uri);
    }

    private CameraPanelUIControl createCameraPanel() {
        // Each call builds a new panel, overwrites the field and registers this activity as its
        // listener.
        cameraPanel = new CameraPanelUIControl(this, gestureDetector);
        cameraPanel.setListener(this);
        return cameraPanel;
    }

    @Override
    protected void initViews() {
        super.initViews();
        View productInfoContainer = findViewById(R.id.product_info_container);
        View refView = findViewById(R.id.item_focus_area_full_screen_camera);
        cameraView = (LauncherCameraView) findViewById(R.id.pip_camera_reference_view);
        // Calls getCameraPanel, so the panel is created here if it does not exist yet; the camera
        // view is bound to that panel's transition.
        cameraView.bindViews(refView, getCameraPanel().getTransition(), productInfoContainer);
        liveNotificationView = cameraView.findViewById(R.id.ycs_live_notification);
    }

    @Override
    protected void initControls() {
        super.initControls();
        // Create panel for camera
        createCameraPanel();
    }

    public CameraPanelUIControl getCameraPanel() {
        // Lazily creates the panel on first access so callers never receive null.
        return cameraPanel == null ? createCameraPanel() : cameraPanel;
    }
}

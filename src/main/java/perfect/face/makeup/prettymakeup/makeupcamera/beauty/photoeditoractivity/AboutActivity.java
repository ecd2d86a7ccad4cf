/*
 * Shows the About screen: version rows, legal, terms and privacy links, and a hidden test-settings
 * trigger. onCreate builds the rows through initViews and then arms the tap counter on the
 * test-settings view. Terms and privacy rows open an in-app web viewer through openWebViewer. The
 * legal row shows a dialog fragment through the support fragment manager. The back key is tracked
 * from key down to key up so that goBack runs only on a completed, uncanceled press and only while
 * no fragment sits on the back stack.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VersionUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewBinder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app.AppInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.about.LegalInfoDialog;

public class AboutActivity extends BaseFragmentActivity {

    /**
     * Back button listener
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    /**
     * Latest version listener
     */
    private View.OnClickListener feedbackListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Analytics.openAppStore(AboutActivity.this);
        }
    };

    /**
     * Legal Info listener
     */
    private View.OnClickListener legalInfoListener = new View.OnClickListener() {

        private LegalInfoDialog legalDialog;

        @Override
        public void onClick(View view) {
            // A new dialog is built on the first click, or when the kept one is currently visible;
            // otherwise the existing instance is shown again.
            if (legalDialog == null || legalDialog.isVisible()) {
                legalDialog = new LegalInfoDialog();
                showLegalDialog();
            } else {
                showLegalDialog();
            }
        }

        private void showLegalDialog() {
            // The dialog is shown only when the permission check passes; otherwise the click does
            // nothing.
            if (PermissionChecker.from(AboutActivity.this).pass()) {
                FragmentManager fragmentManager = AboutActivity.this.getSupportFragmentManager();
                // A null or destroyed fragment manager means the activity is going away, so
                // nothing is shown.
                if (fragmentManager == null || fragmentManager.isDestroyed()) {
                    return;
                }
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Any fragment already tagged "LegalDialog" is removed in the same transaction so
                // two copies are never stacked.
                Fragment prev = fragmentManager.findFragmentByTag("LegalDialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                // show() commits the transaction, and committing after state is saved throws, so
                // the dialog is skipped in that state. Adding to the back stack lets the back key
                // pop the dialog; onKeyUp then defers to super while the entry exists.
                if (!fragmentManager.isStateSaved()) {
                    ft.addToBackStack(null);
                    legalDialog.show(ft, "LegalDialog");
                }
            }
        }
    };

    /**
     * Terms of service
     */
    private final View.OnClickListener termsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The terms URL comes from a format string filled with the locale parameter, so the
            // page matches the user's locale; the row label is reused as the viewer title.
            openWebViewer(
                String.format(getResources().getString(R.string.bc_url_terms_of_service), LocaleHelper.getLocaleParam()),
                getString(R.string.bc_user_profile_terms)
            );
        }
    };

    /**
     * Privacy policy
     */
    private final View.OnClickListener privacyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same scheme as the terms row, using the privacy-policy URL and label.
            openWebViewer(
                String.format(getResources().getString(R.string.bc_url_privacy_policy), LocaleHelper.getLocaleParam()),
                getString(R.string.bc_user_profile_privacy)
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        setupTestSettingTrigger();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the paused-page marker that onPause sets, so it only names this page while the
        // page is paused.
        Globals.getInstance().setPausedPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("aboutPage");
        super.onPause();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back-key down and starts tracking it, so onKeyUp can tell a real
        // press from a long or repeated one.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled here only with an empty fragment back stack; with the legal dialog on
        // the stack, super pops it instead of leaving the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // isTracking is true only because onKeyDown called startTracking; a canceled press
            // falls through to super.
            if (event.isTracking() && !event.isCanceled()) {
                goBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean openSettings() {
        // Opens the settings screen and returns true to report the request as handled.
        final Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
        return true;
    }

    /**
     * Init views
     */
    private void initViews() {
        // back button
        findViewById(R.id.aboutBackBtn).setOnClickListener(backListener);

        // current version
        TextView verName = ViewBinder.bindGotoRow(findViewById(R.id.currentVersionBtn), R.string.about_page_current_version, null);
        // The version label shows the version name followed by the version code in parentheses.
        String verString = AppInfo.getVersionName();
        verName.setText(verString + " (" + AppInfo.getVersionCode() + ")");

        // latest version
        if (StoreProvider.CURRENT == StoreProvider.Google) {
            // The latest-version row is considered only for the Google store build.
            showLatestVersion(verString);
        }

        // legal information
        ViewBinder.bindGotoRow(findViewById(R.id.legalInfoBtn), R.string.about_page_legal_information, legalInfoListener);

        // terms of service
        ViewBinder.bindGotoRow(findViewById(R.id.termsOfServiceBtn), R.string.bc_user_profile_terms, termsListener);

        // privacy policy
        ViewBinder.bindGotoRow(findViewById(R.id.privacyPolicyBtn), R.string.bc_user_profile_privacy, privacyListener);
    }

    /**
     * Opens TestSettingActivity after enough rapid touches on a hidden view. The first ACTION_DOWN
     * starts an 850 ms window, and each ACTION_DOWN in it adds one to the count. The count must
     * reach 5 in release or 1 in debug mode; for example, five downs within 850 ms launch the
     * screen.
     */
    private void setupTestSettingTrigger() {
        View testSettingBtn = findViewById(R.id.launcherTestSettingBtn);
        testSettingBtn.setOnTouchListener(new View.OnTouchListener() {

            boolean isCounting = false;
            int tapCount = 0;
            private int tapThreshold;
            {
                tapThreshold = AppContext.isDebugMode() ? 1 : 5;
            }

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                // Every touch event is reported as consumed, including moves and ups, so the view
                // never passes touches on.
                boolean consumedEvent = true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (isCounting == false) {
                            isCounting = true;
                            tapCount = 0;
                            // Resets the counter 850 ms after the first tap, which closes the
                            // counting window; taps after that begin a new window.
                            view.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    isCounting = false;
                                    tapCount = 0;
                                }
                            }, 850);
                        }
                        ++ tapCount;
                        break;
                    default:
                        break;
                }

                // The threshold is checked on every event type, not only on ACTION_DOWN.
                if (tapCount >= tapThreshold) {
                    final Intent intent = new Intent(getApplicationContext(), TestSettingActivity.class);
                    startActivity(intent);
                }

                return consumedEvent;
            }
        });
    }

    /**
     * Show latest version if exist
     */
    private void showLatestVersion(String targetVersion) {
        // The stored latest version must be non-empty and newer than the running version name, as
        // VersionUtils decides, before the row is bound and made visible.
        String latestVersion = QuickLaunchPreferenceHelper.getLatestVersion();
        if (latestVersion != null && !latestVersion.isEmpty() && VersionUtils.isUpdateAvailable(targetVersion, latestVersion))
        {
            ViewBinder.bindGotoRow(findViewById(R.id.latestVersionBtn), R.string.about_page_latest_version, feedbackListener).setText(latestVersion);
            findViewById(R.id.latestVersionBtn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Open the given url in the web viewer
     */
    private void openWebViewer(String url, String title) {
        // Launches WebViewerExActivity with the URL, title and a fixed top-bar style value of 2,
        // passed through string-keyed extras.
        Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", url);
        intent.putExtra("Title", title);
        intent.putExtra("TopBarStyle", 2);
        startActivity(intent);
    }
}

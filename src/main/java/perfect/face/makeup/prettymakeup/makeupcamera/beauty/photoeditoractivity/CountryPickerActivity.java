/*
 * Lets the user pick the app's country from a hosted picker fragment, with a confirmation step
 * before anything changes. On OK, a signed-in account whose region differs is updated on the
 * server first, and otherwise the saved locale is updated locally. Both paths then end in
 * setCountry. setCountry sets the app locale, blocks SKU downloads, saves the country and clears
 * caches in the background, and then allows downloads again, closes the session and runs a
 * callback. The static helpers setCountry, clearAllCaches and applyStoredCountry are public so
 * other screens can switch country the same way.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyberlink.beautycircle.controller.fragment.CountryPickerFragment;
import com.cyberlink.beautycircle.model.Country;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

import java.util.Locale;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequester;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SessionFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CleanHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.RemoteModelLoader;

import ui.dialogs.AlertDialog;

public class CountryPickerActivity extends BaseFragmentActivity {
    /**
     * Used as the tag for trace spans and for error logs.
     */
    private static final String TAG = "CountryPickerActivity";

    /**
     * Passed as setCountry's callback from the picker, so the model reload and navigation back
     * happen only after caches were cleared.
     */
    private final Runnable reloadRunnable = PermissionChecker.wrap(PermissionChecker.of(this), new Runnable() {
        @Override
        public void run() {
            clearCacheAndFinish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);
        setupFragment();
        setupBackButton();
    }

    private void setupFragment() {
        Bundle args = new Bundle();
        // Passes the current code so the fragment can mark the country already in effect.
        args.putString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE", CommonParams.getCountryCode());
        args.putBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY", true);
        args.putBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR", true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final CountryPickerFragment fragment = createCountryFragment();
        fragment.setArguments(args);
        fragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap asks for confirmation first. The fragment's selection is applied only
                // if the user presses OK.
                showConfirmDialog(fragment);
            }
        });

        // replace, not add, so a fragment already in the container, such as one restored by
        // super.onCreate, is swapped out instead of stacked.
        transaction.replace(R.id.country_picker_scroll_content, fragment);
        transaction.commit();
    }

    /**
     * Subclasses can override this to supply their own picker fragment. The arguments and listener
     * are still set up by setupFragment.
     */
    protected CountryPickerFragment createCountryFragment() {
        return new CountryPickerFragment();
    }

    private void showConfirmDialog(final CountryPickerFragment countryPicker) {
        new AlertDialog.AlertDialogBuilder(this)
            .noTitle()
            .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel undoes the tap in the picker, so the saved country stays as it was.
                    countryPicker.resetSelection();
                }
            })
            .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DebugTrace.TraceSpan span = DebugTrace.begin(TAG, "showConfirmDialog::onClick");
                    DebugTrace.TraceSpan span2 = DebugTrace.begin(TAG, "countryPicker.getActivatedCountry");
                    final Country country = countryPicker.getActivatedCountry();
                    span2.close();

                    span2 = DebugTrace.begin(TAG, "AccountManager.getAccountInfo");
                    final UserInfo accountInfo = AccountManager.getAccountInfo();
                    span2.close();
                    // This session must be closed on every path. setCountry closes it when the
                    // cache clearing finishes, and the server-failure and exception branches close
                    // it directly.
                    final Session session = openSession(0L, 0);
                    // With no account, or when the account locale already equals the choice
                    // ignoring case, only the local locale is saved and broadcast. Otherwise the
                    // account's region is sent to the server first.
                    if (accountInfo == null || country.getCode().equalsIgnoreCase(AccountManager.getLocale())) {
                        span2 = DebugTrace.begin(TAG, "AccountManager.setLocale");
                        AccountManager.setLocale(country.getCode());
                        span2.close();
                        span2 = DebugTrace.begin(TAG, "AccountManager.dispatchAccountInfo");
                        AccountManager.dispatchAccountInfo();
                        span2.close();
                        setCountry(country, session, reloadRunnable);
                    } else {
                        span2 = DebugTrace.begin(TAG, "country.getCode");
                        // The account object is changed before the upload, and this changed object
                        // is what setAccountInfo sends.
                        accountInfo.region = country.getCode();
                        span2.close();

                        try {
                            span2 = DebugTrace.begin(TAG, "AccountManager.getAccountToken");
                            String token = AccountManager.getAccountToken();
                            span2.close();

                            span2 = DebugTrace.begin(TAG, "AccountManager.setAccountInfo");
                            // setCountry runs only from onSuccess, so a rejected update never
                            // changes the app's country.
                            AccountManager.setAccountInfo(token,
                                accountInfo,
                                new AccountManager.AccountInfoCallback(){
                                    @Override
                                    public void onSuccess() {
                                        CountryPickerActivity.setCountry(country, session, reloadRunnable);
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        // On failure the country stays unchanged. The session is
                                        // closed, the selection reset, and the user is told about
                                        // connectivity.
                                        session.close();
                                        countryPicker.resetSelection();
                                        showNoInternetDialog();
                                    }
                            }, false).execute();
                            span2.close();
                        } catch (Throwable e) {
                            // Any error while getting the token or starting the request is only
                            // logged. The session is closed and the selection reset, but no dialog
                            // is shown.
                            Log.e(TAG, "", e);
                            session.close();
                            countryPicker.resetSelection();
                        }
                    }
                    span.close();
                }
            })
            .setMessage((CharSequence)String.format(Globals.getInstance().getResources().getString(R.string.confirm_select_country_description),
                PointHelper.isPointSystemEnabled() ? Globals.getInstance().getResources().getString(R.string.confirm_select_country_point_system) : ""))
            .show();
    }

    protected void clearCacheAndFinish() {
        // Runs after a successful country switch, reloading the model for the new settings and
        // then leaving the screen.
        RemoteModelLoader.loadModel();
        navigateBack();
    }

    public static void applyStoredCountry(final Activity activity, final SessionFactory sessionFactory) {
        String countryCode = AccountManager.getLocale();
        // Nothing happens when the account has no locale, or when it already equals the current
        // code ignoring case.
        if (!TextUtils.isEmpty(countryCode) && !CommonParams.getCountryCode().equalsIgnoreCase(countryCode)) {
            // The result is used as language and country parts, in that order. A null result means
            // the stored code couldn't be split, and nothing is applied.
            String[] codes = CommonParams.splitCountryCode(countryCode);
            if (codes == null) {
                // incorrect country code
                return;
            }
            final Locale locale = new Locale(codes[0], codes[1]);
            // The switch is posted rather than run inline. The callback reloads SKU data for the
            // given activity once caches are cleared.
            Globals.post(new Runnable() {
                @Override
                public void run() {
                    setCountry(new Country(locale, LocaleHelper.getCurrentLocale()),
                            sessionFactory.openSession(0L, 0),
                            new Runnable() {
                                @Override
                                public void run() {
                                    SkuRequester.loadSkuData(activity);
                                }
                            });
                }
            });
        }
    }

    /**
     * Order matters here. SKU downloads are blocked before the country is saved and the caches
     * wiped, and allowed again only when the clearing finishes, so no download runs in between.
     * callback may be null, and then only the caches are cleared and the banner flag set.
     */
    public static void setCountry(final Country country, final Session session, final Runnable callback) {
        DebugTrace.TraceSpan setCountryTrace = DebugTrace.begin(TAG, "setCountry");
        DebugTrace.TraceSpan trace = DebugTrace.begin(TAG, "AccountManager.setAppLocale");
        AccountManager.setAppLocale(country.getCode());
        trace.close();

        trace = DebugTrace.begin(TAG, "SettingHelper.setCountry");
        SkuManager2.getInstance().blockSkuDownload();
        CommonParams.setCountry(country);
        trace.close();

        // onFinish allows downloads again and closes the session, while onSuccess alone sets the
        // banner reset flag and runs the callback. A failed clearing is only logged.
        CallbackBinder.addCallback(clearAllCaches(),  new CallbackAdapter<Void>() {
            @Override
            public void onFinish() {
                SkuManager2.getInstance().allowSkuDownload();
                session.close();
            }

            @Override
            public void onSuccess(Void result) {
                DebugTrace.TraceSpan trace = DebugTrace.begin(TAG, "setCountry::onSuccess");
                LauncherBannerRequest.needsReset = true;
                if (callback != null) {
                    callback.run();
                }
                trace.close();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "", t);
            }
        }, CallingThread.MAIN);

        setCountryTrace.close();
    }

    /**
     * Cleans the downloaded SKUs and all caches on a background thread.
     * @return the task doing the cleaning
     */
    public static ListenableFuture<Void> clearAllCaches() {
        // The task is not started by create. The future completes with null when the cleaning
        // returns, or fails with whatever it throws.
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DebugTrace.TraceSpan trace = DebugTrace.begin(TAG, "CleanHelper.cleanSkuAndAllCaches");
                CleanHelper.cleanSkuAndAllCaches();
                trace.close();
                return null;
            }
        });
        // Runs on the shared AsyncTask thread pool, so the cleaning is off the calling thread. The
        // same task is returned for callers to wait on or attach callbacks to.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    private void showNoInternetDialog() {
        new AlertDialog.AlertDialogBuilder(this)
            .setTitle(R.string.confirm_select_country_no_internet_dialog_title)
            .setMessage(R.string.confirm_select_country_no_internet_dialog_message)
            .setPositiveButton(R.string.dialog_Ok, null)
            .show();
    }

    private void setupBackButton() {
        View backButton = findViewById(R.id.countryPickerBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paused-page marker is cleared while this screen is in front and set again in
        // onPause.
        Globals.getInstance().setPausedPage((String) null);
    }

    @Override
    protected void onPause() {
        // The marker is set before super.onPause so it is already in place during the rest of
        // pausing.
        Globals.getInstance().setPausedPage("countryPicker");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is taken and tracked, so onKeyUp can tell a full
        // press from a cancelled one. Repeats go to the parent class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked, uncancelled back press navigates back only when the fragment back stack is
        // empty. Otherwise the parent class handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (event.isTracking() && !event.isCanceled()) {
                navigateBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean canFinishRootTask() {
        // When leaving this screen would end the root task, the settings screen is started first
        // so the user lands there, and true is returned.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }
}

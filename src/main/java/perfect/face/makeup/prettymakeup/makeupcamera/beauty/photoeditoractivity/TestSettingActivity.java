/*
 * Developer test-settings screen. It builds several lists of setting rows from TestConfigHelper
 * and other app state, lets the user edit them through choice dialogs, text inputs and switches,
 * and persists the edits on Apply. Most edits only change a row's displayed value and enable
 * applyButton through markChangedAndAlert; the camera mirror, orientation, camera config, camera
 * library, DB integrity and download-category pickers also write to the helper at once. Apply
 * clears country caches if a country changed, then clears banner caches. After that,
 * saveTestSettings copies every row back into the helper on an io thread, saves, clears
 * preferences and caches, rebuilds the file-backed rows and offers a relaunch. Deleting the config
 * file goes through the same rebuild-and-relaunch path.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.NetworkRecordHistory;
import com.cyberlink.youcammakeup.jniproxy.CommonJNI;
import com.facebook.device.yearclass.YearClass;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.PreferenceFiles;
import com.pf.common.checks.StringNormalizer;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.CrashMaker;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.io.IO;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkRecord;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.pfcamera.PfCameraFactory;

import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat.WorkManagerTestHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BaseConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.DownloadItemUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.MoreMakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuTestUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CleanHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapPurchaseHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app.AppInfo;

import ui.PreferenceView;
import ui.dialogs.AlertDialog;

public class TestSettingActivity extends BaseFragmentActivity {
    /**
     * Tag for lifecycle and UI-build debug logs; LOG_TAG below is used for errors and feature
     * logs.
     */
    private static final String TAG = "TEST_SETTING";
    private static final String LOG_TAG = "TestSettingActivity";
    /**
     * These row fields are reassigned each time buildFileSettingViews rebuilds the file section.
     * saveTestSettings reads whatever views they point to at that moment, so they must be assigned
     * before Apply can run.
     */
    private PreferenceView cameraMirrorView;
    private PreferenceView cameraConfigView;
    private PreferenceView faceOrientationView;
    private PreferenceView testServerView;
    private PreferenceView bcServerView;
    private PreferenceView countryView;
    private PreferenceView forceIpCountryView;
    private PreferenceView bannerAdUnitView;
    private PreferenceView checkingIntervalView;
    private PreferenceView idleTimeView;
    private PreferenceView advertisingIdView;
    private PreferenceView skuBypassDateView;
    private PreferenceView forceAdSourceView;
    private PreferenceView admobMediationView;
    private PreferenceView bannerMediationView;
    private PreferenceView upgradeFailedView;
    private PreferenceView dbIntegrityView;
    private PreferenceView debugLiveFpsView;
    private PreferenceView consultationFastPassView;
    private PreferenceView countlyEventView;
    private PreferenceView memoryToastView;
    private PreferenceView retrieveSkinRecordView;
    private PreferenceView skinCareScoreDialogView;
    private PreferenceView openingTutorialView;
    private PreferenceView skuDownloadToastView;
    private PreferenceView skuDebugInfoToastView;
    private PreferenceView gcButtonView;
    private PreferenceView videoConsultFreeView;
    private PreferenceView frameDumperView;
    private PreferenceView frameDumperDecodeView;
    private PreferenceView qviFpsView;
    private PreferenceView webContentDebugView;
    private PreferenceView saveMakeupOriginalView;
    private PreferenceView acneSaveOriginalView;
    private PreferenceView videoConsultRequestHdView;
    private PreferenceView videoConsultProvideHdView;
    private PreferenceView videoConsultForceCbrView;
    private PreferenceView downloadMoreMakeupView;
    private PreferenceView filterLayoutView;
    private PreferenceView gpuBenchmarkView;
    private PreferenceView printNetworkRequestView;
    private PreferenceView liveEyeContactView;
    /**
     * Package-private because PreviewSizeClickListener enables it directly. Its enabled state
     * doubles as the "unsaved changes" flag checked in performBackPressed.
     */
    View applyButton;
    private View deleteFileButton;
    /**
     * Set by the country and forced-IP-country input dialogs. When either is true, Apply first
     * waits for CountryPickerActivity.clearAllCaches before clearing banner caches.
     */
    private boolean countryChanged;
    private boolean ipCountryChanged;
    /**
     * Names each feedback export folder by local time down to the second, so two exports within
     * the same second land in the same folder.
     */
    private static final SimpleDateFormat exportDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private PreferenceView cameraLibraryView;
    /**
     * Shared by every toggle row built in buildFileSettingViews. A toggle only marks its row as
     * changed; the checked state is read later by saveTestSettings.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
            markChangedAndAlert(PreferenceView.fromSwitch(compoundButton));
        }
    };
    /**
     * Unlike switchListener, this also clears IAP credentials when a switch is turned off; see
     * onSwitchToggled.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = this::onSwitchToggled;

    private final OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Apply runs in a fixed order: optional country-cache clear, then banner-cache clear, then the
     * save in applyChanges, then applyButton is disabled.
     */
    private final OnClickListener applyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The save starts only after the cache-clearing future has finished, so cached banners
            // from the old settings are gone before new settings are written.
            buildFuture().addCallback(new CallbackAdapter<Object>() {
                @Override
                public void onDone() {
                    onApplyDone();
                }
            });
        }

        private FluentFuture2<?> buildFuture() {
            // An already-completed future is used when neither country changed, so the transform
            // step runs at once. CallingThread.ANY lets the transform run on whichever thread
            // completes the source future.
            return FluentFuture2.from(
                    (countryChanged || ipCountryChanged) ? CountryPickerActivity.clearAllCaches() : Futures.<Void>immediateFuture(null)
            ).transform((Function<Object, Object>) o -> clearCachesOnResult(o), CallingThread.ANY);
        }

        // applyChanges only subscribes to the save, so the button is disabled before the
        // background save has actually finished.
        private void onApplyDone() {
            applyChanges();

            // Disable "Apply" button after apply is done.
            applyButton.setEnabled(false);
        }

        // The incoming result is ignored; null is returned just to satisfy the transform
        // signature.
        private Object clearCachesOnResult(final Object o) {
            clearLauncherBannerCaches();
            BannerUtils.clearBanners();
            return null;
        }
    };

    private final OnClickListener deleteFileClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteFileConfirm();
        }
    };

    /**
     * Clears the media cache and the app's user data at once, without confirmation and without
     * touching the Apply state.
     */
    private final OnClickListener clearDataListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaUtils.clearMediaCache();
            CleanHelper.clearAppUserData();
        }
    };

    private final OnClickListener dumpLauncherBannerListener = this::dumpLauncherBanner;

    /**
     * Exports feedback attachments by copying each existing attachment file into a new timestamped
     * folder under TestConfigHelper.CONFIG_FOLDER. Any Throwable along the way ends the export
     * with the same error toast.
     */
    private final OnClickListener exportFeedbackListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                NetworkFeedback.FeedbackConfig feedbackConfig = Globals.getFeedbackConfig();
                NetworkFeedback.FeedbackData feedbackObject = PreviewFeedbackActivity.buildFeedback(
                        new PreviewFeedbackActivity.Options.Builder().setIncludeAttachments(true).build(), feedbackConfig);
                // No folder is created when there is no feedback or it has no attachments.
                if (feedbackObject == null || CollectionUtils.isEmpty((Collection<?>) feedbackObject.attachments)) {
                    ToastUtils.showMessage("Export error!");
                    return;
                }
                File exportedFolder = new File(TestConfigHelper.CONFIG_FOLDER, exportDateFormat.format(new Date()));
                if (!exportedFolder.exists()) {
                    // The result of mkdirs is not checked here; a copy into a missing folder
                    // throws and is reported by the outer catch.
                    exportedFolder.mkdirs();
                }
                for (NetworkFile.LocalFile feedbackFile : feedbackObject.attachments) {
                    // Null entries, entries with an empty path and files that no longer exist are
                    // skipped without a message.
                    if (feedbackFile != null && !TextUtils.isEmpty(feedbackFile.path)) {
                        File srcFile = new File(feedbackFile.path);
                        if (srcFile.exists()) {
                            // A failed copy stops the loop, so later attachments are not exported.
                            StreamUtils.copyFile(srcFile, new File(exportedFolder, srcFile.getName()));
                        }
                    }
                }
                ToastUtils.showMessage("Export successful, " + exportedFolder);
            } catch (final Throwable ignore) {
                ToastUtils.showMessage("Export error!");
            }
        }
    };

    /**
     * Delegates to the database helper and shows a toast as soon as that call returns.
     */
    private final OnClickListener exportDatabaseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DatabaseOpenHelper.UnionHelper.INSTANCE.exportToExternalStorage();
            ToastUtils.show("Database exported!");
        }
    };

    /**
     * Deliberately crashes the app through CrashMaker, here on the Java side and in the next
     * listener on the native side.
     */
    private final OnClickListener javaCrashListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashMaker.JAVA.trigger();
        }
    };

    private final OnClickListener cCrashListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashMaker.C.trigger();
        }
    };

    /**
     * Runs the full clean on an io thread while a session is open. The session is closed and a
     * restart prompt shown on the main thread once the clean completes. Row 701 wraps this
     * listener with a permission check.
     */
    private final OnClickListener clearInternalDataListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Session session = openEmptySession();
            addDisposable(CleanHelper.cleanAllAsync()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            session.close();
                            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                                    .setMessage(R.string.test_setting_restart_app)
                                    .setPositiveButton(R.string.dialog_Ok, null)
                                    .show();
                        }
                    }, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }
    };

    /**
     * These two static handlers act immediately and only show a completion toast.
     */
    private final OnClickListener deleteIabConfigListener = TestSettingActivity::onDeleteIabConfigClick;

    private final OnClickListener consumeProListener = TestSettingActivity::onConsumeProPurchaseClick;

    private final OnClickListener paymentUnsuccessfulListener = this::onPaymentUnsuccessfulClick;

    private final OnClickListener paymentSuccessfulListener = this::onPaymentSuccessfulClick;

    /**
     * Row i means i*90 degrees; index 4, "Auto", is stored as -1 (see OrientationClickListener and
     * row 737).
     */
    private final List<String> orientationOptions = ImmutableList.<String>of("0", "90", "180", "270", "Auto");

    /**
     * Index = (front ? 0 : 4) + orientation/90, so "Rear, 180°" is 4+2 = 6. The last entry, index
     * 8, means no forced config. cameraConfigIndex and CameraConfigClickListener both rely on this
     * layout.
     */
    private final List<String> cameraConfigOptions = ImmutableList.<String>of("Front, 0°", "Front, 90°", "Front, 180°", "Front, 270°", "Rear, 0°", "Rear, 90°", "Rear, 180°", "Rear, 270°", "Use CameraInfo");

    /**
     * The stored camera-mirror value is used directly as an index into this list, so it must stay
     * in 0..3.
     */
    private final List<String> mirrorOptions = ImmutableList.<String>of("Use Brand Setting", "No flip", "Flip portrait", "Flip landscape");

    private final OnClickListener countryListener = this::onCountryClick;

    private final OnClickListener forceIpCountryListener = this::onForceIpCountryClick;

    /**
     * Edits the banner ad unit item ID as free text. On OK the launcher banner caches are cleared
     * immediately, before Apply; the value itself is stored only when saveTestSettings runs.
     */
    private final OnClickListener bannerAdUnitListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).withEditText().singleLineInput()
                    .setMessage("Input Test Banner AD Unit Item ID:")
                    .setInputText(TestConfigHelper.getInstance().getBannerAdUnitItemId()).setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String value) {
                            applyButton.setEnabled(true);
                            clearLauncherBannerCaches();
                            bannerAdUnitView.setValue(value);
                            // The type check covers a click that does not come from a
                            // PreferenceView.
                            if (view instanceof PreferenceView) {
                                ((PreferenceView) view).setAlert(true);
                            }
                        }
                    })
                    .show();
        }
    };

    /**
     * The interval is kept as raw text; it is not validated here and is handed to the helper as a
     * string on save.
     */
    private final OnClickListener checkingIntervalListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).withEditText().singleLineInput()
                    .setMessage(R.string.test_setting_set_device_status_checking_interval)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String value) {
                            applyButton.setEnabled(true);
                            checkingIntervalView.setValue(value);
                            ((PreferenceView) view).setAlert(true);
                        }
                    })
                    .show();
        }
    };

    /**
     * Same flow as the checking interval, for the idle time before the device-status dialog.
     */
    private final OnClickListener idleTimeListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this).withEditText().singleLineInput()
                    .setMessage(R.string.test_setting_set_device_status_changing_dialog_idle_time)
                    .setInputText(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime()).setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String value) {
                            applyButton.setEnabled(true);
                            idleTimeView.setValue(value);
                            ((PreferenceView) view).setAlert(true);
                        }
                    })
                    .show();
        }
    };

    private final OnClickListener deviceInfoListener = this::onDeviceInfoClick;

    /**
     * Options are rebuilt on every click. currentIndex is -1 when the row's value is not one of
     * these labels; the pick is saved only on Apply.
     */
    private final OnClickListener forceAdSourceListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> options = new ArrayList<String>();
            options.add("Auto");
            options.add("Native Ad");
            options.add("Banner Ad");
            options.add("None");
            final int currentIndex = options.indexOf(TestSettingActivity.this.forceAdSourceView.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(options, currentIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The chosen label string is what saveTestSettings later passes to
                            // setForceADType.
                            TestSettingActivity.this.setForceAdSourceValue(options.get(which));
                            TestSettingActivity.this.markChangedAndAlert(view);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_ad_source)
                    .show();
        }
    };

    /**
     * Same pattern as forceAdSourceListener, with the AdMob mediation source options.
     */
    private final OnClickListener admobMediationListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> options = new ArrayList<String>();
            options.add("Auto");
            options.add("Google");
            options.add("InMobi");
            options.add("Adx");
            final int currentIndex = options.indexOf(TestSettingActivity.this.admobMediationView.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(options, currentIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            TestSettingActivity.this.setAdmobMediationValue(options.get(which));
                            TestSettingActivity.this.markChangedAndAlert(view);
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_force_admob_mediation_source)
                    .show();
        }
    };

    /**
     * Same pattern again for the banner mediation source, with the pick handled in a separate
     * method.
     */
    private final OnClickListener bannerMediationListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final List<String> options = new ArrayList<String>();
            options.add("Auto");
            options.add("Google");
            options.add("Adx");
            final int currentIndex = options.indexOf(TestSettingActivity.this.bannerMediationView.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(options, currentIndex, (dialog, which) -> onBannerMediationPicked(options, view, dialog, which))
                    .setTitle(R.string.test_setting_force_banner_mediation_source)
                    .show();
        }

        // Copies the chosen label into the row, marks it changed and closes the dialog.
        private void onBannerMediationPicked(final List<String> options, final View view, final DialogInterface dialog, final int which) {
            TestSettingActivity.this.setBannerMediationValue(options.get(which));
            TestSettingActivity.this.markChangedAndAlert(view);
            dialog.dismiss();
        }
    };

    /**
     * Clears the launcher banner caches at once, without going through Apply.
     */
    private final OnClickListener clearBannerCacheListener = TestSettingActivity::onClearLauncherBannerClick;

    private final OnClickListener dumpPreferencesListener = new OnClickListener() {
        // Created once per listener instance and reused by each dump.
        private final File prefsDir = new File(IO.ensureTrailingSeparator(BaseConfigHelper.CONFIG_FOLDER) + "shared_prefs");

        @Override
        public void onClick(final View v) {
            // When listAll returns null nothing happens. Otherwise the previous dump folder is
            // deleted first, so the folder holds only the current files. Each copy failure is
            // logged and the loop carries on with the next file.
            File[] list = PreferenceFiles.listAll();

            if (list != null) {
                StreamUtils.deleteRecursively(prefsDir);
                prefsDir.mkdirs();
                for (File src : list) {
                    File dst = new File(prefsDir, src.getName());
                    try {
                        Files.copy(src, dst);
                    } catch (Throwable th) {
                        Log.e(LOG_TAG, "onDumpPreferencesButtonClick", th);
                    }
                }
            }
        }
    };

    /**
     * Opens the SKU test dialog; nothing here touches the Apply state.
     */
    private final OnClickListener skuTestingListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SkuTestUnit.SkuTestDialog dialog = new SkuTestUnit.SkuTestDialog(TestSettingActivity.this);
            dialog.show();
        }
    };

    private final OnClickListener pfWorkManagerListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            WorkManagerTestHelper.showTestDialog(TestSettingActivity.this);
        }
    };

    /**
     * One listener instance serves every click; it reloads the camera sizes each time.
     */
    private final OnClickListener previewSizeListener = new PreviewSizeClickListener(this);

    private final OnClickListener photoOutputSizeListener = this::onPhotoOutputSizeClick;

    private final OnClickListener advertisementListener = this::onAdvertisementClick;

    private final OnClickListener contentVersionListener = this::onContentVersionClick;

    private final OnClickListener allCameraInfoListener = this::onShowAllCameraInfoClick;

    private final OnClickListener downloadMoreListener = this::onDownloadMoreMakeupClick;

    /**
     * Used to build dbIntegrityOptions; fromDisplayName turns a label back into the enum on save.
     */
    private static String toDisplayName(TestConfigHelper.DBIntegrity integrity) {
        return integrity.displayName;
    }

    /**
     * Labels follow the enum's declaration order, so dialog positions match DBIntegrity.values().
     */
    private final List<String> dbIntegrityOptions = FluentIterable.from(TestConfigHelper.DBIntegrity.values()).transform(integrity -> toDisplayName(integrity)).toList();

    private final OnClickListener dbIntegrityListener = this::onDbIntegrityClick;

    private final List<String> cameraLibraryOptions = ImmutableList.<String>of("Camera1", "Camera2");

    /**
     * The handler runs only through the permission wrapper built for this activity; row 696 wraps
     * it once more with getCallbacks().wrap.
     */
    private final OnClickListener shadeGroupListener = PermissionChecker.wrap(PromisedTaskUtils.forActivity(this), (View.OnClickListener) this::onShadeGroupFinderClick);

    /**
     * Every row and button is built here, before onResume reads advertisingIdView and
     * deleteFileButton. Listener fields declared further down are already set, because all field
     * initializers run when the activity is constructed.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        buildSettingViews();
        bindMainButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the paused-page marker that onPause sets.
        Globals.getInstance().setPausedPage((String) null);
        Log.d(TAG, "onResume");

        // Reloads the config on each resume, so a config file created or removed elsewhere is
        // reflected in the delete button.
        refreshApplyState();

        // Picks up a BC server change made in BcLib's selection UI.
        refreshBcServerView();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("testSettingPage");
        super.onPause();
    }


    @Override
    public void performBackPressed() {
        if (applyButton.isEnabled()) {
            ToastUtils.show("Did not write file, change discard !!!");
        }

        finish();
        super.performBackPressed();
    }

    /**
     * When the switch is turned off, the IAP credentials and stored purchase info are cleared in
     * addition to marking the row.
     */
    private void onSwitchToggled(final CompoundButton compoundButton, final boolean b) {
        markChangedAndAlert(PreferenceView.fromSwitch(compoundButton));

        if (!b) {
            IAPInfo.getInstance().setCredentials(null, null);
            IapPurchaseHelper.setPurchaseInfo(null);
        }
    }

    /**
     * Builds the fixed sections (info, clean, hot, IAP) once, then the file-backed section. The
     * advertising ID row starts empty and is filled by refreshApplyState in onResume.
     */
    private void buildSettingViews() {
        Log.d(TAG, "updateUiStatus");
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.reload();

        // These buttons come from the layout; some of the same listeners are also attached to list
        // rows below.
        this.findViewById(R.id.clearDataBtn).setOnClickListener(clearDataListener);
        this.findViewById(R.id.exportDatabaseBtn).setOnClickListener(exportDatabaseListener);
        this.findViewById(R.id.deviceInfoBtn).setOnClickListener(deviceInfoListener);
        this.findViewById(R.id.networkHistoryBtn).setOnClickListener(networkHistoryListener);

        {
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.info_list);
            // Shows the version name followed by the version code in parentheses.
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_build_version).setValue(AppInfo.getVersionName() + " (" + AppInfo.getVersionCode() + ")").build());
            // Only the server URL row is marked; tapping it asks to switch between test and
            // production servers and restarts the app.
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_server_url).setOnClickListener(serverSwitchListener).setMarked(true).setValue(YMKNetworkAPI.getServerUrl()).build());
            // Kept in a field so refreshBcServerView can update it after a server change.
            layout.addView(bcServerView = new SettingItemView(this).setTitle(R.string.test_setting_bc_server).setOnClickListener(bcServerListener).setValue(BcLib.getServerName()).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_bc_expert).setOnClickListener(bcExpertListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_preference_reader).setOnClickListener(preferenceReaderListener).build());
            layout.addView(advertisingIdView = new SettingItemView(this).setTitle(R.string.test_setting_advertising_id).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_title_skincare_intro).setValue(PreferenceHelper.getSkinCareIntro().getGroupName()).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_title_photo_output_size).setOnClickListener(photoOutputSizeListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_advertisement_info).setOnClickListener(advertisementListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_content_version_info).setOnClickListener(contentVersionListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_show_all_camera_info).setOnClickListener(allCameraInfoListener).build());
            // Shows the native pointer size in bits as reported by the JNI runtime helper.
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_native_pointer_size).setValue(Integer.toString(CommonJNI.RuntimeHelper_GetNativePointerSizeInBits())).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_shade_group_finder).setOnClickListener(getCallbacks().wrap(shadeGroupListener)).build());
        }
        {
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.clean_list);
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_clear_data).setOnClickListener(clearDataListener).build());
            // The clear-internal-data click runs only through the activity's permission checker.
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_clear_internal_data).setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(this), clearInternalDataListener)).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_clear_launcher_banner_cache).setOnClickListener(clearBannerCacheListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_export_db).setOnClickListener(exportDatabaseListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_dump_preferences).setOnClickListener(dumpPreferencesListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_export_feedback).setOnClickListener(exportFeedbackListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_dump_launcher_banner).setOnClickListener(dumpLauncherBannerListener).build());
        }
        {
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.hot_list);
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_make_java_crash).setOnClickListener(javaCrashListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_make_c_crash).setOnClickListener(cCrashListener).build());
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_sku_testing).setOnClickListener(skuTestingListener).build());
            // Building this listener is cheap. hasZoomLevels opens the back camera once, and the
            // row is added only if zoom ratios are found.
            ZoomLevelClickListener zoomLevelClickListener = new ZoomLevelClickListener();
            if (zoomLevelClickListener.hasZoomLevels()) {
                layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_camera_zoom_level).setOnClickListener(zoomLevelClickListener).build());
            }
            layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_pfworkmanager_test).setOnClickListener(pfWorkManagerListener).build());
            // CategoryType.valueOf throws IllegalArgumentException if the stored category is not
            // an exact constant name.
            layout.addView(downloadMoreMakeupView = new SettingItemView(this).setTitle(R.string.test_setting_download_more_makeup).setOnClickListener(downloadMoreListener).setValue(CategoryType.valueOf(TestConfigHelper.getInstance().getStoreDownloadCategory()).toString()).build());
        }
        {
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.iap_list);
            layout.addView(new PreferenceView.Builder(this).setTitle(R.string.test_setting_payment_unsuccessful_dialog).setOnClickListener(paymentUnsuccessfulListener).build());
            layout.addView(new PreferenceView.Builder(this).setTitle(R.string.test_setting_payment_successful_dialog).setOnClickListener(paymentSuccessfulListener).build());
        }

        buildFileSettingViews();
    }

    /**
     * Clears the file-backed list and rebuilds every row from freshly reloaded helper values. It
     * runs at start, after Apply and after deleting the config file, reassigning the row fields
     * each time.
     */
    private void buildFileSettingViews() {
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.reload();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.setting_file_list);
        layout.removeAllViews();
        int selectedLibraryId = helper.getCameraLibrary();
        // The stored library value is used as an index, so it must be 0 or 1. libraryIndexToEnum
        // maps rows to CameraLibrary ordinals.
        layout.addView(this.cameraLibraryView = new SettingItemView(this).setTitle(R.string.test_setting_camera_library).setOnClickListener(new CameraLibraryClickListener()).setValue(this.cameraLibraryOptions.get(selectedLibraryId)).build());
        int orientation = helper.getCameraOrientation();
        // Any negative value means automatic and maps to "Auto" at index 4; otherwise 270 gives
        // 270/90 = 3.
        int orientationIndex = (orientation < 0) ? 4 : (orientation / 90);
        layout.addView(this.faceOrientationView = new SettingItemView(this).setTitle(R.string.test_setting_face_detection_orientation).setOnClickListener(new OrientationClickListener()).setValue(String.valueOf(this.orientationOptions.get(orientationIndex))).build());
        TestConfigHelper.CameraConfig config = helper.getCameraConfig();
        // A null config maps to the last option, "Use CameraInfo".
        int configIndex = this.cameraConfigIndex(config);
        layout.addView(this.cameraConfigView = new SettingItemView(this).setTitle(R.string.test_setting_camera_config).setOnClickListener(new CameraConfigClickListener()).setValue(String.valueOf(this.cameraConfigOptions.get(configIndex))).build());
        int mirrorIndex = helper.getCameraMirror();
        layout.addView(this.cameraMirrorView = new SettingItemView(this).setTitle(R.string.test_setting_camera_mirror).setOnClickListener(new MirrorClickListener()).setValue(this.mirrorOptions.get(mirrorIndex)).build());
        layout.addView(this.forceAdSourceView = new SettingItemView(this).setTitle(R.string.test_setting_force_ad_source).setOnClickListener(forceAdSourceListener).setValue(helper.getForceADType()).build());
        layout.addView(this.admobMediationView = new SettingItemView(this).setTitle(R.string.test_setting_force_admob_mediation_source).setOnClickListener(admobMediationListener).setValue(helper.getForceAdmobMediationSource()).build());
        layout.addView(this.bannerMediationView = new SettingItemView(this).setTitle(R.string.test_setting_force_banner_mediation_source).setOnClickListener(bannerMediationListener).setValue(helper.getForceBannerMediationSource()).build());
        // This row shows no value and is not kept in a field; PreviewSizeClickListener writes its
        // choice straight into the helper.
        layout.addView(new SettingItemView(this).setTitle(R.string.test_setting_camera_preview_size).setOnClickListener(previewSizeListener).build());
        layout.addView(this.countryView = new SettingItemView(this).setTitle(R.string.test_setting_country).setOnClickListener(countryListener).setValue(helper.getCountry()).build());
        layout.addView(this.forceIpCountryView = new SettingItemView(this).setTitle(R.string.test_setting_force_ip_country).setOnClickListener(forceIpCountryListener).setValue(helper.getForceIpCountry()).build());
        layout.addView(this.bannerAdUnitView = new SettingItemView(this).setTitle(R.string.test_setting_banner_ad_unit_item_id).setOnClickListener(bannerAdUnitListener).setValue(helper.getBannerAdUnitItemId()).build());
        layout.addView(this.checkingIntervalView = new SettingItemView(this).setTitle(R.string.test_setting_set_device_status_checking_interval).setOnClickListener(checkingIntervalListener).setValue(helper.getDeviceStatusCheckingInterval()).build());
        layout.addView(this.idleTimeView = new SettingItemView(this).setTitle(R.string.test_setting_set_device_status_changing_dialog_idle_time).setOnClickListener(idleTimeListener).setValue(helper.getDeviceStatusChangingDialogIdleTime()).build());
        // The checked state comes from YMKNetworkAPI rather than the helper, and saveTestSettings
        // writes it back through setUseTestServer.
        layout.addView(this.testServerView = new SettingItemView(this).setTitle(R.string.test_setting_is_test_server).setOnCheckedChangeListener(switchListener).setChecked(YMKNetworkAPI.isTestServer()).build());
        layout.addView(this.skuBypassDateView = new SettingItemView(this).setTitle(R.string.test_setting_sku_bypass_date_check).setOnCheckedChangeListener(switchListener).setChecked(helper.isSkuBypassDateCheck()).build());
        layout.addView(this.upgradeFailedView = new SettingItemView(this).setTitle(R.string.test_setting_test_upgrade_failed).setOnCheckedChangeListener(switchListener).setChecked(helper.isTestUpgradeFailed()).build());
        layout.addView(this.dbIntegrityView = new SettingItemView(this).setTitle(R.string.test_setting_test_db_integrity).setOnClickListener(dbIntegrityListener).setValue(helper.getDbIntegrity().displayName).build());
        layout.addView(this.debugLiveFpsView = new SettingItemView(this).setTitle(R.string.test_setting_debug_live_fps).setOnCheckedChangeListener(switchListener).setChecked(helper.isDebugLiveFps()).build());
        layout.addView(this.consultationFastPassView = new SettingItemView(this).setTitle(R.string.test_setting_consultation_fast_pass).setOnCheckedChangeListener(switchListener).setChecked(helper.isPassConsultationLimitation()).build());
        layout.addView(this.countlyEventView = new SettingItemView(this).setTitle(R.string.test_setting_force_send_consultation_countly_event).setOnCheckedChangeListener(switchListener).setChecked(helper.isForceSendConsultationCountlyEvent()).build());
        layout.addView(this.memoryToastView = new SettingItemView(this).setTitle(R.string.test_setting_enable_memory_toast).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableMemoryWatcher()).build());
        layout.addView(this.retrieveSkinRecordView = new SettingItemView(this).setTitle(R.string.test_setting_enable_retrieve_skin_record).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableRetrieveSkincare()).build());
        layout.addView(this.skinCareScoreDialogView = new SettingItemView(this).setTitle(R.string.test_setting_enable_skin_care_score_input_dialog).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableSkinCareScoreInputDialog()).build());
        layout.addView(this.openingTutorialView = new SettingItemView(this).setTitle(R.string.test_setting_force_enable_opening_tutorial).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableForceOpeningTutorial()).build());
        layout.addView(this.skuDownloadToastView = new SettingItemView(this).setTitle(R.string.test_setting_show_sku_download_toast).setOnCheckedChangeListener(switchListener).setChecked(helper.isShowSkuDownloadToast()).build());
        layout.addView(this.skuDebugInfoToastView = new SettingItemView(this).setTitle(R.string.test_setting_show_sku_debug_info_toast).setOnCheckedChangeListener(switchListener).setChecked(helper.isShowSkuDebugInfo()).build());
        layout.addView(this.gcButtonView = new SettingItemView(this).setTitle(R.string.test_setting_enable_gc_button).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableGcButton()).build());
        layout.addView(this.videoConsultFreeView = new SettingItemView(this).setTitle(R.string.test_setting_is_video_consultation_free_button).setOnCheckedChangeListener(switchListener).setChecked(helper.isVideoConsultationFreeMode()).build());
        layout.addView(this.frameDumperView = new SettingItemView(this).setTitle(R.string.test_setting_enable_video_consult_frame_dumper).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableVideoConsultFrameDumper()).build());
        layout.addView(this.frameDumperDecodeView = new SettingItemView(this).setTitle(R.string.test_setting_enable_video_consult_frame_dumper_decode).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableVideoConsultFrameDumperDecode()).build());
        layout.addView(this.qviFpsView = new SettingItemView(this).setTitle(R.string.test_setting_enable_adaptive_camera_fps_by_qvi).setOnCheckedChangeListener(switchListener).setChecked(helper.isEnableAdaptiveCameraFpsByQvi()).build());
        layout.addView(this.webContentDebugView = new SettingItemView(this).setTitle(R.string.test_setting_web_content_debug).setOnCheckedChangeListener(switchListener).setChecked(helper.isWebContentDebug()).build());
        layout.addView(this.saveMakeupOriginalView = new SettingItemView(this).setTitle(R.string.test_setting_enable_makeup_cam_save_original_photo).setOnCheckedChangeListener(switchListener).setChecked(helper.isMakeupCamSaveOriginalPhoto()).build());
        layout.addView(this.acneSaveOriginalView = new SettingItemView(this).setTitle(R.string.test_setting_acne_save_original_photo).setOnCheckedChangeListener(switchListener).setChecked(helper.isAcneSaveOriginalPhoto()).build());
        layout.addView(this.videoConsultProvideHdView = new SettingItemView(this).setTitle(R.string.test_setting_video_consult_provide_hd).setOnCheckedChangeListener(switchListener).setChecked(helper.isVideoConsultProvideHd()).build());
        layout.addView(this.videoConsultRequestHdView = new SettingItemView(this).setTitle(R.string.test_setting_video_consult_request_hd).setOnCheckedChangeListener(switchListener).setChecked(helper.isVideoConsultRequestHd()).build());
        layout.addView(this.videoConsultForceCbrView = new SettingItemView(this).setTitle(R.string.test_setting_video_consult_force_cbr).setOnCheckedChangeListener(switchListener).setChecked(helper.isVideoConsultForceCbr()).build());
        layout.addView(filterLayoutView = new SettingItemView(this).setTitle(R.string.test_setting_filter_layout).setOnCheckedChangeListener(switchListener).setChecked(helper.isFilterLayoutByConsole()).build());
        layout.addView(gpuBenchmarkView = new SettingItemView(this).setTitle(R.string.test_setting_force_gpu_benchmark).setOnCheckedChangeListener(switchListener).setChecked(helper.isForceGpuBenchmark()).build());
        // Read from NetworkTaskManager, and written back through the helper's
        // setPrintNetworkRequest on save.
        layout.addView(printNetworkRequestView = new SettingItemView(this).setTitle(R.string.test_setting_print_network_request).setOnCheckedChangeListener(switchListener).setChecked(NetworkTaskManager.isPrintNetworkRequest()).build());
        layout.addView(liveEyeContactView = new SettingItemView(this).setTitle(R.string.test_setting_enable_live_eye_contact_intensity).setOnCheckedChangeListener(switchListener).setChecked(helper.isLiveEyeContactIntensityEnabled()).build());
    }

    private void bindMainButtons() {
        this.findViewById(R.id.closeTestSettingBtn).setOnClickListener(backClickListener);
        // Apply starts disabled, so an unchanged screen leaves without the discard toast.
        this.applyButton = this.findViewById(R.id.testSettingApplyBtn);
        this.applyButton.setOnClickListener(applyClickListener);
        this.applyButton.setEnabled(false);
        this.deleteFileButton = this.findViewById(R.id.deleteFileBtn);
        this.deleteFileButton.setOnClickListener(deleteFileClickListener);
    }

    /**
     * Reloads the helper, shows the current advertising ID, and enables Delete only when a config
     * file exists.
     */
    private void refreshApplyState() {
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.reload();

        advertisingIdView.setValue(QuickLaunchPreferenceHelper.getAdvertisingId());

        boolean fileExists = helper.hasConfigFile();
        deleteFileButton.setEnabled(fileExists);
    }

    /**
     * Appends the ad unit fields and then each banner's fields, one per line, with dashes marking
     * nesting depth. Banners are numbered from 0 and the builder passed in is returned.
     */
    private final static StringBuilder appendAdUnitInfo(final AdUnitBundle bundle, final StringBuilder builder) {
        builder.append("--AdUnit");
        builder.append('\n');
        final AdUnitBundle.AdUnit adUnit = bundle.getAdUnit();
        builder.append("----adUnitID=" + adUnit.getAdUnitID());
        builder.append('\n');
        builder.append("----rotationPeriod=" + adUnit.getRotationPeriod());
        builder.append('\n');
        builder.append("----adUnitVersion=" + adUnit.getAdUnitVersion());
        builder.append('\n');
        builder.append("----maxDisplayCount=" + adUnit.getMaxDisplayCount());
        builder.append('\n');
        builder.append("--Banners");
        builder.append('\n');
        final List<AdUnitBundle.Banner> banners = bundle.getBanners();
        for (int i = 0; i < banners.size(); i++) {
            final AdUnitBundle.Banner banner = banners.get(i);
            builder.append("----[" + i + "]");
            builder.append('\n');
            builder.append("------adUnitItemID=" + banner.getAdUnitItemID());
            builder.append('\n');
            builder.append("------endDate=" + banner.getEndDate());
            builder.append('\n');
            builder.append("------rotationMS=" + banner.getRotationMS());
            builder.append('\n');
            builder.append("------adImageURL=" + banner.getAdImageURL());
            builder.append('\n');
            builder.append("------lastModified=" + banner.getLastModified());
            builder.append('\n');
            builder.append("------type=" + banner.getType());
            builder.append('\n');
            builder.append("------actionURL=" + banner.getActionURL());
            builder.append('\n');
            builder.append("------maxAppVersion=" + banner.getMaxAppVersion());
            builder.append('\n');
            builder.append("------minAppVersion=" + banner.getMinAppVersion());
            builder.append('\n');
        }

        return builder;
    }

    /**
     * Shows a readable summary of the current and next launcher banner caches, with a button that
     * copies the raw cached JSON.
     */
    private void dumpLauncherBanner(final View view) {
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        final StringBuilder builder = new StringBuilder();

        builder.append("LauncherBannerLastSeenId="
                + PreferenceHelper.getLauncherBannerLastSeenId());
        builder.append('\n');
        builder.append("isRacingMode="
                + PreferenceHelper.isRacingModeOn());
        builder.append('\n');
        builder.append('\n');

        {
            // The current cache comes from the alternate slot when the quick-launch defaults
            // choose the alternate banner.
            final String raw = (QuickLaunchPreferenceHelper.QuickLaunchDefaults.useAltBanner()) ? CacheSlot.ALT_LAUNCHER_BANNER.getValue() : CacheSlot.LAUNCHER_BANNER.getValue();
            if (!TextUtils.isEmpty(raw)) {
                // Only the first entry of the result list is shown; an empty result list makes
                // get(0) throw.
                final AdUnitBundle bundle = gson.fromJson(raw, ItemListResponse2.class).getResult().get(0);
                builder.append("Current Cache");
                builder.append('\n');
                appendAdUnitInfo(bundle, builder);
                builder.append('\n');
            }

            final String raw0 = CacheSlot.NEXT_LAUNCHER_BANNER.getValue();
            if (!TextUtils.isEmpty(raw0)) {
                final AdUnitBundle bundle = gson.fromJson(raw0, ItemListResponse2.class).getResult().get(0);
                builder.append("Next Cache");
                builder.append('\n');
                appendAdUnitInfo(bundle, builder);
                builder.append('\n');
            }

            // Holds the raw strings as cached, not the parsed summary; a null slot shows up as the
            // text "null" through string concatenation.
            final String finalDump = "Current Cache"
                    + '\n'
                    + raw
                    + '\n'
                    + "Next Cache"
                    + '\n'
                    + raw0
                    + '\n';

            new AlertDialog.AlertDialogBuilder(this)
                    .setMessage((CharSequence) builder.toString())
                    .setNeutralButton("Copy Raw", (dialog, which) -> copyRawToClipboard(finalDump, dialog, which))
                    .setLayout(R.layout.pf_alert_dialog_android_style_no_title_scrollable)
                    .show();
        }
    }

    /**
     * checkNotNull throws if the clipboard service is unavailable. The toast shows the whole
     * copied text.
     */
    private void copyRawToClipboard(String s, DialogInterface dialog, int which) {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = StringNormalizer.checkNotNull((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
        clipboard.setPrimaryClip(ClipData.newPlainText(null, s));
        ToastUtils.show(s);
    }

    /**
     * Stores only the test-server flag, clears preferences and caches, then exits and kills the
     * process so the new server takes effect on the next launch. The other row values are not
     * saved on this path.
     */
    private void applyAndRestart(boolean test) {
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.setUseTestServer(test);
        helper.save();
        CleanHelper.clearPreferencesAndCaches();

        new ToastUtils.ToastBuilder().withDefaultStyle().setText(AppContext.get().getResources().getText(R.string.common_done)).show();

        Globals.getInstance();
        Globals.onAppExit();
        finish();

        // The sleep keeps this thread from running on while the kill takes effect; an interrupt is
        // ignored.
        android.os.Process.killProcess(android.os.Process.myPid());
        try {
            Thread.sleep(30000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs saveTestSettings on an io scheduler thread; callers pick where completion is observed.
     */
    private io.reactivex.Completable buildSaveObservable() {
        return io.reactivex.Completable.fromRunnable((Runnable) () -> TestSettingActivity.this.saveTestSettings())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Copies each row's current value into the helper: switches through isChecked, text rows
     * through getValue().toString(). The camera and download settings are written when picked, not
     * here. After the final save, preferences and caches are cleared so that the new settings are
     * read fresh.
     */
    private void saveTestSettings() {
        TestConfigHelper helper = TestConfigHelper.getInstance();
        helper.setUseTestServer(testServerView.isChecked());
        helper.setCountry(countryView.getValue().toString());
        helper.setForceIpCountry(forceIpCountryView.getValue().toString());
        helper.setSkuBypassDateCheck(skuBypassDateView.isChecked());
        helper.setForceADType(forceAdSourceView.getValue().toString());
        helper.setForceAdmobMediationSource(admobMediationView.getValue().toString());
        helper.setForceBannerMediationSource(bannerMediationView.getValue().toString());
        helper.setTestUpgradeFailed(upgradeFailedView.isChecked());
        // The row holds a display label, which fromDisplayName turns back into the enum.
        helper.setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(dbIntegrityView.getValue().toString()));
        // The advertising ID row is display-only here, yet its text is saved back as the Google
        // advertising ID.
        helper.setGoogleAdvertisingId(advertisingIdView.getValue().toString());
        helper.setDebugLiveFps(debugLiveFpsView.isChecked());
        helper.setPassConsultationLimitation(consultationFastPassView.isChecked());
        helper.setForceSendConsultationCountlyEvent(countlyEventView.isChecked());
        helper.setEnableMemoryWatcher(memoryToastView.isChecked());
        helper.setEnableRetrieveSkincare(retrieveSkinRecordView.isChecked());
        helper.setEnableSkinCareScoreInputDialog(skinCareScoreDialogView.isChecked());
        helper.setBannerAdUnitItemId(bannerAdUnitView.getValue().toString());
        helper.setEnableForceOpeningTutorial(openingTutorialView.isChecked());
        helper.setShowSkuDownloadToast(skuDownloadToastView.isChecked());
        helper.setShowSkuDebugInfo(skuDebugInfoToastView.isChecked());
        helper.setEnableGcButton(gcButtonView.isChecked());
        helper.setVideoConsultationFreeMode(videoConsultFreeView.isChecked());
        helper.setEnableVideoConsultFrameDumper(frameDumperView.isChecked());
        helper.setEnableVideoConsultFrameDumperDecode(frameDumperDecodeView.isChecked());
        helper.setEnableAdaptiveCameraFpsByQvi(qviFpsView.isChecked());
        helper.setWebContentDebug(webContentDebugView.isChecked());
        helper.setMakeupCamSaveOriginalPhoto(saveMakeupOriginalView.isChecked());
        helper.setAcneSaveOriginalPhoto(acneSaveOriginalView.isChecked());
        helper.setVideoConsultProvideHd(videoConsultProvideHdView.isChecked());
        helper.setVideoConsultRequestHd(videoConsultRequestHdView.isChecked());
        helper.setVideoConsultForceCbr(videoConsultForceCbrView.isChecked());
        helper.setDeviceStatusCheckingInterval(checkingIntervalView.getValue().toString());
        helper.setDeviceStatusChangingDialogIdleTime(idleTimeView.getValue().toString());
        helper.setFilterLayoutByConsole(filterLayoutView.isChecked());
        helper.setForceGpuBenchmark(gpuBenchmarkView.isChecked());
        helper.setPrintNetworkRequest(printNetworkRequestView.isChecked());
        helper.setLiveEyeContactIntensityEnabled(liveEyeContactView.isChecked());
        helper.save();
        CleanHelper.clearPreferencesAndCaches();
    }

    /**
     * Saves in the background, then rebuilds the rows on the main thread. The subscription is
     * added to the activity's disposables.
     */
    private void applyChanges() {
        addDisposable(buildSaveObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::reloadAfterApply));
    }

    /**
     * The rebuild shows the values as saved and disables Delete if no file remains; the relaunch
     * dialog follows the done toast.
     */
    private void reloadAfterApply() throws Exception {
        buildFileSettingViews();
        refreshApplyState();

        new ToastUtils.ToastBuilder().withDefaultStyle().setText(AppContext.get().getResources().getText(R.string.common_done)).show();
        showRelaunchDialog();
    }

    /**
     * Disables Apply first, so pending row edits are dropped once the file is gone.
     */
    private void deleteTestFiles() {
        applyButton.setEnabled(false);
        final Session session = openEmptySession();
        // The session opened above is closed by the session.close() step in this chain, whether
        // or not the reload step runs.
        io.reactivex.Completable.fromRunnable((Runnable) () -> TestSettingActivity.clearTestConfig())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> session.close())
                .subscribe(() -> TestSettingActivity.this.reloadAfterDeleteFiles(), RxUtils.ERROR_HANDLER);
    }

    /**
     * Deletes the config file and clears preferences and caches, on the io thread from
     * deleteTestFiles.
     */
    private static void clearTestConfig() {
        TestConfigHelper.getInstance().deleteConfigFile();
        CleanHelper.clearPreferencesAndCaches();
    }

    private void reloadAfterDeleteFiles() throws Exception {
        buildFileSettingViews();
        refreshApplyState();

        new ToastUtils.ToastBuilder().withDefaultStyle().setText(AppContext.get().getResources().getText(R.string.common_done)).show();
        showRelaunchDialog();
    }

    /**
     * Deletion happens only after OK on this warning; Cancel does nothing.
     */
    private void showDeleteFileConfirm() {
        new AlertDialog.AlertDialogBuilder(this).warningStyle()
                .setMessage(R.string.test_setting_delete_file_warning)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTestFiles();
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    /**
     * On OK, runs the app-exit hook, finishes and kills the process. The AssertionError is reached
     * only if the kill and the 30-second sleep both return. Cancel keeps the app running with the
     * saved settings not yet applied.
     */
    public void showRelaunchDialog() {
        new AlertDialog.AlertDialogBuilder(this).warningStyle()
                .setMessage(R.string.test_setting_relaunch_request)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Globals.getInstance();
                        Globals.onAppExit();
                        finish();

                        android.os.Process.killProcess(android.os.Process.myPid());
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                        throw new AssertionError("Must not be here because the above should kill this process!");
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    /**
     * Deletes the billing config and shows a toast; static because it needs no activity state.
     */
    private static void onDeleteIabConfigClick(final View view) {
        IabConfig.delete();
        ToastUtils.show("Delete complete!");
    }

    /**
     * Consumes the pro purchase through a new IAPUtils and shows a toast right after the call
     * returns.
     */
    private static void onConsumeProPurchaseClick(final View view) {
        new IAPUtils().consumeProPurchase();
        ToastUtils.show("Consume pro purchase complete!");
    }

    /**
     * Both payment rows only show the billing result dialogs, for checking how they look.
     */
    private void onPaymentUnsuccessfulClick(final View view) {
        BaseFragmentActivity.BillingActivityHelper.showPaymentFailedDialog(this, null, true);
    }

    private void onPaymentSuccessfulClick(final View view) {
        BaseFragmentActivity.BillingActivityHelper.showPaymentSuccessDialog(this, true);
    }

    /**
     * Maps a stored config back to its cameraConfigOptions position: rear at 180 degrees gives 4 +
     * 180/90 = 6, and null gives the last index, 8.
     */
    private int cameraConfigIndex(TestConfigHelper.CameraConfig config) {
        if (config == null) {
            return cameraConfigOptions.size() - 1;
        }

        int index = config.isFront ? 0 : 4;
        index += config.orientation / 90;
        return index;
    }

    /**
     * Country code input is capped at 5 characters. OK also sets countryChanged, so Apply clears
     * the country caches first.
     */
    private void onCountryClick(final View view) {
        new AlertDialog.AlertDialogBuilder(this).withEditText().singleLineInput()
                .setMessage("Hard Code Country Code")
                .setInputText(countryView.getValue().toString()).setInputMaxLength(5).setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                    @Override
                    public void onInput(DialogInterface dialog, int which, String value) {
                        applyButton.setEnabled(true);
                        countryView.setValue(value);
                        countryChanged = true;

                        ((PreferenceView) view).setAlert(true);
                    }
                })
                .show();
    }

    /**
     * Same as the country input, but sets ipCountryChanged for the forced IP country.
     */
    private void onForceIpCountryClick(final View view) {
        new AlertDialog.AlertDialogBuilder(this).withEditText().singleLineInput()
                .setMessage(R.string.test_setting_force_ip_country)
                .setInputText(forceIpCountryView.getValue().toString()).setInputMaxLength(5).setCancelable(true)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                    @Override
                    public void onInput(DialogInterface dialog, int which, String value) {
                        applyButton.setEnabled(true);
                        forceIpCountryView.setValue(value);
                        ipCountryChanged = true;

                        ((PreferenceView) view).setAlert(true);
                    }
                })
                .show();
    }

    /**
     * YearClass is computed on an io thread. The device info screen is opened on the main thread
     * with that year, and a failure is only logged.
     */
    private void onDeviceInfoClick(final View view) {
        addDisposable(Single.fromCallable((Callable<Integer>) () -> queryYearClass())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Integer>) integer -> logAndOpenDeviceInfo(integer),
                        (io.reactivex.functions.Consumer<Throwable>) error -> logYearClassError(error)
                ));
    }

    private Integer queryYearClass() throws Exception {
        Context appContext = getApplicationContext();
        return YearClass.get(appContext);
    }

    private void logAndOpenDeviceInfo(Integer integer) throws Exception {
        Log.d(LOG_TAG, "get device year class: " + integer);
        // Passes the stored quick-launch device info together with the computed year class.
        Intents.startDeviceInfo(this,
                QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getDeviceInfo(),
                integer.intValue());
    }

    private static void logYearClassError(Throwable th) throws Exception {
        Log.e(LOG_TAG, "get device year class error: ", th);
    }

    private final OnClickListener bcExpertListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            Intents.startBcExpert(TestSettingActivity.this);
        }
    };

    /**
     * production is true while the test server is in use, so the dialog offers to switch to
     * production and passes false to applyAndRestart. The banners are cleared before the restart
     * either way.
     */
    private final OnClickListener serverSwitchListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final boolean production = YMKNetworkAPI.isTestServer();

            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setTitle(production ? R.string.test_setting_switch_to_production_title : R.string.test_setting_switch_to_testing_title)
                    .setMessage(production ? R.string.test_setting_switch_to_production : R.string.test_setting_switch_to_testing)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BannerUtils.clearBanners();
                            applyAndRestart(!production);
                        }
                    })
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .show();
        }
    };

    /**
     * BcLib gets the refresher, so the BC server row can update after a server is picked.
     */
    private final OnClickListener bcServerListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            BcLib.selectServer(TestSettingActivity.this, bcServerRefresher);
        }
    };

    /**
     * The null check covers calls made before buildSettingViews has created the row.
     */
    private void refreshBcServerView() {
        if (bcServerView != null) {
            bcServerView.setValue(BcLib.getServerName());
        }
    }

    /**
     * Public so BcLib can run it after a server is selected; it only refreshes the row's value.
     */
    public Runnable bcServerRefresher = new Runnable() {
        @Override
        public void run() {
            refreshBcServerView();
        }
    };

    /**
     * Opens the preference reader on the app's own preference files.
     */
    private final OnClickListener preferenceReaderListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // These three preference file names are passed to the reader.
            ArrayList<String> userPreferenceFiles = new ArrayList<>();
            userPreferenceFiles.add("YOUCAMMAKEUP_ANDROID_SETTING");
            userPreferenceFiles.add("YOUCAMMAKEUP_ANDROID_QUICK_LAUNCH_SETTING");
            userPreferenceFiles.add("BeautyCircle");
            Intents.startPreferenceReader(TestSettingActivity.this, userPreferenceFiles);
        }
    };

    private final OnClickListener networkHistoryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Merges NetTask's recorded history with the BC network records, adding the latter
            // only when there are any.
            List<Object> itemList = new ArrayList<>();
            itemList.addAll(NetTask.getHistory().values());
            ArrayList<NetworkRecord> fbLogList = NetworkRecordHistory.getRecords();
            if (!CollectionUtils.isEmpty((Collection<?>) fbLogList))
                itemList.addAll(fbLogList);

            Intents.startNetworkHistory(TestSettingActivity.this, itemList);
        }
    };

    /**
     * Enables Apply and flags the row when it is a PreferenceView. PreviewSizeClickListener also
     * calls this, which is why it is package-private.
     */
    void markChangedAndAlert(View view) {
        applyButton.setEnabled(true);
        if (view instanceof PreferenceView) {
            ((PreferenceView) view).setAlert(true);
        }
    }

    /**
     * These three setters ignore calls made before the rows exist.
     */
    private void setForceAdSourceValue(final String value) {
        if (forceAdSourceView != null) {
            forceAdSourceView.setValue(value);
        }
    }

    private void setAdmobMediationValue(final String value) {
        if (admobMediationView != null) {
            admobMediationView.setValue(value);
        }
    }

    private void setBannerMediationValue(final String value) {
        if (bannerMediationView != null) {
            bannerMediationView.setValue(value);
        }
    }

    private static void onClearLauncherBannerClick(final View view) {
        clearLauncherBannerCaches();
        ToastUtils.show("Clear YMK_LAUNCHER_BANNER cache!");
    }

    /**
     * Clears the current, next and live launcher banner slots along with the stored launcher
     * banner state.
     */
    private static void clearLauncherBannerCaches() {
        CacheSlot.LAUNCHER_BANNER.clear();
        CacheSlot.NEXT_LAUNCHER_BANNER.clear();

        CacheSlot.LIVE_LAUNCHER_BANNER.clear();

        PreferenceHelper.clearLauncherBannerState();
    }

    private void onPhotoOutputSizeClick(final View view) {
        startActivity(new Intent(this, PhotoOutputSizeInfoActivity.class));
    }

    private void onAdvertisementClick(final View view) {
        startActivity(new Intent(this, AdvertisementActivity.class));
    }

    private void onContentVersionClick(final View view) {
        startActivity(new Intent(this, ContentVersionInfoActivity.class));
    }

    /**
     * Runs only when PromisedTaskUtils reports the activity as available. It asks for the camera
     * permissions and opens the camera info screen only if they are granted.
     */
    private void onShowAllCameraInfoClick(final View view) {
        if (PromisedTaskUtils.isAvailable(this)) {
            Log.d(LOG_TAG, "createCameraPermissions");
            PermissionUtils permissionRequest = buildCameraPermissionRequest(this);

            Log.d(LOG_TAG, "RuntimePermissions#requestPermissions");
            addDisposable(permissionRequest.request()
                    .subscribe(new PermissionUtils.PermissionCallback(permissionRequest) {
                        @Override
                        public void onDenied() {
                            Toast.makeText(TestSettingActivity.this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(TestSettingActivity.this, ShowAllCameraInfoActivity.class);
                            startActivity(intent);
                        }
                    }, RxUtils.ERROR_HANDLER));
        }
    }

    /**
     * The permission dialog shows the camera-failure message, and the requested permissions are
     * those CameraCtrl requires.
     */
    private PermissionUtils buildCameraPermissionRequest(final Activity activity) {
        StringNormalizer.checkNotNull(activity);
        return PermissionHelper.createPermissionDialog(activity, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getRequiredPermissions())
                .build();
    }

    /**
     * Choosing a category writes it to the helper at once, without Apply, and updates the row. The
     * Download button then reads the category from that row.
     */
    private void onDownloadMoreMakeupClick(final View view) {
        int currentIndex = Lists.newArrayList(CategoryType.values()).indexOf(CategoryType.valueOf(downloadMoreMakeupView.getValue().toString()));
        List<String> options = new ArrayList<String>();
        for (CategoryType type : CategoryType.values()) {
            options.add(type.toString());
        }
        new AlertDialog.AlertDialogBuilder(this)
                .setChoiceItems(options, currentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        TestConfigHelper.getInstance().setStoreDownloadCategory(options.get(which));
                        downloadMoreMakeupView.setValue(options.get(which));
                    }
                })
                .setPositiveButton(R.string.common_download, (dialog, which) -> onDownloadMoreConfirm(dialog, which))
                .setTitle(R.string.test_setting_download_more_makeup)
                .show();
    }

    private void onDownloadMoreConfirm(DialogInterface dialog, int i) {
        // Looks and effects are refused with a toast; any other category starts a
        // MoreMakeupDownloader that only logs completion and errors.
        switch (CategoryType.valueOf(downloadMoreMakeupView.getValue().toString())) {
            case LOOKS:
            case EFFECTS:
                ToastUtils.show("Please select another item to download!");
                break;
            default:
                MoreMakeupDownloader mmd = new MoreMakeupDownloader(TestSettingActivity.this, CategoryType.valueOf(downloadMoreMakeupView.getValue().toString()), new DownloadItemUtility.DownloadCallback() {
                    @Override
                    public void onProgress(MakeupItemMetadata metadata, double progress) {
                    }

                    @Override
                    public void onComplete(MakeupItemMetadata metadata) {
                        Log.d(LOG_TAG, "downloadMoreMakeup completes " + metadata.getId());
                    }

                    @Override
                    public void onError(MakeupItemMetadata metadata, Throwable throwable) {
                        Log.d(LOG_TAG, "downloadMoreMakeup error " + metadata.getId(), throwable);
                    }
                });
                mmd.start();
                break;
        }
        // The dialog is dismissed in both cases.
        dialog.dismiss();
    }

    /**
     * currentIndex is -1 when the row's label is not one of the options.
     */
    private void onDbIntegrityClick(final View view) {
        int currentIndex = dbIntegrityOptions.indexOf(dbIntegrityView.getValue().toString());

        new AlertDialog.AlertDialogBuilder(this)
                .setSingleChoiceItems(dbIntegrityOptions, currentIndex, (dialog, which) -> onDbIntegrityPicked(view, dialog, which))
                .setTitle(R.string.test_setting_test_db_integrity)
                .create()
                .show();
    }

    /**
     * The choice is stored in the helper at once and again through the row value when Apply runs
     * saveTestSettings.
     */
    private void onDbIntegrityPicked(final View view, final DialogInterface dialog, final int i) {
        markChangedAndAlert(view);
        String s = dbIntegrityOptions.get(i);
        dbIntegrityView.setValue(s);
        TestConfigHelper.getInstance().setDbIntegrity(TestConfigHelper.DBIntegrity.fromDisplayName(s));
        dialog.dismiss();
    }

    private void onShadeGroupFinderClick(final View view) {
        startActivity(new Intent(this, ShadeGroupFinderActivity.class));
    }

    /**
     * Lets the user pick Camera1 or Camera2; the pick is stored at once as a CameraLibrary
     * ordinal.
     */
    private class CameraLibraryClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int currentIndex = cameraLibraryOptions.indexOf(cameraLibraryView.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(cameraLibraryOptions, currentIndex, (dialog, which) -> onCameraLibraryPicked(v, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_library)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        private void onCameraLibraryPicked(final View view, final DialogInterface dialog, final int i) {
            markChangedAndAlert(view);
            String s = cameraLibraryOptions.get(i);
            cameraLibraryView.setValue(s);

            TestConfigHelper.getInstance().setCameraLibrary(libraryIndexToEnum(i));

            dialog.dismiss();
        }

        /**
         * Rows 0 and 1 map to CAMERA_1 and CAMERA_2; any other position falls back to CAMERA_1.
         */
        private int libraryIndexToEnum(int i) {
            switch (i) {
                case 0:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
                case 1:
                    return PfCameraFactory.CameraLibrary.CAMERA_2.ordinal();
                default:
                    return PfCameraFactory.CameraLibrary.CAMERA_1.ordinal();
            }
        }
    }

    /**
     * Stores the chosen row position at once as the camera mirror value.
     */
    private class MirrorClickListener implements OnClickListener {
        @Override
        public void onClick(final View anchor) {
            int currentIndex = mirrorOptions.indexOf(cameraMirrorView.getValue());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(mirrorOptions, currentIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markChangedAndAlert(anchor);
                            TestConfigHelper.getInstance().setCameraMirror(which);
                            cameraMirrorView.setValue(mirrorOptions.get(which));
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_mirror)
                    .show();
        }
    }

    /**
     * Picks a forced camera facing and orientation, or clears it. Delete resets the config and
     * shows "Use CameraInfo" without enabling Apply.
     */
    private class CameraConfigClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int currentIndex = cameraConfigOptions.indexOf(cameraConfigView.getValue().toString());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(cameraConfigOptions, currentIndex, (dialog, which) -> onCameraConfigPicked(v, dialog, which))
                    .setLayout(R.layout.set_camera_config_dialog)
                    .setTitle(R.string.test_setting_camera_config)
                    .setNeutralButton(R.string.dialog_Delete, (dialog, which) -> onCameraConfigDeleted(dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .create()
                    .show();
        }

        private void onCameraConfigDeleted(DialogInterface dialog, int which) {
            TestConfigHelper.getInstance().resetCameraConfig();
            cameraConfigView.setValue(String.valueOf(cameraConfigOptions.get(cameraConfigOptions.size() - 1)));
        }

        private void onCameraConfigPicked(final View view, final DialogInterface dialog, final int which) {
            markChangedAndAlert(view);
            cameraConfigView.setValue(cameraConfigOptions.get(which));

            int total = cameraConfigOptions.size();
            if (which < total - 1) {
                // Rows 0-3 are front and rows 4-7 are rear. Row 6 gives which/4 = 1 (rear) and (6
                // % 4) * 90 = 180 degrees; the last row resets instead.
                TestConfigHelper.getInstance().setCameraConfig(((which / 4) == 0) ? true : false, (which % 4) * 90);
            } else {
                TestConfigHelper.getInstance().resetCameraConfig();
            }
            dialog.dismiss();
        }
    }

    private class OrientationClickListener implements OnClickListener {
        @Override
        public void onClick(final View anchor) {
            int currentIndex = orientationOptions.indexOf(faceOrientationView.getValue());
            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(orientationOptions, currentIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markChangedAndAlert(anchor);
                            // Row 4, "Auto", stores -1; any other row stores which * 90 degrees.
                            TestConfigHelper.getInstance().setCameraOrientation((which != 4) ? which * 90 : -1);
                            faceOrientationView.setValue(orientationOptions.get(which));
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_face_detection_orientation)
                    .show();
        }
    }

    /**
     * Lists the back camera's zoom ratios for viewing only; picking one just closes the dialog and
     * stores nothing.
     */
    private class ZoomLevelClickListener implements OnClickListener {
        private List<String> zoomLevels;

        /**
         * The ratios are probed once and cached. A failure leaves an empty cached list, so later
         * calls return false without opening the camera again.
         */
        boolean hasZoomLevels() {
            if (zoomLevels != null)
                return !zoomLevels.isEmpty();

            zoomLevels = new ArrayList<>();

            // Get the zoom levels:
            int cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera camera = null;
            try {
                camera = Camera.open(cameraId);
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    for (int ratios : parameters.getZoomRatios()) {
                        // Each ratio is added as plain decimal text in the list order the camera
                        // reports.
                        zoomLevels.add(String.format(Locale.US, "%d", ratios));
                    }
                }
            } catch (Exception e) {
                Log.e("Camera", "getCameraZoomLevel", e);
            } finally {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "isZoomSupported", e);
                    }
                }
            }

            return !zoomLevels.isEmpty();
        }

        @Override
        public void onClick(final View anchor) {
            if (!hasZoomLevels())
                return;

            new AlertDialog.AlertDialogBuilder(TestSettingActivity.this)
                    .setSingleChoiceItems(zoomLevels, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.test_setting_camera_zoom_level)
                    .show();
        }
    }

    /**
     * A PreferenceView.Builder that adds nothing of its own; it is the builder used for most rows
     * on this screen.
     */
    public static class SettingItemView extends PreferenceView.Builder {
        public SettingItemView(Context context) {
            super(context);
        }
    }
}

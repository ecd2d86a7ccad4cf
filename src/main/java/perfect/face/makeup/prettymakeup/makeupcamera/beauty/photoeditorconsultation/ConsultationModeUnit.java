package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.SingleObservers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ThreadAssert;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionEnd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionStart;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchDefaults;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VersionUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.HintInputTextDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.utility.AppUtils;
import ui.dialogs.AlertDialog;

public class ConsultationModeUnit {
    /**
     * Pattern gives 24-hour fields, for example "2000/01/02 13:04:05".
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    static {
        // Timestamps formatted with this shared formatter are in UTC, whatever the device time
        // zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    private static final String TAG = "Test_Log";

    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(final String detailMessage) {
            super(detailMessage);
        }

        private BrandActivationFailedException(final Throwable throwable) {
            super(getActivationFailedMessage(), throwable);
        }
    }

    public static final class BrandConfig {
        private final boolean activate;
        private final boolean forceUpdate;
        private final boolean testServer;
        private final boolean skipLaunch;

        private BrandConfig(final ConsultationModeUnit.BrandConfig.Builder builder) {
            this.activate = builder.activate;
            this.forceUpdate = builder.forceUpdate;
            this.testServer = builder.testServer;
            this.skipLaunch = builder.skipLaunch;
        }

        private boolean isActivate() {
            return this.activate;
        }

        private boolean isForceUpdate() {
            return this.forceUpdate;
        }

        private Server getServer() {
            return this.testServer ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isSkipLaunch() {
            return this.skipLaunch;
        }

        public static final class Builder {
            private boolean activate;
            private boolean forceUpdate;
            private boolean testServer;
            private boolean skipLaunch;

            public Builder setActivate(final boolean value) {
                this.activate = value;
                return this;
            }

            public Builder setForceUpdate(final boolean value) {
                this.forceUpdate = value;
                return this;
            }

            public Builder setTestServer(final boolean value) {
                this.testServer = value;
                return this;
            }

            public Builder setSkipLaunch(final boolean skipLaunch) {
                this.skipLaunch = skipLaunch;
                return this;
            }

            public ConsultationModeUnit.BrandConfig build() {
                return new ConsultationModeUnit.BrandConfig(this);
            }
        }
    }

    public interface SimpleListener {
        void onEnter();

        void onExit();

        ConsultationModeUnit.SimpleListener NONE = new ConsultationModeUnit.SimpleListener() {
            @Override
            public void onEnter() {
            }

            @Override
            public void onExit() {
            }
        };
    }

    @JsonKeep
    public static final class GuidGroup {
        private final String type;
        private final List<String> guidList;

        public GuidGroup() {
            this.type = "";
            this.guidList = Collections.emptyList();
        }

        public String getType() {
            return this.type;
        }

        public List<String> getGuidList() {
            // Callers get a read-only view and cannot change the stored list.
            return Collections.unmodifiableList(this.guidList);
        }
    }

    private static final class ItemSet {
        private final String guid;

        private ItemSet(final JSONObject json) {
            this.guid = json.optString("guid");
        }

        public String getGuid() {
            return this.guid;
        }
    }

    public static class LookBannerInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookBannerInfo(final JSONObject json) {
            this.guid = json.optString("guid");
            this.lookButtonType = json.optString("lookButtonType");
            this.lookButtonLink = json.optString("lookButtonLink");
            this.promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            this.promotionButtonLink = json.optString("promotionButtonLink");
        }

        public String getGuid() {
            return this.guid;
        }

        public String getLookButtonType() {
            return this.lookButtonType;
        }

        public String getLookButtonLink() {
            return this.lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return this.promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return this.promotionButtonLink;
        }
    }

    private static final class LookItem {
        private final String guid;
        private final String itemType;

        private LookItem(final JSONObject json) {
            this.guid = json.optString("guid");
            this.itemType = json.optString("itemType");
        }

        private boolean isCollage() {
            // Case-sensitive match; "collages" is not a collage.
            return TextUtils.equals("Collages", this.itemType);
        }
    }

    @JsonKeep
    public static final class LangText {
        private final String lang;
        private final String text;

        private LangText() {
            this.lang = "";
            this.text = "";
        }
    }

    @JsonKeep
    public static final class ExtraInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ExtraInfo() {
        }
    }

    // Switches to migration state 2 once the server time or the current time has passed the sunset time.
    public static void logSunsetTimes(long current, long timestamp, long sunsetTimeStamp) {
        // The switch to 2 is one way. Nothing here sets migration back to 1, so once the sunset
        // has passed, later calls keep 2.
        if(timestamp >= sunsetTimeStamp || current > sunsetTimeStamp) {
            migration = 2;
        }
        logTest("Test_Log", "serverTime: (" + timestamp + "), sunsetTime: " + sunsetTimeStamp + "(" + sunsetTimeStamp + "), current time:" + current);
        logTest("Test_Log", "sMigration: " + migration);
    }

    /**
     * Volatile so that a switch made on one thread is seen by readers on other threads.
     */
    private volatile static int migration = 1;

    private static boolean dialogShown = false;

    public static void markDialogShown() {
        dialogShown = true;
    }

    public static boolean isDialogShown() {
        return dialogShown;
    }

    private static Location lastLocation;
    private static boolean pendingFlag;

    private static final List<BrandSetting> brandSettingList = new ArrayList<>();
    private static boolean enabled = true;

    public static void updatePreviewText(View parent) {
        // On the test server the banner follows the stored preview flag. Elsewhere it shows only
        // when a limited trial has expired.
        boolean showPreviewText = YMKNetworkAPI.isTestBed() ? isPreviewMode() : isExpiredTrial();
        parent.findViewById(R.id.consultation_mode_preview_text).setVisibility(QuickLaunchDefaults.isConsultationMode() && showPreviewText ? View.VISIBLE : View.GONE);
    }

    private static void saveCurrentVersion() {
        VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppUtils.getVersionName());
        // The version key is major and minor joined without a separator, so 5.3 becomes "53". The
        // patch number is ignored.
        String version = String.valueOf(currentVersion.major) + currentVersion.minor;
        QuickLaunchDefaults.setSavedVersion(version);
    }

    private static boolean isSameVersion() {
        VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppUtils.getVersionName());
        String currentVersionCode = String.valueOf(currentVersion.major) + currentVersion.minor;
        String lastVersionCode = QuickLaunchDefaults.getSavedVersion();
        // An empty saved version never counts as the same, so the first run after install always
        // reports a change.
        return !TextUtils.isEmpty(lastVersionCode) && StringUtils.isEqual(currentVersionCode, lastVersionCode);
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchDefaults.isFromDeepLink();
    }

    public static void setFromDeepLink(boolean isEnabled) {
        logTest(TAG, "setFromDeepLink " + isEnabled, new NotAnError());
        QuickLaunchDefaults.setFromDeepLink(isEnabled);
    }

    public static boolean isActivated() {
        return QuickLaunchDefaults.isActivated();
    }

    private static void setActivate(boolean isEnabled) {
        logTest(TAG, "setActivate " + isEnabled);
        QuickLaunchDefaults.setActivated(isEnabled);

        // The activation time is written only when enabling. Deactivating keeps the old timestamp,
        // which isExpiredTrial still reads.
        if (isEnabled) {
            QuickLaunchDefaults.setActivateTime(System.currentTimeMillis());
        }
    }


    private static final class ItemListHolder {
        private final int count;
        private final List<e_2> items;

        private ItemListHolder(final int count, @NonNull final List<e_2> items) {
            this.count = count;
            // The item list must not be null; a null fails here instead of at a later use.
            this.items = Objects.requireNonNull(items);
        }
    }


    public static final class ClflurryTimer {

        public static void start() {
            // A start time of 0 means no session is open. This makes repeated start() calls send
            // only one SessionStart.
            if (SessionStart.getStartTime() == 0) {
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setStartNanoTime(System.nanoTime());
                //Session start, send Clflurry data
                new SessionStart().send();
            }
        }

        public static void stop() {
            // stop() sends SessionEnd only for an open session and then resets both times to 0, so
            // the next start() can open a new one.
            if (SessionStart.getStartTime() > 0) {
                new SessionEnd().send();
                SessionStart.setStartTime(0);
                SessionStart.setStartNanoTime(0);
            }
        }
    }

    public static class NoFaceIdleHelper {
        private boolean running;
        /**
         * Read once, when the singleton is first created. Later changes to the brand setting do
         * not reach this helper.
         */
        private final int idleSeconds = ConsultationModeUnit.getBrandSetting().getNoFaceIdleSeconds();
        private final Runnable timeoutRunnable;

        private NoFaceIdleHelper() {
            // A single Runnable instance is kept so that removeCallbacks in stop() can find and
            // cancel the posted one.
            timeoutRunnable = () -> onTimeout();
        }

        // Ends the Clflurry session once the idle delay has passed.
        private void onTimeout() {
            ClflurryTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean canStart() {
            // An idle time of 0 turns the idle timeout off.
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            new ThreadAssert.Builder().setMessage("NoFaceIdleHelper.start()").mainThreadOnly().logOnFailure().check();
            // Cancels any pending timeout first, so only one timeout is ever queued and the delay
            // restarts from now.
            stop();
            running = true;
            // The timeout is posted to run idleSeconds later; for example 90 seconds becomes 90000
            // ms.
            Globals.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(timeoutRunnable);
        }

        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER,
        ;
    }

    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public static void setCameraMode(CameraMode mode) {
        cameraMode = mode;
    }

    public static boolean isShadeFinderMode() {
        return CameraMode.SHADE_FINDER == cameraMode;
    }

    public static boolean isBrandWallChanged() {
        return BrandSetting.DEFAULT_BRAND_WALL != getBrandSetting().getBrandWall();
    }

    @Nullable
    private static JSONObject cachedConfig;

    private static boolean isExpiredTrial() {
        // Trial length in ms; for example 30 days is 2,592,000,000 ms, added to the stored
        // activation time.
        long millis = TimeUnit.DAYS.toMillis(getBrandSetting().getTrialDays());
        long brandTime = QuickLaunchDefaults.getActivateTime();
        // Only trials flagged as limited can expire. An unlimited trial is never expired, whatever
        // its age.
        return getBrandSetting().isTrialLimited() && System.currentTimeMillis() > brandTime + millis;
    }

    public static boolean isPreviewMode() {
        return QuickLaunchDefaults.isPreviewMode();
    }

    public static void setPreviewMode(boolean isEnabled) {
        logTest(TAG, "setPreviewMode " + isEnabled, new NotAnError());
        QuickLaunchDefaults.setPreviewMode(isEnabled);
    }

    public static boolean isEditRoomEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && getBrandSetting().isEditRoomEnabled();
    }

    public static boolean isTryLooksEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getTryLooksLink());
    }

    // True when the brand link points at the try-looks page, either by host or by action path.
    public static boolean isTryLooksLink() {
        String link = getBrandSetting().getTryLooksLink();
        if (!QuickLaunchDefaults.isConsultationMode() || TextUtils.isEmpty(link)) {
            return false;
        }
        Uri uri = Uri.parse(link);
        // The URI host is compared here, not its scheme.
        String scheme = uri.getHost();
        List<String> paths = uri.getPathSegments();
        // The path check keeps paths.get(0) below from running on an empty path list.
        boolean schemeStart = Globals.getInstance().getString(R.string.action).equals(scheme) && !CollectionUtils.isEmpty(paths);

        // Matches either the try-looks host, or the action host with a first path segment equal to
        // the try-looks action, ignoring case.
        return Globals.getInstance().getString(R.string.host_trylooks).equals(scheme) ||
                (schemeStart && Globals.getInstance().getString(R.string.a_trylooks).equalsIgnoreCase(paths.get(0)));
    }


    public static boolean isGuidLinkEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getGuidLink());
    }

    public static boolean isGuidLinkOnly() {
        return isGuidLinkEnabled() && !isExpiredTrialPage();
    }

    public static boolean isSkipEditRoom() {
        return QuickLaunchDefaults.isConsultationMode() && getBrandSetting().isSkipEditRoom();
    }

    public static boolean isSkipBrand() {
        return QuickLaunchDefaults.isConsultationMode() && getBrandSetting().isSkipBrand();
    }

    public static boolean isBrandFlowEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && !getBrandSetting().isBrandFlowDisabled();
    }

    public static boolean isShowBrandWall() {
        return QuickLaunchDefaults.isConsultationMode() && getBrandSetting().isShowBrandWall();
    }

    public static boolean isShowLiveCam() {
        return QuickLaunchDefaults.isConsultationMode() && getBrandSetting().isShowLiveCam();
    }

    public static boolean isInCmsIds(String cmsId) {
        List<String> ids = getBrandSetting().getCmsIds();
        // An empty or missing id list matches no id.
        return QuickLaunchDefaults.isConsultationMode() && !CollectionUtils.isEmpty(ids) && ids.contains(cmsId);
    }


    public static boolean isHairColorAllowed() {
        return QuickLaunchDefaults.isConsultationMode() &&
                !getBrandSetting().getLiveCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    public static void setBrandId(String brandId) {
        QuickLaunchDefaults.setBrandId(brandId);
    }

    public static String getBrandId() {
        return QuickLaunchDefaults.getBrandId();
    }

    public static void setBrandName(String brandName) {
        QuickLaunchDefaults.setBrandName(brandName);
    }

    public static String getBrandName() {
        return QuickLaunchDefaults.getBrandName();
    }

    public static void setBrandUrl(String brandUrl) {
        QuickLaunchDefaults.setBrandUrl(brandUrl);
    }

    public static String getBrandUrl() {
        return QuickLaunchDefaults.getBrandUrl();
    }

    public static void setBrandCode(String brandCode) {
        QuickLaunchDefaults.setBrandCode(brandCode);
    }

    public static String getBrandCode() {
        return QuickLaunchDefaults.getBrandCode();
    }

    public static void setBrandTitle(String brandTitle) {
        QuickLaunchDefaults.setBrandTitle(brandTitle);
    }

    public static String getBrandTitle() {
        return QuickLaunchDefaults.getBrandTitle();
    }

    public static void setBrandLabel(String brandLabel) {
        QuickLaunchDefaults.setBrandLabel(brandLabel);
    }

    public static String getBrandLabel() {
        return QuickLaunchDefaults.getBrandLabel();
    }

    public static String getBrandGuid() {
        return QuickLaunchDefaults.getBrandGuid();
    }

    public static long getTrialExpireTime() {
        return QuickLaunchDefaults.getTrialExpireTime();
    }

    public static void showAlreadyEnabledError(@NonNull final Activity activity, @Nullable final DialogInterface.OnClickListener listener) {
        if (PromisedTaskUtils.isValid(activity)) {
            new AlertDialog.AlertDialogBuilder(activity).noTitle().setMessage(R.string.business_error_already_enabled).setPositiveButton(R.string.dialog_Ok, listener).show();
        }
    }

    private static final HintInputTextDialog brandIdDialog = new HintInputTextDialog();

    public static void showBrandIdDialog(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support) {
        String defaultText = QuickLaunchDefaults.getBrandGuid();
        // Nothing is shown until the permission check passes.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // A missing or destroyed fragment manager cannot show a dialog, so the request is
            // dropped.
            if (fm == null) {
                return;
            }
            if (fm.isDestroyed()) {
                return;
            }
            // The dialog is one shared static instance. If it is already showing, a second call
            // does nothing instead of adding it twice.
            if (brandIdDialog.isAdded()) {
                return;
            }
            brandIdDialog.setHint(R.string.brand_id_enter_hint);
            brandIdDialog.setText(defaultText);
            // Input length is not capped.
            brandIdDialog.setMaxLength(Integer.MAX_VALUE);
            brandIdDialog.setPositiveButton(R.string.dialog_Ok);
            brandIdDialog.setNegativeButton(R.string.dialog_Cancel);
            brandIdDialog.setInputActionListener(new HintInputTextDialog.InputActionListener() {
                @Override
                public boolean onButton1Click(View button, String text) {
                    // All whitespace is removed before comparing, so " ab c " becomes "abc".
                    String brandId = text.replaceAll("\\s+", "");
                    String old = QuickLaunchDefaults.getBrandGuid();
                    // Entering the current id again sends no activation request.
                    if (!TextUtils.equals(brandId, old)) {
                        // The response is handled on the main thread because both outcomes show
                        // UI.
                        new NetworkApi.ActivateBrandTask(old, brandId).request().a(io.reactivex.a.b.a_2.a()).a(response -> onActivateResponse(activity,
                                support,
                                brandId,
                                response), t -> onActivateError(activity, t));
                    }
                    // Returning true lets the dialog close at once, without waiting for the
                    // network result.
                    return true;
                }

                private void onActivateResponse(final @NonNull Activity activity, final @NonNull BaseFragmentActivity.Support support, final String text, final BrandActivationResponse response) throws Exception {
                    if (response.isValid()) {
                        showBrandWithId(activity, support, text);
                    } else {
                        // An invalid response and a failed request both show the same
                        // already-enabled message.
                        showAlreadyEnabledError(activity, (DialogInterface.OnClickListener) null);
                    }
                }

                private void onActivateError(final @NonNull Activity activity, final Throwable throwable) throws Exception {
                    showAlreadyEnabledError(activity, (DialogInterface.OnClickListener) null);
                }

                @Override
                public boolean onButton2Click(View button, String text) {
                    return true;
                }

                @Override
                public boolean onRootClick(View button, String text) {
                    // Returning false leaves taps outside the dialog to the default handling.
                    return false;
                }
            });
            // Clears any dismiss listener left on the shared dialog by an earlier caller.
            brandIdDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);

            FragmentTransaction ft = fm.beginTransaction();
            // A leftover fragment with the same tag is removed so that only one copy is attached.
            Fragment prev = fm.findFragmentByTag("HintInputTextDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Showing after the state has been saved would throw. In that case the dialog is
            // skipped.
            if (!fm.isStateSaved()) {
                ft.addToBackStack(null);
                brandIdDialog.show(fm, "HintInputTextDialog");
            }
        }
    }

    public static AlertDialog showTrialDialog(@NonNull final Activity activity, @NonNull final DialogInterface.OnDismissListener dismissListener) {
        // Callers must check for a business package with a trial brand first; anything else
        // throws.
        if (!PackageUtils.isBusinessPackage() || !getBrandSetting().isTrial()) {
            throw new RuntimeException("Not a trial");
        }
        long millis = getTrialExpireTime();
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
        // An expired trial always gets the blocking dialog. It cannot be cancelled and offers only
        // the contact-us action.
        if (Calendar.getInstance().getTimeInMillis() > millis) {
            return new AlertDialog.AlertDialogBuilder(activity)
                    .noTitle()
                    .setMessage(AppContext.getContext().getString(R.string.business_trial_expired, date))
                    .setPositiveButton(R.string.business_dialog_contact_us, (di, which) -> ConsultationModeUnit
                            .onContactUsClick(activity, di, which))
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setOnDismissListener(dismissListener)
                    .create();
        } else if (QuickLaunchDefaults.isTrialInfoShown()) {
            // An unexpired trial whose info dialog was already shown throws. Callers must be ready
            // to catch this.
            throw new RuntimeException("No need to show the dialog");
        }
        AlertDialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.business_trial_title)
                .setMessage(AppContext.getContext().getString(R.string.business_trial_info, date))
                .setPositiveButton(R.string.dialog_Ok, null)
                .setOnDismissListener(dismissListener)
                .create();
        // The shown flag is set when the dialog actually appears, not when it is created, so a
        // dialog that is never shown will be offered again.
        dialog.setOnShowListener(ConsultationModeUnit::onDialogShown);
        return dialog;
    }

    private static void onContactUsClick(final @NonNull Activity activity, DialogInterface di, final int which) {
        // The init-domain task runs off the main thread and is dropped when the activity's
        // lifecycle ends. The page then opens on the main thread.
        Single
                .a(YMKNetworkAPI.getInitDomainTask())
                .b(io.reactivex.f.a_2.b())
                .a(RxHangUpSingle.create(PromisedTaskUtils.lifecycleOf(activity)))
                .a(io.reactivex.a.b.a_2.a())
                .a(SingleObservers.onSuccess(s -> {
                    openContactUsPage(activity, s);
                }));
    }

    private static void openContactUsPage(@NonNull final Activity activity, final String url) throws Exception {
        InitResponse response = YMKInitDomainHandler.getInitResponse();
        // The URL passed in is not used. The page opens only when the cached init response holds a
        // non-empty contact-us URL; otherwise nothing happens.
        if (response != null && response.getBusiness() != null && !TextUtils.isEmpty(response.getBusiness().contactUsUrl)) {
            ActivityHelper.openUrl(activity, response.getBusiness().contactUsUrl, false);
        }
    }

    private static void onDialogShown(@NonNull DialogInterface dialog) {
        QuickLaunchDefaults.setTrialInfoShown();
    }

    private static BrandConfig buildDefaultConfig() {
        // On the test server the launch is not skipped and updates are forced. In production the
        // launch is skipped and updates are not forced. Activation is always off by default.
        boolean isTestBed = YMKNetworkAPI.isTestBed();
        return new BrandConfig.Builder()
                .setSkipLaunch(!isTestBed)
                .setActivate(false)
                .setForceUpdate(isTestBed)
                .setTestServer(isTestBed)
                .build();
    }

    public static Completable enterConsultationMode(Activity activity) {
        Log.d(TAG, "start enterConsultationModeWithBuildInBrandID");
        return enterConsultationMode(activity, "");
    }

    public static Completable enterConsultationMode(Activity activity, String manualBrandId) {
        Log.d(TAG, "start enterConsultationModeWithBuildInBrandID");
        // Already in consultation mode: the call completes at once and sends no request.
        if (QuickLaunchDefaults.isConsultationMode()) {
            Log.d(TAG, "already in Consultation mode");
            // Completes immediately without doing any work.
            return Completable.b();
        }

        Log.d(TAG, "start get supported country");
        return requestBrand(activity, manualBrandId, buildDefaultConfig())
                .c(key -> onBrandReady(key))
                .g(e -> onBrandError(e))
                .e();
    }

    private static void onBrandReady(final TimestampedKey key) throws Exception {
        Log.d(TAG, "finish request brand, start clearAndSetConsultationData");
        clearAndSetConsultationData(key.key, key.timestamp);
    }

    private static SingleSource onBrandError(final Throwable error) throws Exception {
        // Every failure reaches callers as BrandActivationFailedException; an existing one is
        // passed on unchanged.
        Throwable t = error instanceof ConsultationModeUnit.BrandActivationFailedException ? error : new
                ConsultationModeUnit.BrandActivationFailedException(error);
        return Single.error(t);
    }

    private static final class TimestampedKey {
        private final String key;
        private final long timestamp;

        private TimestampedKey(final String key, final long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    public static void showBrandWithId(final @NonNull Activity activity, final @NonNull BaseFragmentActivity.Support support, final String brandId, @NonNull final ConsultationModeUnit.BrandConfig brandConfig) {
        showBrandWithIdInternal(activity, support, brandId, brandConfig);
    }

    private static void showBrandWithId(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support, @NonNull final String brandId) {
        showBrandWithIdInternal(activity, support, brandId, buildDefaultConfig());
    }

    private static void showBrandWithIdInternal(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support,
                                                final String brandId, @NonNull final ConsultationModeUnit.BrandConfig brandConfig) {
        // An empty id or "generic" (any case) requests nothing and applies the brand directly with
        // timestamp 0.
        if (!TextUtils.isEmpty(brandId) && !"generic".equalsIgnoreCase(brandId)) {
            ConsultationTracker.start();
            final Session session = support.newSession();
            // Registered with support so the request is disposed together with it.
            support.addDisposable(requestBrand(activity, brandId, brandConfig)
                    .b(io.reactivex.f.a_2.b())
                    .a(io.reactivex.a.b.a_2.a())
                    .b(session::close)
                    .a(key -> onBrandLoaded(activity, support, key), error -> onBrandLoadFailed(activity, support, brandId, error)));
        } else {
            applyBrand(activity, support, brandId, 0L);
        }
    }

}

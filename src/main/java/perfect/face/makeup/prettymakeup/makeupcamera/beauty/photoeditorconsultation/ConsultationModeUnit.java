/*
 * Keeps the process-wide state of consultation (brand) mode in static fields and
 * QuickLaunchDefaults preferences, and answers the feature checks the rest of the app asks.
 * Entering a brand runs requestBrand, then onBrandRequested, which activates a Server, then
 * clearAndSetConsultationData, which drops the cached brand list and turns the mode on.
 * getBrandSetting lazily rebuilds that list from in-memory or saved JSON and falls back to
 * BrandSetting.DEFAULT, while many BrandSetting getters switch on the static cameraMode to answer
 * from the ShadeFinder block. DownloadCoordinator checks for updates, counts pending items for a
 * progress dialog and downloads them in order; AiRecommendHelper caches recommendations and
 * applies them to the live camera.
 */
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
import io.reactivex.CompletableSource;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app.AppInfo;
import ui.dialogs.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.DeviceInfo;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ConsultationModeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.FileDownloadTasks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ColorNameHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.CacheProviders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.UMA;
import com.google.common.collect.ImmutableMap;
import com.pf.common.ApplicationHolder;
import com.pf.common.utility.SettingsRegistry;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CLFlurryAgentHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHeartbeatEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActivityForegroundTimer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl.LiveCategory;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import com.cyberlink.uma.countly.session.SessionCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.heartbeat.location.LocationFetcher;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import java.util.EnumMap;
import java.util.concurrent.Callable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSessionBegin;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PerfectColorModeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse.ProductItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse.ResponseMisc;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyeShadowPanelHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import android.graphics.Rect;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.pf.common.utility.ActivityActionHelper;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.PromotionWebViewerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.NumberParser;
import java.util.Arrays;
import java.util.HashMap;
import android.graphics.Color;
import com.google.gson.annotations.SerializedName;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.ResourceUtils;
import java.util.Locale;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.DownloadProgressDialog;

public class ConsultationModeUnit {
    /**
     * Shared formatter for the pattern yyyy/MM/dd HH:mm:ss. The static block right after sets it
     * to UTC, so a value of 0 ms formats as 1970/01/01 00:00:00 whatever the device time zone is.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Times an AI recommendation: started when the photo is uploaded, stopped when the products
     * (or an error) come back.
     */
    public static final com.pf.common.utility.StopWatch stopWatch = new com.pf.common.utility.StopWatch();
    static {
        // Runs once when the class is loaded, before any caller can reach dateFormat, so every use
        // of the field sees UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Log tag shared by the brand, activation and preview messages; several other calls pass the
     * same literal text directly instead of this constant.
     */
    private static final String TAG = "Test_Log";

    /**
     * Marks a failed brand activation. onBrandError wraps any other error in one of these, so
     * subscribers of enterConsultationMode see one error type; the Throwable constructor keeps the
     * original failure as the cause behind the fixed activation-failed message.
     */
    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(final String detailMessage) {
            super(detailMessage);
        }

        private BrandActivationFailedException(final Throwable throwable) {
            super(getActivationFailedMessage(), throwable);
        }
    }

    /**
     * Immutable options for entering a brand, created only through Builder, with all four flags
     * false unless set. testServer picks the Server whose activate is called in onBrandRequested,
     * and activate is the flag handed to that call.
     */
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

        /**
         * Only two servers can come out of a config: TEST_BED when the flag is set, PRODUCTION
         * otherwise; NONE is never chosen here.
         */
        private Server getServer() {
            return this.testServer ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isSkipLaunch() {
            return this.skipLaunch;
        }

        /**
         * Each setter returns the same builder for chaining. build copies the current flags into a
         * new config, so setter calls made after build do not change a config already built.
         */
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

    /**
     * Same two callbacks as ActionCallback, which it extends. DownloadCoordinator uses one to
     * count finished items for its progress dialog.
     */
    public interface SimpleListener extends ConsultationModeUnit.ActionCallback {
        void onEnter();

        void onExit();

        /**
         * No-op listener for callers that do not track progress; both callbacks return at once.
         */
        ConsultationModeUnit.SimpleListener NONE = new ConsultationModeUnit.SimpleListener() {
            @Override
            public void onEnter() {
            }

            @Override
            public void onExit() {
            }
        };
    }

    /**
     * Filled from JSON by reflection and kept from shrinking by JsonKeep. The no-arg constructor
     * supplies empty defaults that remain when the JSON lacks a field, and getGuidList hands out a
     * read-only view of the list.
     */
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
            return Collections.unmodifiableList(this.guidList);
        }
    }

    /**
     * One entry of freeJSON.itemSetList; only its guid is kept. optString gives an empty string
     * rather than null for a missing guid, so getItemSetIds never collects nulls.
     */
    private static final class ItemSet {
        private final String guid;

        private ItemSet(final JSONObject json) {
            this.guid = json.optString("guid");
        }

        public String getGuid() {
            return this.guid;
        }
    }

    /**
     * One lookHowto entry of a brand's freeJSON. Every field is read with optString, so absent
     * keys become empty strings rather than null; deleteOldFiles and getLookGuids use the guid.
     */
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

    /**
     * One itemList_16x9 entry. getCollageLookGuids keeps the guids whose itemType equals Collages
     * exactly, compared case-sensitively through TextUtils.equals.
     */
    private static final class LookItem {
        private final String guid;
        private final String itemType;

        private LookItem(final JSONObject json) {
            this.guid = json.optString("guid");
            this.itemType = json.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", this.itemType);
        }

        private static final String LOOKS_TYPE_COLLAGES = "Collages";
    }

    /**
     * One language entry read from JSON; both fields stay empty strings when the JSON omits them.
     */
    @JsonKeep
    public static final class LangText {
        private final String lang;
        private final String text;

        private LangText() {
            this.lang = "";
            this.text = "";
        }
    }

    /**
     * Holds the shade finder mapping from extraInfo JSON; the empty map stays when the JSON has no
     * such field.
     */
    @JsonKeep
    public static final class ExtraInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ExtraInfo() {
        }
    }

    // Switches to migration state 2 once the server time or the current time has passed the sunset time.
    public static void logSunsetTimes(long current, long timestamp, long sunsetTimeStamp) {
        // Either the server's timestamp or the device clock can trip the switch. Example: sunset
        // 1000, server time 900 and device time 1001 still sets stage 2. Nothing in this method
        // moves the stage back once it is 2.
        if(timestamp >= sunsetTimeStamp || current > sunsetTimeStamp) {
            migration = 2;
        }
        logTest("Test_Log", "serverTime: (" + timestamp + "), sunsetTime: " + sunsetTimeStamp + "(" + sunsetTimeStamp + "), current time:" + current);
        logTest("Test_Log", "sMigration: " + migration);
    }

    /**
     * Migration stage read by showMigrationDialog and checkMigration, 1 at start and 2 once
     * logSunsetTimes sees the sunset passed. volatile so a write from a network callback thread is
     * seen by the UI thread that shows the dialog.
     */
    private volatile static int migration = 1;

    /**
     * Kept only in memory, so it starts false again whenever the process restarts.
     */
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

    /**
     * On the test server the preview label follows the stored preview-mode flag; on production it
     * appears only once a limited trial has expired. Outside consultation mode the label is hidden
     * in both cases.
     */
    public static void updatePreviewText(View parent) {
        boolean showPreviewText = YMKNetworkAPI.isTestServer() ? isPreviewMode() : isExpiredTrial();
        parent.findViewById(R.id.consultation_mode_preview_text).setVisibility(QuickLaunchDefaults.isConsultationMode() && showPreviewText ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores major and minor concatenated as text, for example version 5.46.0 is saved as 546.
     * isSameVersion builds the same form, so a change in the patch number alone never counts as a
     * new version.
     */
    private static void saveCurrentVersion() {
        VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppInfo.getVersionName());
        String version = String.valueOf(currentVersion.major) + currentVersion.minor;
        QuickLaunchDefaults.setSavedVersion(version);
    }

    /**
     * False on a first run, when nothing is saved yet; otherwise true only when major and minor
     * match the saved text, for example 5.46.2 after 5.46.0 has been saved.
     */
    private static boolean isSameVersion() {
        VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppInfo.getVersionName());
        String currentVersionCode = String.valueOf(currentVersion.major) + currentVersion.minor;
        String lastVersionCode = QuickLaunchDefaults.getSavedVersion();
        return !TextUtils.isEmpty(lastVersionCode) && StringUtils.isEqual(currentVersionCode, lastVersionCode);
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchDefaults.isFromDeepLink();
    }

    /**
     * The NotAnError passed to the log records a stack trace of the caller that changed the flag,
     * without the change being an error.
     */
    public static void setFromDeepLink(boolean isEnabled) {
        logTest(TAG, "setFromDeepLink " + isEnabled, new NotAnError());
        QuickLaunchDefaults.setFromDeepLink(isEnabled);
    }

    public static boolean isActivated() {
        return QuickLaunchDefaults.isActivated();
    }

    /**
     * Only enabling stamps the activate time that isExpiredTrial counts the trial days from;
     * disabling keeps the old time in place.
     */
    private static void setActivate(boolean isEnabled) {
        logTest(TAG, "setActivate " + isEnabled);
        QuickLaunchDefaults.setActivated(isEnabled);

        if (isEnabled) {
            QuickLaunchDefaults.setActivateTime(System.currentTimeMillis());
        }
    }

    /**
     * Result of counting downloads: the summed item count, which becomes the progress dialog
     * maximum, and only those download tasks whose own count was above zero.
     */
    private static final class ItemListHolder {
        private final int count;
        private final List<CompletableSource> items;

        private ItemListHolder(final int count, @NonNull final List<CompletableSource> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    /**
     * start and stop use SessionStart's start time as the open flag, where 0 means no session is
     * open. So repeated start calls send one SessionStart event and repeated stop calls send one
     * SessionEnd event.
     */
    public static final class ClflurryTimer {

        public static void start() {
            if (SessionStart.getStartTime() == 0) {
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setStartNanoTime(System.nanoTime());
                //Session start, send Clflurry data
                new SessionStart().send();
            }
        }

        /**
         * Zeroing both the wall-clock and the nano time after sending lets the next start open a
         * fresh session with new times.
         */
        public static void stop() {
            if (SessionStart.getStartTime() > 0) {
                new SessionEnd().send();
                SessionStart.setStartTime(0);
                SessionStart.setStartNanoTime(0);
            }
        }
    }

    /**
     * Singleton timer that ends the analytics session once the brand's no-face idle seconds pass
     * without stop being called. idleSeconds is read once when the instance is built, so a later
     * brand change does not change the delay.
     */
    public static class NoFaceIdleHelper {
        private boolean running;
        /**
         * Read from getBrandSetting on the first getInstance call; a value of 0, which the default
         * brand has, turns the helper off through canStart.
         */
        private final int idleSeconds = ConsultationModeUnit.getBrandSetting().getNoFaceIdleSeconds();
        private final Runnable timeoutRunnable;

        private NoFaceIdleHelper() {
            // One Runnable kept for the helper's whole life, so stop can remove exactly the
            // callback that start posted.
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

        /**
         * False while a countdown is already pending, so onCameraResume does not restart a running
         * timer and push its deadline back.
         */
        public boolean canStart() {
            return idleSeconds != 0 && !isRunning();
        }

        /**
         * Main-thread only: the assertion logs a violation but does not block it. Calling stop
         * first keeps at most one timeout pending; for example idleSeconds 30 posts onTimeout
         * 30000 ms later.
         */
        public void start() {
            new ThreadAssert.Builder().setMessage("NoFaceIdleHelper.start()").mainThreadOnly().logOnFailure().check();
            stop();
            running = true;
            Globals.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        /**
         * Removing a callback that was never posted has no effect, so stop may be called at any
         * time, including before any start.
         */
        public void stop() {
            running = false;
            Globals.removeCallbacks(timeoutRunnable);
        }

        /**
         * Lazy holder: the instance, and with it the idleSeconds read, is created on the first
         * getInstance call, and JVM class initialization runs that once even with concurrent
         * callers.
         */
        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    /**
     * Selects which block BrandSetting getters read: DEFAULT answers from the brand's own fields,
     * SHADE_FINDER from the fields of its ShadeFinder.
     */
    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER,
        ;
    }

    /**
     * Static, so it is shared by every BrandSetting instance at once; setCameraMode changes it and
     * resetSelection puts it back to DEFAULT.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public static void setCameraMode(CameraMode mode) {
        cameraMode = mode;
    }

    public static boolean isShadeFinderMode() {
        return CameraMode.SHADE_FINDER == cameraMode;
    }

    /**
     * Compares the brand's brandWallStyle with DEFAULT_BRAND_WALL, which is 2; any other value
     * counts as changed.
     */
    public static boolean isBrandWallChanged() {
        return BrandSetting.DEFAULT_BRAND_WALL != getBrandSetting().getBrandWall();
    }

    @Nullable
    private static JSONObject cachedConfig;

    /**
     * The trial length comes from getTrialDays. Example: 7 days and an activate time T expire once
     * the clock passes T + 604800000 ms. A brand with 0 days is not limited and never expires
     * through this check.
     */
    private static boolean isExpiredTrial() {
        long millis = TimeUnit.DAYS.toMillis(getBrandSetting().getTrialDays());
        long brandTime = QuickLaunchDefaults.getActivateTime();
        return getBrandSetting().isTrialLimited() && System.currentTimeMillis() > brandTime + millis;
    }

    /**
     * Preview mode is a stored flag, so it survives restarts until setPreviewMode turns it off.
     */
    public static boolean isPreviewMode() {
        return QuickLaunchDefaults.isPreviewMode();
    }

    public static void setPreviewMode(boolean isEnabled) {
        logTest(TAG, "setPreviewMode " + isEnabled, new NotAnError());
        QuickLaunchDefaults.setPreviewMode(isEnabled);
    }

    /**
     * The edit room is enabled exactly when the brand does not skip it for the current camera
     * mode, and only inside consultation mode.
     */
    public static boolean isEditRoomEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && getBrandSetting().isEditRoomEnabled();
    }

    public static boolean isTryLooksEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getTryLooksLink());
    }

    // True when the brand link points at the try-looks page, either by host or by action path.
    public static boolean isTryLooksLink() {
        // An empty link, or being outside consultation mode, means no try-looks link at all.
        String link = getBrandSetting().getTryLooksLink();
        if (!QuickLaunchDefaults.isConsultationMode() || TextUtils.isEmpty(link)) {
            return false;
        }
        Uri uri = Uri.parse(link);
        // The variable named scheme holds the URI host, not its scheme; both comparisons below use
        // that host.
        String scheme = uri.getHost();
        List<String> paths = uri.getPathSegments();
        // For the action host, the first path segment decides, compared ignoring case; paths must
        // be non-empty before get(0) is read below.
        boolean schemeStart = Globals.getInstance().getString(R.string.action).equals(scheme) && !CollectionUtils.isEmpty(paths);

        // Example: a link whose host equals the host_trylooks string passes on the host alone,
        // while a link with the action host passes only when its first segment is the try-looks
        // segment.
        return Globals.getInstance().getString(R.string.host_trylooks).equals(scheme) ||
                (schemeStart && Globals.getInstance().getString(R.string.a_trylooks).equalsIgnoreCase(paths.get(0)));
    }

    public static boolean isGuidLinkEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getGuidLink());
    }

    /**
     * The guide link takes over unless an expired trial has a downloaded expired-brand page, in
     * which case that page wins.
     */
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

    /**
     * cmsId is compared as text against the brand wall ids turned into strings, so 42 matches the
     * id 42 but 042 does not.
     */
    public static boolean isInCmsIds(String cmsId) {
        List<String> ids = getBrandSetting().getCmsIds();
        return QuickLaunchDefaults.isConsultationMode() && !CollectionUtils.isEmpty(ids) && ids.contains(cmsId);
    }

    /**
     * getLiveCategories holds hidden categories, so this is true when hair color is not hidden. A
     * brand parsed from JSON starts that list with the four default hidden categories, HAIR_COLOR
     * among them.
     */
    public static boolean isHairColorAllowed() {
        return QuickLaunchDefaults.isConsultationMode() &&
                !getBrandSetting().getLiveCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    /**
     * The brand fields below are plain pass-throughs to QuickLaunchDefaults, so each value
     * persists across restarts until overwritten.
     */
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
        return QuickLaunchDefaults.getExpirationTime();
    }

    /**
     * Does nothing for an activity PromisedTaskUtils reports as invalid, so a late network
     * callback after the activity is gone shows no dialog.
     */
    public static void showAlreadyEnabledError(@NonNull final Activity activity, @Nullable final DialogInterface.OnClickListener listener) {
        if (PromisedTaskUtils.isValid(activity)) {
            new AlertDialog.AlertDialogBuilder(activity).noTitle().setMessage(R.string.business_error_already_enabled).setPositiveButton(R.string.dialog_Ok, listener).show();
        }
    }

    /**
     * One dialog instance for the whole process. isAdded guards against showing it twice, and each
     * show reconfigures it, so the listener always refers to the activity of the latest call.
     */
    private static final HintInputTextDialog brandIdDialog = new HintInputTextDialog();

    /**
     * Prefills the current brand guid. Only FragmentActivity hosts are handled; other activities,
     * a null or destroyed fragment manager and an already added dialog all return without showing
     * anything.
     */
    public static void showBrandIdDialog(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support) {
        String defaultText = QuickLaunchDefaults.getBrandGuid();
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm == null) {
                return;
            }
            if (fm.isDestroyed()) {
                return;
            }
            if (brandIdDialog.isAdded()) {
                return;
            }
            brandIdDialog.setHintResId(R.string.brand_id_enter_hint);
            brandIdDialog.setInitialText(defaultText);
            brandIdDialog.setMaxLength(Integer.MAX_VALUE);
            brandIdDialog.setButton1TextResId(R.string.dialog_Ok);
            brandIdDialog.setButton2TextResId(R.string.dialog_Cancel);
            brandIdDialog.setListener(new HintInputTextDialog.InputActionListener() {
                @Override
                public boolean onButton1Click(View button, String text) {
                    // All whitespace is stripped before use, so ' ab c ' becomes abc. Entering the
                    // current guid again sends no request.
                    String brandId = text.replaceAll("\\s+", "");
                    String old = QuickLaunchDefaults.getBrandGuid();
                    if (!TextUtils.equals(brandId, old)) {
                        // The activation answer arrives on the main thread. An OK status opens the
                        // brand with the default config; any other status, or a failed request,
                        // shows the already-enabled message.
                        new NetworkApi.ActivateBrandTask(brandId, getDeviceId(), QuickLaunchPreferenceHelper.getAdvertisingId()).fetch().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(response -> onActivateResponse(activity,
                                support,
                                brandId,
                                response), t -> onActivateError(activity, t));
                    }
                    return true;
                }

                private void onActivateResponse(final @NonNull Activity activity, final @NonNull BaseFragmentActivity.Support support, final String text, final BrandActivationResponse response) throws Exception {
                    if (response.getStatus() == YMKNetworkAPI.ResponseStatus.OK) {
                        showBrandWithId(activity, support, text);
                    } else {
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
                    return false;
                }
            });
            // Clears a dismiss listener that an earlier show may have left on the shared dialog
            // instance.
            brandIdDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);

            FragmentTransaction ft = fm.beginTransaction();
            // Removes any fragment still registered under the same tag before showing the dialog
            // again.
            Fragment prev = fm.findFragmentByTag("HintInputTextDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Showing after the state is saved would commit a fragment transaction at that point,
            // which FragmentManager rejects; in that case the dialog is simply not shown.
            if (!fm.isStateSaved()) {
                ft.addToBackStack(null);
                brandIdDialog.show(fm, "HintInputTextDialog");
            }
        }
    }

    /**
     * Callers must catch RuntimeException: it is thrown for a non-business package or a non-trial
     * brand, and when the trial is still running but its info was already shown. An expired trial
     * returns a non-cancelable contact-us dialog on every call; a running one returns an info
     * dialog that marks itself shown once displayed.
     */
    public static AlertDialog showTrialDialog(@NonNull final Activity activity, @NonNull final DialogInterface.OnDismissListener dismissListener) {
        if (!PackageUtils.isBusinessPackage() || !getBrandSetting().isTrial()) {
            throw new RuntimeException("Not a trial");
        }
        long millis = getTrialExpireTime();
        // Formatted in the device's default time zone and medium style, not through the UTC
        // dateFormat field.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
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
            throw new RuntimeException("No need to show the dialog");
        }
        AlertDialog dialog = new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.business_trial_title)
                .setMessage(AppContext.getContext().getString(R.string.business_trial_info, date))
                .setPositiveButton(R.string.dialog_Ok, null)
                .setOnDismissListener(dismissListener)
                .create();
        // The shown flag is set when the dialog appears, not when it is created, so a dialog
        // created but never shown lets the info appear on the next call.
        dialog.setOnShowListener(ConsultationModeUnit::onDialogShown);
        return dialog;
    }

    /**
     * Waits for the init-domain task on io, drops the result if the activity's lifecycle ends
     * first, then opens the contact page on the main thread. The emitted value is passed along,
     * but the address opened comes from the init response.
     */
    private static void onContactUsClick(final @NonNull Activity activity, DialogInterface di, final int which) {
        Single
                .fromFuture(YMKNetworkAPI.getInitDomainTask())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(RxHangUpSingle.create(PromisedTaskUtils.lifecycleOf(activity)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(SingleObservers.onSuccess(s -> {
                    openContactUsPage(activity, s);
                }));
    }

    /**
     * Opens nothing when the init response, its business block or its contactUrl is missing or
     * empty.
     */
    private static void openContactUsPage(@NonNull final Activity activity, final String url) throws Exception {
        InitResponse response = YMKInitDomainHandler.getInitResponse();
        if (response != null && response.getBusiness() != null && !TextUtils.isEmpty(response.getBusiness().contactUrl)) {
            ActivityHelper.openUrl(activity, response.getBusiness().contactUrl, false);
        }
    }

    private static void onDialogShown(@NonNull DialogInterface dialog) {
        QuickLaunchDefaults.setTrialInfoShown();
    }

    /**
     * Follows the server the network layer targets now. On the test server the config forces
     * updates, targets TEST_BED and does not skip launch; on production it skips launch and
     * targets PRODUCTION. activate is false in both, and PRODUCTION.activate turns it into true
     * anyway.
     */
    private static BrandConfig buildDefaultConfig() {
        boolean isTestBed = YMKNetworkAPI.isTestServer();
        return new BrandConfig.Builder()
                .setSkipLaunch(!isTestBed)
                .setActivate(false)
                .setForceUpdate(isTestBed)
                .setTestServer(isTestBed)
                .build();
    }

    /**
     * Passes an empty manual id, so requestBrand sends an empty brand id to the activation
     * request.
     */
    public static Completable enterConsultationMode(Activity activity) {
        Log.d(TAG, "start enterConsultationModeWithBuildInBrandID");
        return enterConsultationMode(activity, "");
    }

    /**
     * Completes at once when consultation mode is already on. Otherwise success runs
     * clearAndSetConsultationData with the brand id and the activation time, and every failure
     * reaches the subscriber as a BrandActivationFailedException.
     */
    public static Completable enterConsultationMode(Activity activity, String manualBrandId) {
        Log.d(TAG, "start enterConsultationModeWithBuildInBrandID");
        if (QuickLaunchDefaults.isConsultationMode()) {
            Log.d(TAG, "already in Consultation mode");
            return Completable.complete();
        }

        Log.d(TAG, "start get supported country");
        return requestBrand(activity, manualBrandId, buildDefaultConfig())
                .doOnSuccess(key -> onBrandReady(key))
                .onErrorResumeNext(e -> onBrandError(e))
                .ignoreElement();
    }

    /**
     * Runs in doOnSuccess, on whatever thread the activation request delivers on.
     */
    private static void onBrandReady(final TimestampedKey key) throws Exception {
        Log.d(TAG, "finish request brand, start clearAndSetConsultationData");
        clearAndSetConsultationData(key.key, key.timestamp);
    }

    /**
     * An error already of the activation type is passed on unchanged; anything else is wrapped
     * with the fixed activation-failed message and kept as its cause.
     */
    private static SingleSource onBrandError(final Throwable error) throws Exception {
        Throwable t = error instanceof ConsultationModeUnit.BrandActivationFailedException ? error : new
                ConsultationModeUnit.BrandActivationFailedException(error);
        return Single.error(t);
    }

    /**
     * Pairs the brand id with System.currentTimeMillis() taken right after the server was
     * activated.
     */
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

    /**
     * An empty id or generic, in any case, skips the network and applies the brand with timestamp
     * 0.
     */
    private static void showBrandWithIdInternal(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support,
                                                final String brandId, @NonNull final ConsultationModeUnit.BrandConfig brandConfig) {
        // Otherwise the analytics session starts, and an empty Session from support stays open
        // until the request ends either way, closed in doFinally.
        if (!TextUtils.isEmpty(brandId) && !"generic".equalsIgnoreCase(brandId)) {
            ClflurryTimer.start();
            // The subscription is handed to support, so it is disposed together with the screen
            // that owns support.
            final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session session = support.openEmptySession();
            support.addDisposable(requestBrand(activity, brandId, brandConfig)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(key -> onBrandLoaded(activity, support, key), error -> onBrandLoadFailed(activity, support, brandId, error)));
        } else {
            applyBrand(activity, support, brandId, 0L);
        }
    }

    /**
     * In-memory copy of the last brand list JSON. applyBrandResponse sets it, and
     * loadBrandSettingsIfEmpty reads it before the saved preference.
     */
    private static JSONObject cachedBrandJson;

    /**
     * Parsed brand list; only its first entry is used as the current brand, and the list object is
     * refilled in place rather than replaced.
     */
    private static final List<BrandSetting> brandSettings = new ArrayList<>();

    /**
     * Result of the latest update check, written each time checkBrandSettingUpdate gets a
     * non-empty list back.
     */
    private static boolean needBrandUpdate = false;

    /**
     * Set by callers, cleared by checkLocationPermission; shouldShowLocationTip also requires
     * consultation mode.
     */
    private static boolean locationTipPending = false;

    private static Boolean checkLastDownloadStatus() throws Exception
    {
        logDebug("Test_Log", "start check last download status");
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isDownloadDone();
    }

    /**
     * Fetches the brand list for the stored brand id on io and compares the first entry's
     * lastModified with the current setting's; for example server 200 against local 150 means an
     * update. An empty brand id fails with an error instead of emitting false.
     */
    private static Single<Boolean> checkBrandSettingUpdate()
    {
        logDebug("Test_Log", "start check brand setting for update");
        String brandId = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getBrandId();
        if (!TextUtils.isEmpty(brandId)) {
            logDebug("Test_Log", "start getBrandSettingsTaskBuilder");
            // The response is mapped to a Pair of the update decision and the response, so
            // handleBrandUpdateResult can save that same response later.
            return RequestBuilderHelper.a(brandId).execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io()).map(new io.reactivex.functions.Function() {
                @Override
                public Object apply(Object response) throws Exception {
                    return checkUpdate((ConsultationModeListResponse) response);
                }

                public Pair<Boolean, ConsultationModeListResponse> checkUpdate(ConsultationModeListResponse response) {
                    ConsultationModeUnit.logDebug("Test_Log", "finish getBrandSettingsTaskBuilder");
                    List<BrandSetting> list = response.getModeUnits();
                    // An empty list from the server counts as no update, and the response is still
                    // passed along in the Pair.
                    if (!CollectionUtils.isEmpty((Collection) list)) {
                        ConsultationModeUnit.needBrandUpdate = isNewer(list.get(0).getLastModified());
                        ConsultationModeUnit.logDebug("Test_Log",
                                "finish check brand setting update , need update " + ConsultationModeUnit.needBrandUpdate);
                        return Pair.create(ConsultationModeUnit.needBrandUpdate, response);
                    }
                    ConsultationModeUnit.logDebug("Test_Log", "finish check brand setting update , need update false");
                    return Pair.create(false, response);
                }

                private boolean isNewer(long lastModified) {
                    // Strictly greater: equal times mean no update. Against the default brand,
                    // whose lastModified is 0, any positive server value counts as newer.
                    return lastModified > ConsultationModeUnit.getBrandSetting().getLastModified();
                }
            }).flatMap((io.reactivex.functions.Function<Pair, SingleSource<? extends Boolean>>) pair -> {
                return handleBrandUpdateResult(pair);
            });
        }
        return Single.error(new RuntimeException("Brand Id is empty!"));
    }

    /**
     * Order matters: deleteOldFiles finishes before saveBrandSetting swaps in the new setting.
     * deleteOldFiles collects the old setting's look guids when it is called here, which is why
     * the swap has to wait for it.
     */
    private static SingleSource handleBrandUpdateResult(Pair pair) throws Exception
    {
        boolean needUpdate = (Boolean) Objects.requireNonNull(pair.first);
        ConsultationModeListResponse response = (ConsultationModeListResponse) pair.second;
        if (needUpdate) {
            logDebug("Test_Log", " need update start delete old files");
            // The save runs from a Runnable after the deletions complete, and the Single then
            // emits true.
            return deleteOldFiles().andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> {
                saveBrandSetting(response);
            })).toSingleDefault(Boolean.valueOf(true));
        }
        logDebug("Test_Log", "don't need update");
        return Single.just(Boolean.valueOf(false));
    }

    /**
     * Applies the response to the in-memory cache and writes the cached JSON to the preference.
     * When applyBrandResponse rejects an empty list, the previous JSON is written back unchanged.
     */
    private static void saveBrandSetting(ConsultationModeListResponse response)
    {
        logDebug("Test_Log", "after delete old files, start save brand setting to json");
        if (response != null) {
            applyBrandResponse(response);
            QuickLaunchPreferenceHelper.QuickLaunchDefaults.setBrandJson(getCachedBrandJson());
        }
        logDebug("Test_Log", "finish save brand setting to json");
    }

    /**
     * Collects the current brand's look guids now, when the Completable is built, not when it
     * runs.
     */
    private static io.reactivex.Completable deleteOldFiles()
    {
        List<LookBannerInfo> list = getBrandSetting().getLookBannerInfos();
        Collection<String> guids = new ArrayList<>();
        for (LookBannerInfo info : list) {
            guids.add(info.getGuid());
        }
        logDebug("Test_Log", "create delete file completable");
        // merge subscribes to every source at once and completes when all of them finish; an error
        // from any one of them fails the whole merge.
        return io.reactivex.Completable.merge(ImmutableList.of(ConsultationPhotoUnit.deleteFiles(),
                WebPageDownloader.downloadAllWebPages(),
                ConsultationLookHowToUnit.deleteFiles(guids),
                ConsultationVideoUnit.deleteFiles(),
                ConsultationMakeupUnit.deleteFiles(),
                ConsultationProductUnit.deleteFiles(),
                ConsultationConfig.deleteFiles(), clearCachesCompletable()));
    }

    /**
     * Wraps clearCaches so it runs at subscription time as part of the merge, not when
     * deleteOldFiles builds the chain.
     */
    private static io.reactivex.Completable clearCachesCompletable()
    {
        return io.reactivex.Completable.fromRunnable((Runnable) () -> {
            clearCaches();
        });
    }

    /**
     * Keeps the previous brand and returns false when the server sends no mode units; otherwise
     * replaces both the JSON and the parsed list, so the two stay in step.
     */
    public static boolean applyBrandResponse(ConsultationModeListResponse mode)
    {
        if (mode.getModeUnits().isEmpty())
            return false;
        cachedBrandJson = mode.getJson();
        setBrandSettings(mode.getModeUnits());
        return true;
    }

    /**
     * Emptying the parsed list as well means the next getBrandSetting rebuilds it from the saved
     * preference JSON, if there is one.
     */
    private static void clearBrandCache()
    {
        cachedBrandJson = null;
        setBrandSettings(Collections.<BrandSetting>emptyList());
    }

    /**
     * Drops the cached JSON responses and the makeup item tree, so content of an old brand is not
     * served after a brand update.
     */
    private static void clearCaches() {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        MakeupItemTreeManager.INSTANCE.cleanCache();
    }

    private static JSONObject getCachedBrandJson()
    {
        return cachedBrandJson;
    }

    /**
     * Clears and refills the one static list in place; the list object itself never changes.
     */
    private static void setBrandSettings(List<BrandSetting> paramList)
    {
        brandSettings.clear();
        brandSettings.addAll(paramList);
    }

    /**
     * Rebuilds only when the list is empty, and the in-memory JSON wins over the saved preference
     * JSON. When both are missing or parse to nothing the list stays empty, so every later call
     * tries again.
     */
    private static void loadBrandSettingsIfEmpty()
    {
        if (brandSettings.isEmpty())
        {
            JSONObject json = getCachedBrandJson();
            if (json != null)
            {
                setBrandSettings(BrandSetting.parseBrandList(json));
            }
            else
            {
                json = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getBrandJson();
                if (json != null)
                {
                    setBrandSettings(BrandSetting.parseBrandList(json));
                }
            }
        }
    }

    /**
     * Returns the first brand, or the shared DEFAULT instance while none is loaded; callers test
     * for DEFAULT by identity through isDefaultBrand.
     */
    public static BrandSetting getBrandSetting()
    {
        loadBrandSettingsIfEmpty();

        return brandSettings.isEmpty() ? BrandSetting.DEFAULT : brandSettings.get(0);
    }

    public static boolean isDefaultBrand(BrandSetting paramBrandPlus)
    {
        return paramBrandPlus == BrandSetting.DEFAULT;
    }

    /**
     * Bridges the callback-based upload into a ListenableFuture. The future fails when the upload
     * info cannot be created, when the result is null or on any error code, and otherwise
     * completes with the original URL.
     */
    public static ListenableFuture<Uri> uploadFile(final String localPath) {
        final SettableFuture future = SettableFuture.create();
        NetworkFile.UploadFileInfo file = NetworkFile.createUploadFile(localPath, new FileMetadata());
        if (file == null) {
            future.setException(new IllegalStateException("file is null"));
            return future;
        }

        // The brand's file type sets the upload's lifetime through getFileType, for example 7
        // stored days gives TTL7.
        NetworkFile.uploadFile("", getBrandSetting().getFileType(), file).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
            @Override
            public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult result) {
                if (result == null) {
                    future.setException(new IllegalStateException("result is null"));
                } else {
                    Log.debug("ConsultationModeUnit", "uploadFile#success, url:" + result.originalUrl);
                    future.set(result.originalUrl);
                }
                return result;
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                Log.e("ConsultationModeUnit", "uploadFile#onError, code: " + errorCode);
                future.setException(new IllegalStateException("has error code" + errorCode));
            }
        });

        return future;
    }

    /**
     * Maps the upload response's URL string to a Uri; a failing request reaches the subscriber as
     * an error.
     */
    public static Single<Uri> uploadFileToUri(File file) {
        return new NetworkApi.UploadFileWithMetaTask(file)
                .fetch()
                .map(fileInfo -> {
                    return parseUri(fileInfo);
                });
    }

    private static Uri parseUri(UploadFileResponse fileInfo) throws Exception {
        return Uri.parse(fileInfo.getUrl());
    }

    /**
     * Downloads a QR image for the given location and completes the future with the local file
     * path, or fails straight away when the server misc block or its qrCode is missing.
     */
    public static ListenableFuture<Uri> fetchQrCodeUri(long consultationId, Uri location) {
        final SettableFuture qrCodeUriFuture = SettableFuture.create();
        if (NetworkManager.misc != null && NetworkManager.misc.qrCode != null) {
            // The location is appended as is after url=, so an endpoint E and location L give
            // E?url=L.
            String qrCodeUri = NetworkManager.misc.qrCode + "?url=" + location;
            YMKNetworkAPI.QrCodeRequest request = new YMKNetworkAPI.QrCodeRequest(consultationId, "photo_qrcode", URI.create(qrCodeUri));
            new FileDownloadTasks.ThumbnailDownloadTask(request)
                    .fetch()
                    .subscribe((io.reactivex.functions.Consumer<File>) file -> {
                        onQrCodeDownloaded(qrCodeUriFuture, file);
                    }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
                        onQrCodeDownloadFailed(qrCodeUriFuture, throwable);
                    });
        } else {
            qrCodeUriFuture.setException(new IllegalStateException("misc or misc.qrCode is null"));
        }
        return qrCodeUriFuture;
    }

    private static void onQrCodeDownloaded(SettableFuture future, File file) throws Exception {
        Log.debug("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
        // The local file path is parsed as a Uri that carries no scheme.
        future.set(Uri.parse(file.getPath()));
    }

    private static void onQrCodeDownloadFailed(SettableFuture future, Throwable throwable) throws Exception {
        Log.e("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", throwable);
        future.setException(throwable);
    }

    /**
     * Does nothing when no session is open. Otherwise a pending idle timeout is cancelled first,
     * so it cannot fire after the session is stopped here.
     */
    public static void endSessionTimers()
    {
        if (SessionStart.getStartTime() > 0L) {
            if (ConsultationModeUnit.NoFaceIdleHelper.getInstance().isRunning()) {
                ConsultationModeUnit.NoFaceIdleHelper.getInstance().stop();
            }
            ClflurryTimer.stop();
        }
    }

    /**
     * Needs the brand's share page flag and the downloaded share page file to exist on disk.
     */
    public static boolean isSharePageReady()
    {
        return (getBrandSetting().sharePageEnabled) && (WebPageDownloader.getSharePageFile() != null) && (WebPageDownloader.getSharePageFile().exists());
    }

    public static void setLocationTipPending(boolean paramBoolean)
    {
        locationTipPending = paramBoolean;
    }

    public static boolean shouldShowLocationTip()
    {
        return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) && (locationTipPending);
    }

    /**
     * Returns at once for an activity that fails the checker. Clearing the pending flag before the
     * permission check means the tip is handled once per request, whether or not permission is
     * missing.
     */
    public static void checkLocationPermission(Activity paramActivity)
    {
        if (!PermissionChecker.of(paramActivity).pass())
            return;
        setLocationTipPending(false);
        if (!PermissionUtils.hasPermissions(paramActivity, Collections.singleton(Manifest.permission.ACCESS_FINE_LOCATION)))
            new AlertDialog.AlertDialogBuilder(paramActivity).setDefaultStyle().setMessage(R.string.location_permission_fail).setPositiveButton(R.string.dialog_Ok, null).show();
    }

    /**
     * Only the photo makeup camera type drives the session timer from here; other camera types
     * leave it alone.
     */
    public static void startAnalyticsTimer() {
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP)
            ConsultationModeUnit.ClflurryTimer.start();
    }

    public static void stopAnalyticsTimer() {
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP)
            ConsultationModeUnit.ClflurryTimer.stop();
    }

    /**
     * With an action URL, tries to launch it and shows an unsupported-link dialog on any
     * throwable; without one, opens the launcher. Outside consultation mode, or for an activity
     * that fails the checker, nothing happens.
     */
    public static void openBrandActionUrl(Activity activity) {
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && PermissionChecker.of(activity).pass()) {
            if (getBrandSetting().hasActionUrl()) {
                try {
                    ActionUrlHelper.startActivityByActionUrl(getBrandSetting().getActionUrl(), activity, new Intent());
                } catch (Throwable throwable) {
                    Log.debug("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                    ConsultationLogger.logDebugWithError("ConsultationModeUnit",
                            "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                    ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                            (dialog, which) -> onDismissClicked(dialog, which));
                }
            } else {
                ActivityHelper.openLauncher((Context) activity);
            }
            return;
        }
    }

    private static void onDismissClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns true whenever the page is enabled and the activity passes the checker, even when it
     * only showed the no-network dialog, whose retry calls this method again.
     */
    public static boolean openConsultationPage(Activity activity) {
        if (PermissionChecker.of(activity).pass() && isConsultationPageEnabled()) {
            if (YMKNetworkAPI.isNetworkAvailable()) {
                // Adds umaId and isActive query parameters, for example ending in isActive=true
                // for an activated brand in consultation mode.
                openWebPage(activity,
                        Uri.parse(getBrandSetting().getConsultationPageUrl()).buildUpon()
                                .appendQueryParameter("umaId", UMAUniqueID.getId(AppContext.get()))
                                .appendQueryParameter("isActive", Boolean.toString(isActive())).build().toString(), true);
                // A launcher activity is finished after the page opens, so going back does not
                // return to it.
                if (activity instanceof LauncherActivity) {
                    activity.finish();
                }
            } else {
                new AlertDialog.AlertDialogBuilder(activity).setDefaultStyle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.more_retry, (dialog, which) -> onRetryClicked(activity, dialog, which)).show();
            }
            return true;
        }
        return false;
    }

    private static void onRetryClicked(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        openConsultationPage(activity);
    }

    public static boolean isQrCodePageAvailable()
    {
        return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) && (WebPageDownloader.hasQrCodePage());
    }

    public static boolean isBrandPageEnabled()
    {
        return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) && (getBrandSetting().isBrandPageEnabled());
    }

    /**
     * Needs consultation mode, the brand's store filter flag and a stored store id.
     */
    public static boolean canShowConsultation()
    {
        return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) && (getBrandSetting().isEnableStoreFilter()) && (!TextUtils.isEmpty(ConsultationConfig.getStoreId()));
    }

    /**
     * A stored splash time of 0 or less means unset and never counts as reached.
     */
    public static boolean isSplashTimeReached()
    {
        return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSplashTime() > 0L) && (System.currentTimeMillis() > QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSplashTime());
    }

    /**
     * Active once the splash time has passed or when the promo flag is stored.
     */
    public static boolean isPromoActive()
    {
        return (isSplashTimeReached()) || (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isPromoFlagSet());
    }

    /**
     * The selected brand wins; an empty selection falls back to the default brand id.
     */
    public static String getStoredBrandId() {
        String selectedBrandId = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSelectedBrandId();
        return !TextUtils.isEmpty(selectedBrandId) ? selectedBrandId : QuickLaunchPreferenceHelper.QuickLaunchDefaults.getDefaultBrandId();
    }

    /**
     * Each message goes to three sinks: logcat, the consultation log and the video consultation
     * log.
     */
    public static void logDebug(String tag, String msg) {
        Log.debug(tag, msg);
        ConsultationLogger.logDebug(tag, msg);
        VideoConsultationUtility.VideoConsultationLogger.info(tag, msg);
    }

    public static void logDebugWithError(String tag, String msg, Throwable throwable) {
        Log.debug(tag, msg, throwable);
        ConsultationLogger.logDebugWithError(tag, msg, throwable);
        VideoConsultationUtility.VideoConsultationLogger.info(tag, msg + ":" + throwable);
    }

    /**
     * Unlike the two debug variants, errors are not sent to the video consultation log.
     */
    public static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        ConsultationLogger.logErrorWithThrowable(tag, msg, throwable);
    }

    /**
     * Turns each allowed language text into a language code. An empty allowed list falls back to a
     * single-entry collection holding the display name resolver's value.
     */
    public static Collection<String> getLanguageCodes()
    {
        List<String> languages = getBrandSetting().getAllowLangs();
        Collection codilicionList = Lists.newArrayList();

        for (String lang : languages) {
            codilicionList.add(DeviceInfo.toLanguageCode(LocaleUtils.parseLocale(lang)));
        }
        return CollectionUtils.isEmpty(codilicionList) ? Collections.singleton(DisplayNameResolver.resolveDisplayName()) : codilicionList;
    }

    /**
     * A none sku has no title and yields an empty string; otherwise the title comes from the color
     * name helper.
     */
    public static String getColorSkuTitle(BeautyMode beautyMode, SkuController.ColorSku colorSku) {
        if (!colorSku.isNone()) {
            return ColorNameHelper.getColorInfo(beautyMode, colorSku.getId()).getName();
        }
        return "";
    }

    /**
     * Looks up the brand's patternName map by pattern id; unknown ids and an empty map give an
     * empty string.
     */
    public static String getPatternName(SkuController.PatternData patternData)
    {
        Map<String, String> userHaid = getBrandSetting().getPatternNames();
        String content = "";
        if (CollectionUtils.isEmpty(userHaid))
            return content;
        if (userHaid.containsKey(patternData.getId())) content = userHaid.get(patternData.getId());

        return content;
    }

    /**
     * A missing local file emits an empty string instead of an error, so callers treat an empty
     * URL as no upload.
     */
    public static Single<String> uploadForAi(String localPath)
    {
        File localFile = new File(localPath);
        if (!localFile.exists())
        {
            Log.debug("ConsultationModeUnit", "UploadForAI localPath file doesn't exist");
            return Single.just("");
        }

        return new NetworkApi.UploadSingleFileTask(localFile)
            .fetch()
            .map(UploadFileResponse::getUrl);
    }

    /**
     * Skips the request without a key, a token or a network. The request bypasses the cache, its
     * response is discarded and any error is swallowed, so the returned Completable never fails.
     */
    public static io.reactivex.Completable refreshRemoteStatus()
    {
        String statusKey = getStatusKey();
        String statusToken = getStatusToken();
        if (!TextUtils.isEmpty(statusKey) && !TextUtils.isEmpty(statusToken) && YMKNetworkAPI.isNetworkAvailable()) {
            return new NetworkApi.StatusTask(statusKey, statusToken)
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).fetch().ignoreElement().onErrorComplete();
        }
        return io.reactivex.Completable.complete();
    }

    /**
     * Same open and close rule as ClflurryTimer, on the same SessionStart fields, so the two
     * classes share one session.
     */
    public static final class Session {
        public static void start() {
            if (SessionStart.getStartTime() == 0L) {
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setStartNanoTime(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void end() {
            if (SessionStart.getStartTime() > 0L) {
                new SessionEnd().send();
                SessionStart.setStartTime(0L);
                SessionStart.setStartNanoTime(0L);
            }
        }
    }

    /**
     * Runs only for a stored brand id flagged for activation at launch and not yet activated.
     */
    public static Completable activateBrandAtLaunch(final Activity activity) {
        final String brandId = getBrandId();
        if (!TextUtils.isEmpty(brandId)
                && isActivateAtLaunch() && !isBrandActivated()) {
            testLog("Test_Log", "activateBrandAtLaunch");
            // Online, the busy indicator is hidden on either outcome, the launch flag is cleared
            // on io, and errors are swallowed so startup goes on.
            if (isOnlineActivation()) {
                return activateBrand(brandId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(error -> onActivationError(activity, error))
                        .doOnSuccess((Consumer<BrandActivationResponse>) response -> onActivationSuccess(activity, response))
                        .observeOn(Schedulers.io())
                        .doFinally((Action) ConsultationModeUnit::finishActivation)
                        .ignoreElement()
                        .onErrorComplete();
            } else {
                // Offline, the brand is marked active locally without asking the server, and the
                // launch flag is still cleared.
                activateBrandOffline(brandId);
                return Completable.fromAction((Action) ConsultationModeUnit::finishActivation).subscribeOn(Schedulers.io());
            }
        }
        return Completable.complete();
    }

    /**
     * Only BaseFragmentActivity has the counted busy indicator; other activities are left as they
     * are.
     */
    private static void onActivationError(final Activity activity, final Throwable error) throws Exception {
        if (activity instanceof BaseFragmentActivity) ((BaseFragmentActivity) activity).hideBusyIndicatorCounted();
    }

    private static void onActivationSuccess(final Activity activity, final BrandActivationResponse response) throws Exception {
        if (activity instanceof BaseFragmentActivity) ((BaseFragmentActivity) activity).hideBusyIndicatorCounted();
    }

    /**
     * Registration runs on the main thread. The listener resets downloads when the registry sees a
     * mode id different from the one registered before.
     */
    public static Completable applyBrandSetting() {
        return Completable.fromRunnable(ConsultationModeUnit::doApplyBrandSetting)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void doApplyBrandSetting() {
        final BrandSetting brandSetting = getBrandSetting();

        SettingsRegistry.register(new SettingsRegistry.Config.Builder()
                .setModeId(brandSetting.modeId)
                .setListener(new BrandSettingListener(brandSetting))
                .build());
    }

    /**
     * Told when the brand setting's mode differs from the one registered before: what was
     * downloaded for the old mode no longer fits, so it is forgotten and fetched again on the next
     * download.
     */
    private static final class BrandSettingListener implements SettingsRegistry.Listener {
        private final BrandSetting brandSetting;

        BrandSettingListener(final BrandSetting brandSetting) {
            this.brandSetting = brandSetting;
        }

        @Override
        public void onModeChanged(long oldModeId, long newModeId) {
            log(TAG, "brand " + brandSetting.getBrandId() + " mode changed from " + oldModeId + " to " + newModeId + ", reset downloads");
            QuickLaunchDefaults.reset();
        }
    }

    /**
     * Order matters: the analytics API key is switched before the periodic senders start, so their
     * first flush already uses the consultation key.
     */
    public static CompletableSource setupConsultationMode() {
        return Completable.fromAction(ConsultationModeUnit::switchApiKey)
                .andThen(Completable.fromAction(ConsultationModeUnit::registerPeriodicTasks));
    }

    private static void switchApiKey() throws Exception {
        Log.debug("ConsultationModeUnit", "Api key changed because of enter CM");
        CLFlurryAgentHelper.changeApiKey();
    }

    /**
     * Both timers are registered as activity lifecycle callbacks on the application. The event
     * interval is flushDelayInterval in milliseconds; the device status interval comes from the
     * test config in minutes.
     */
    private static void registerPeriodicTasks() throws Exception {
        Log.debug("ConsultationModeUnit", "register PeriodicalEventSender");
        Globals.getInstance()
                .registerActivityLifecycleCallbacks(new ActivityForegroundTimer.ActivityForegroundTimerBuilder(
                        new ActivityForegroundTimer.NamedTask("PeriodicalEventSender", () -> flushEvents()), getBrandSetting().getEventSendingInterval(), TimeUnit.MILLISECONDS).buildAndStart());
        Globals.getInstance()
                .registerActivityLifecycleCallbacks(new ActivityForegroundTimer.ActivityForegroundTimerBuilder(
                        new ActivityForegroundTimer.NamedTask("PeriodicalDeviceStatusChecking",
                            ConsultationStatusMonitor::checkDeviceStatus),
                        Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).intValue(), TimeUnit.MINUTES).buildAndStart());
    }

    /**
     * Queues a heartbeat carrying the brand and store ids before flushing.
     */
    private static void flushEvents() {
        Log.debug("PeriodicalEventSender", "UMA.flush");
        new YMKHeartbeatEvent.Builder(YMKHeartbeatEvent.Operation.FLUSH).setInfo(getHeartbeatInfo()).send();
        // The 500 ms pause sits between queuing the heartbeat and UMA.flush; an interrupted or
        // failed sleep is logged and the flush still runs.
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (final Throwable error) {
            Log.e("ConsultationModeUnit", "PeriodicalEventSender sleep before flush event error", error);
        }
        UMA.flush();
    }

    /**
     * Skipped when the migration app is installed or outside consultation mode.
     */
    public static void showMigrationDialog(final Activity activity) {
        if (!PackageUtils.isMigrationAppInstalled() && QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            final DialogInterface.OnClickListener listener = (di, which) -> onMigrationDownloadClicked(activity, di, which);
            switch (migration) {
                case 1:
                    // Stage 1 shows a download prompt with a next-time button, and only until it
                    // has been displayed once.
                    if (!isMigrationDialogShown()) {
                        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.migration_dialog_title)
                                .setPositiveButton(R.string.common_download_now, listener)
                                .setNegativeButton(R.string.common_next_time, (di, which) -> onNextTimeClicked(di, which))
                                .setMessage(R.string.migration_dialog_message_during)
                                .setCancelable(false).create();
                        dialog.setOnShowListener(di -> onMigrationDialogShown(di));
                        dialog.show();
                    }
                    break;
                // Stage 2 shows a non-cancelable prompt with only the download button, and on
                // every call.
                case 2:
                    new AlertDialog.Builder(activity).setNoTitle()
                            .setPositiveButton(R.string.common_download_now, listener)
                            .setMessage(R.string.migration_dialog_message_after_launcher)
                            .setCancelable(false).show();
                    break;
                default:
                    break;
            }
        }
    }

    private static void onMigrationDownloadClicked(final Activity activity, final DialogInterface di, final int which) {
        PackageUtils.launchStorePage(activity, "xxxxxxxxxxxxxx", "", "");
    }

    private static void onMigrationDialogShown(final DialogInterface di) {
        setMigrationDialogShown();
    }

    /**
     * Stage 0 goes straight on to the launcher; stages 1 and 2 show the download prompt instead
     * and do not continue the launch. An installed migration app skips both.
     */
    public static void checkMigration(final Activity activity, final BaseFragmentActivity.Support support) {
        if (PackageUtils.isMigrationAppInstalled()) {
            return;
        }
        switch (migration) {
            case 0:
                continueLaunch(activity, support);
                break;
            case 1:
            case 2:
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.migration_dialog_title)
                        .setPositiveButton(R.string.common_download_now,
                                (di, which) -> onSupportDownloadClicked(activity, di, which))
                        .setMessage(R.string.migration_dialog_message_during)
                        .show();
                break;
            default:
                break;
        }
    }

    private static void onSupportDownloadClicked(final Activity activity, final DialogInterface di, final int which) {
        PackageUtils.launchStorePage(activity, "xxxxxxxxxxxxxx", "", "");
    }

    public static Single<String> createSecretPage() {
        if (AccountManager.getAccount() == null
                || StringUtils.isEmpty(AccountManager.getAccount().uniqueId)) {
            return Single.error(new RuntimeException("BC account not logged in!"));
        }

        return new NetworkApi.FetchItemTask(AccountManager.getAccount().uniqueId)
                .fetch()
                .map(new Function() {
                    @Override
                    public Object apply(Object response) throws Exception {
                        return createPage((BrandListResponse2) response);
                    }

                    // Scheme and authority come from app resources; the query carries BrandId,
                    // Server set to production or testbed, Activate=false and
                    // requiredAppVer=5.46.0.
                    private Uri buildEntryUri(String brandId, boolean production) {
                        return new Uri.Builder()
                                .scheme(ApplicationHolder.getContext().getString(R.string.appscheme))
                                .authority(ApplicationHolder.getContext().getString(R.string.host_consultation))
                                .appendQueryParameter("BrandId", brandId)
                                .appendQueryParameter("Server", production ? "production" : "testbed")
                                .appendQueryParameter("Activate", "false").appendQueryParameter("requiredAppVer", "5.46.0")
                                .build();
                    }

                    // HTML-escapes brand text so ids and descriptions cannot break the table
                    // markup; null stays null and String.format then prints it as the word null.
                    private String escapeHtml(String text) {
                        return text == null ? null : TextUtils.htmlEncode(text);
                    }

                    private void writeHeaderRow(Writer writer) throws IOException {
                        writer.append("<tr>\n");
                        writer.append("<td style=\"width: 20%;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Brand Id</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 40%;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Description</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Test Server</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Production</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("</tr>\n");
                    }

                    // A brand on neither server still gets a row, with N/A in both server columns.
                    private void writeBrandRow(Writer writer, BrandListResponse2.Brand brand) throws IOException {
                        writer.append("<tr>\n");
                        writer.append("<td style=\"width: 20%;\">\n");
                        writer.append(String.format("<h1>%s</h1>", escapeHtml(brand.brandId)));
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 40%;\">\n");
                        writer.append(String.format("<h1>%s</h1>", escapeHtml(brand.description)));
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        if (brand.testbed) {
                            writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                    buildEntryUri(brand.brandId, false).toString()));
                        } else {
                            writer.append("<h1>N/A</h1>\n");
                        }
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        if (brand.production) {
                            writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                    buildEntryUri(brand.brandId, true).toString()));
                        } else {
                            writer.append("<h1>N/A</h1>\n");
                        }
                        writer.append("</td>\n");
                        writer.append("</tr>\n");
                    }

                    // Rows follow the order of the server's brand list, after the fixed header
                    // row.
                    public String createPage(BrandListResponse2 response) throws Exception {
                        if (response != null && !CollectionUtils.isEmpty(response.getBrands())) {
                            File file = new File(ApplicationHolder.getContext().getCacheDir().getPath() + File.separator
                                    + "cm_secret.html");
                            // An old page is deleted first so each call writes a fresh file rather
                            // than appending to the previous one.
                            if (file.exists()) {
                                file.delete();
                            }
                            file.createNewFile();
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            writer.append("<!doctype html>\n");
                            writer.append("<html>\n");
                            writer.append("<head><title></title></head>");
                            writer.append("<body>\n");
                            writer.append("<table border=\"1\" style=\"border-collapse: collapse; width: 100%;\">\n");
                            writer.append("<tbody>\n");
                            List<BrandListResponse2.Brand> brands = response.getBrands();
                            writeHeaderRow(writer);
                            for (BrandListResponse2.Brand brand : brands) {
                                writeBrandRow(writer, brand);
                            }
                            writer.append("</tbody>\n");
                            writer.append("</table>\n");
                            writer.append("</body>\n");
                            writer.append("</html>\n");
                            writer.close();
                            return "file://" + file.getAbsolutePath();
                        }
                        return "";
                    }
                });
    }

    public static boolean isBrandSettingEnabled() {
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && getBrandSetting().isEnabled();
    }

    // "Next time" only closes the dialog.
    private static void onNextTimeClicked(final DialogInterface di, final int which) {}

    /**
     * Keeps the last AI recommendation and turns it into camera state. applyRecommendation(String)
     * stores the raw JSON and, for brands with AI recommend, caches a RecommendationResult; the
     * category methods narrow lists to what the products cover;
     * applyRecommendation(MakeupCameraManager) applies one product per feature type to the live
     * camera.
     */
    public static class AiRecommendHelper {
        @JsonKeep
        private static class RecommendationResponse {
            private final String photoURL;
            private final List<ProductItem> products;
            private final ResponseMisc misc;

            private RecommendationResponse() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new ResponseMisc();
            }
        }

        /**
         * Never null: setCachedResult turns null into EMPTY, and getRecommendation compares
         * against EMPTY by identity.
         */
        private static RecommendationResult cachedResult = RecommendationResult.EMPTY;

        /**
         * Only products of these three modes count in retainRecommendedCategories.
         */
        public static final List<BeautyMode> recommendedModes = ImmutableList.of
                (BeautyMode.EYE_SHADOW,
                 BeautyMode.LIP_STICK,
                 BeautyMode.BLUSH);

        /**
         * Keys are the XML type names. EYE_LASH and MASCARA share eye_lash, so neither is here;
         * filterCategories resolves them through the lash category logic instead.
         */
        private static final Map<String, LiveCategory> categoryBySkuType = ImmutableMap.<String, LiveCategory>builder()
                .put(SkuTypeName.EYE_SHADOW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                .put(SkuTypeName.EYE_LINE.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_LINER)
                .put(SkuTypeName.LIPSTICK.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                .put(SkuTypeName.BLUSH.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.BLUSH)
                .put(SkuTypeName.EYE_CONTACT.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                .put(SkuTypeName.SKIN_TONER.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.FOUNDATION)
                .put(SkuTypeName.EYE_BROW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_BROW)
                .build();

        /**
         * One Gson instance for parsing recommendations, built with default settings.
         */
        private static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

        /**
         * Removes from categories every category no product maps to. Empty JSON leaves the list
         * untouched, while valid JSON with no products empties it.
         */
        public static void filterCategories(final Collection<LiveCategory> categories, final String jsonResult) {
            if (TextUtils.isEmpty(jsonResult)) {
                return;
            }

            final List<ProductItem> products = parseRecommendation(jsonResult).products;
            final Collection<LiveCategory> availableCategories = EnumSet.noneOf(LiveCategory.class);

            for (final ProductItem product : products) {
                final String skuType = product.getSkuType();
                final String skuVariantType = product.getSkuVariantType();

                LiveCategory liveCategory;

                // Eye lash and mascara are told apart by the variant type, not the SKU type.
                if (SkuTypeName.EYE_LASH.matches(skuVariantType)
                        || SkuTypeName.MASCARA.matches(skuVariantType)) {
                    liveCategory = getCategoryForVariant(skuVariantType);
                } else {
                    liveCategory = categoryBySkuType.get(skuType);
                }

                if (liveCategory != null) {
                    availableCategories.add(liveCategory);
                }
            }

            // retainAll keeps the caller's order and drops everything else, for example [LOOKS,
            // LIP_COLOR, BLUSH] with lipstick products becomes [LIP_COLOR].
            categories.retainAll(availableCategories);
        }

        /**
         * Works from cachedResult, whose products are already deduplicated by getProducts, and
         * counts only products of the three recommended modes.
         */
        public static void retainRecommendedCategories(final List<LiveCategory> categories) {
            final List<ProductItem> products = cachedResult.getProducts();
            final Collection<LiveCategory> recommendedCategories = EnumSet.noneOf(LiveCategory
                    .class);

            for (final ProductItem product : products) {
                final String skuType = product.getSkuType();
                final LiveCategory liveCategory = categoryBySkuType.get(skuType);
                final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(skuType);

                if (liveCategory != null && recommendedModes.contains(beautyMode)) {
                    recommendedCategories.add(liveCategory);
                }
            }

            categories.retainAll(recommendedCategories);

            // ALL is put first only when more than one category is recommended: lipstick and blush
            // give ALL followed by the two in list order, lipstick alone gives just LIP_COLOR.
            if (recommendedCategories.size() > 1) {
                categories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
            }
        }

        /**
         * Empty JSON is ignored completely.
         */
        public static void applyRecommendation(final String jsonResult) {
            if (TextUtils.isEmpty(jsonResult)) {
                return;
            }

            // The raw JSON is stored even for brands without AI recommend; only the cached result
            // depends on the brand flag.
            QuickLaunchPreferenceHelper.QuickLaunchDefaults.setAiRecommendResult(jsonResult);

            final RecommendationResponse responseItems = parseRecommendation(jsonResult);

            if (ConsultationModeUnit.getBrandSetting().hasAiRecommend) {
                updateResult(new RecommendationResult(responseItems.products, responseItems.misc, responseItems.photoURL));
            }

            final List<ProductItem> products = responseItems.products;

            // The recommended skus, items and images are cleared before each product adds its
            // image once and its sku name when both type and name are present.
            SkuController.clearRecommendedSkus();
            SkuController.clearRecommendedItems();
            SkuController.clearRecommendedImages();

            for (final ProductItem item : products) {
                final String imageUrl = item.getImageUrl();
                final String skuName = item.getSkuName();
                final String skuType = item.getSkuType();

                if (!TextUtils.isEmpty(imageUrl)
                        && !SkuController.hasImage(imageUrl)) {
                    SkuController.addImage(imageUrl);
                }

                if (!TextUtils.isEmpty(skuType)
                        && !TextUtils.isEmpty(skuName)) {
                    saveSkuName(skuType, skuName);
                }
            }
        }

        /**
         * Reads the stored AI result rather than the cached one, so it stays true across restarts
         * until that preference is cleared.
         */
        public static boolean isAiRecommendEnabled() {
            return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                    && !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getAiRecommendResult());
        }

        public static final List<BeautyMode> RECOMMEND_MODES = ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK,
                BeautyMode.BLUSH);

        /**
         * Applies the JSON stored under getAiRecommendJson on io. Each feature type is applied
         * once, from its first product that has a sku id.
         */
        public static io.reactivex.Completable applyRecommendation(MakeupCameraManager cameraManager) {
            String jsonResp = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getAiRecommendJson();
            if (TextUtils.isEmpty(jsonResp)) {
                return io.reactivex.Completable.complete();
            }
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    RecommendationResponse response = parseResponse(jsonResp);
                    List<ProductItem> products = response.products;
                    Collection typeSet = new ArrayList<>();
                    for (ProductItem item : products) {
                        item.getSalePrice();
                        String skuId = item.getSkuId();
                        String featureType = item.getFeatureType();
                        // Products without a feature type or sku id are skipped, as are later
                        // products of a feature type already applied.
                        if (TextUtils.isEmpty(featureType) || TextUtils.isEmpty(skuId) || typeSet.contains(featureType)) {
                            continue;
                        }
                        typeSet.add(featureType);
                        BeautyMode mode = SkuTemplateUtils.getBeautyMode(featureType);
                        String paletteId = SkuTemplateUtils.getPaletteId(featureType, skuId, "");
                        String patternId = SkuTemplateUtils.getPatternId(featureType, skuId, "");
                        // A product with only a palette gets the first pattern stored for that
                        // palette, or the default pattern.
                        if (!TextUtils.isEmpty(paletteId)) {
                            cameraManager.setPalette(mode, paletteId);
                            if (TextUtils.isEmpty(patternId)) {
                                patternId = findPatternForPalette(paletteId);
                            }
                            cameraManager.setPattern(mode, patternId);
                        } else if (!TextUtils.isEmpty(patternId)) {
                            cameraManager.setPattern(mode, patternId);
                            if (TextUtils.isEmpty(paletteId)) {
                                paletteId = findPaletteForPattern(patternId);
                            }
                            cameraManager.setPalette(mode, paletteId);
                        }

                        Log.d("AiRecommendHelper", "paletteId: " + paletteId);
                        Log.d("AiRecommendHelper", "patternId: " + patternId);

                        // The pattern's color indexes are applied to the palette colors, starting
                        // at position 0, before the colors go to the camera.
                        List<Integer> indexes = PanelDataCenter.getPatternIndexes(patternId, paletteId);
                        List<YMKPrimitiveData.Color> colors = loadColors(paletteId);
                        TemplateConsts.ColorUtil.applyIndexes(colors, indexes, 0);
                        cameraManager.setColors(mode, colors);
                        // Only lipstick and eye shadow get explicit apply items; other modes rely
                        // on palette, pattern and colors alone.
                        if (BeautyMode.LIP_STICK.getFeatureType().toString().equalsIgnoreCase(featureType)) {
                            ApplyEffectCtrl.ApplyParams params = new ApplyEffectCtrl.ApplyParams.Builder()
                                    .setMode(mode)
                                    .setPalette(paletteId)
                                    .setPattern(patternId)
                                    .build();
                            cameraManager.setApplyItems(mode, PanelDataCenter.toApplyItems(params));
                        } else if (BeautyMode.EYE_SHADOW.getFeatureType().toString().equalsIgnoreCase(featureType)) {
                            cameraManager.setApplyItems(mode, EyeShadowPanelHelper.buildApplyItems(patternId, paletteId, colors, Collections.emptyList()));
                        }
                        // commit comes last, after the pattern id and the queried sku are recorded
                        // for the live panel.
                        PanelDataCenter.savePatternId(mode, patternId);
                        LiveMakeupData.putSku(mode, SkuManager.getQueryHelper().querySku(mode.getFeatureType().toString(), skuId, SkuController.getSeriesListener()));
                        cameraManager.commit(mode);
                    }
                }

                // Queries the local color-pattern database for the palette with no source type
                // filter.
                private String findPatternForPalette(String paletteId) {
                    final List<String> lipPatternIds = ColorPatternRepository.ColorPatternQuery.query(
                            AppContextHolder.getReadableDatabase(),
                            paletteId,
                            (YMKPrimitiveData.SourceType) null);
                    Log.d("AiRecommendHelper", "getPatternByPalette paletteId: " + paletteId
                            + " has patternIds: " + !CollectionUtils.isEmpty(lipPatternIds));
                    return !CollectionUtils.isEmpty(lipPatternIds) ? lipPatternIds.get(0)
                            : YMKPrimitiveData.Pattern.DEFAULT.getGuid();
                }

                // Same lookup in the other direction: palettes stored for the pattern, falling
                // back to the default palette guid.
                private String findPaletteForPattern(String patternId) {
                    List<String> lipPaletteIds = ColorPatternRepository.ColorPatternQuery.findPaletteIds(
                            AppContextHolder.getReadableDatabase(),
                            patternId,
                            null);
                    Log.d("AiRecommendHelper", "getPaletteByPattern patternId: " + patternId
                            + " has paletteIds: " + !CollectionUtils.isEmpty(lipPaletteIds));
                    return !CollectionUtils.isEmpty(lipPaletteIds) ? lipPaletteIds.get(0)
                            : YMKPrimitiveData.Palette.DEFAULT.getGuid();
                }

                // Never returns null: a palette with no colors, or an unknown one, gives an empty
                // list.
                private List<YMKPrimitiveData.Color> loadColors(String paletteId) {
                    List<YMKPrimitiveData.Color> ymkLipColors = PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId));
                    if (!CollectionUtils.isEmpty(ymkLipColors)) {
                        return ymkLipColors;
                    }
                    return Collections.emptyList();
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * One event per try-out mode the camera holds, each built and sent on the analytics
         * scheduler; the results are ignored.
         */
        public static void sendTryoutEvents(MakeupCameraManager cameraManager) {
            for (final BeautyMode mode : ApplyEffectCtrl.tryoutModes) {
                if (!cameraManager.hasMode(mode)) {
                    continue;
                }
                Single.fromCallable((Callable<YMKTryoutEvent>) () -> buildTryoutEvent(mode))
                        .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                        .subscribe(com.pf.common.rx.RxObservers.noOp());
            }
        }

        /**
         * Edit data is filled only when LiveMakeupData has an item for the mode; the static flags
         * are reset before the event is sent.
         */
        private static YMKTryoutEvent buildTryoutEvent(final BeautyMode mode) throws Exception {
            final YMKFeatures.EventFeature eventFeature = mode.getEventFeature();
            final YMKTryoutEvent event = new YMKTryoutEvent(eventFeature, YMKTryoutEvent.Page.LIVE_CAM);
            final DataEditItem dei = getDataEditItem(mode);
            if (dei != null) {
                YMKApplyBaseEvent.fillEditData(eventFeature, dei, event);
            }
            YMKTryoutEvent.setFlags(false, false);
            event.buildEvent().send();
            return event;
        }

        /**
         * Modes not listed here return null, and the event is then sent without edit data.
         */
        private static DataEditItem getDataEditItem(final BeautyMode mode) {
            switch (mode) {
                case EYE_SHADOW:
                    return LiveMakeupData.getEyeShadow();
                case EYE_LINES:
                    return LiveMakeupData.getEyeLine();
                case EYE_LASHES:
                    return LiveMakeupData.getEyeLash();
                case BLUSH:
                    return LiveMakeupData.getBlush();
                case LIP_STICK:
                    return LiveMakeupData.getLipstick();
                case EYE_BROW:
                    return LiveMakeupData.getEyeBrow();
                case EYE_CONTACT:
                    return LiveMakeupData.getEyeContact();
                case SKIN_TONER:
                    return LiveMakeupData.getSkinToner();
                case HAIR_DYE:
                    return LiveMakeupData.getHairDye();
            }
            return null;
        }

        /**
         * Picks eyelashes or mascara from the variant and the skus present. Variant Eyelashes with
         * eyelash skus gives EYELASHES, with only mascara skus gives MASCARA; any other variant
         * gives MASCARA when mascara skus exist, else EYELASHES.
         */
        private static LiveCategoryCtrl.LiveCategory resolveLashCategory(String skuType) {
            final boolean isTypeMatched = SkuTypeName.EYE_LASH.matches(skuType);
            final boolean hasEyeLashSku = !SkuManager.getQueryHelper().getSkus(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();
            final boolean hasMascaraSku = !SkuManager.getQueryHelper().getSkus(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();
            if (isTypeMatched && hasEyeLashSku) {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            } else if (isTypeMatched && hasMascaraSku) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else if (hasMascaraSku) { // if it matches nothing, just choose by availability
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            }
            return LiveCategoryCtrl.LiveCategory.EYELASHES;
        }

        /**
         * Supported modes load the sku, other modes only prepare it; either step is skipped when
         * it is already done.
         */
        private static void applySkuState(String featureType, String skuId) {
            final BeautyMode mode = SkuTemplateUtils.getBeautyMode(featureType);
            if (SkuTemplateUtils.isSupportedMode(mode)) {
                if (!SkuController.isLoaded(skuId)) {
                    SkuController.loadSku(skuId);
                }
            } else {
                if (!SkuController.isReady(skuId)) {
                    SkuController.prepareSku(skuId);
                }
            }
        }

        /**
         * skuTypeXMLName is the server key used in categoryBySkuType; skuType is the display name
         * that matches compares with, ignoring case. EYE_LASH and MASCARA share eye_lash, as
         * EYE_BROW and EYE_BROW_3D share eye_brow, so those pairs differ only in skuType.
         */
        private enum SkuTypeName {
            BLUSH("blush", "Blush"),
            EARRINGS("earrings", "Earrings"),
            EYE_BROW("eye_brow", "Eyebrows"),
            EYE_CONTACT("eye_contact", "Eye Color"),
            EYE_LASH("eye_lash", "Eyelashes"),
            EYE_LINE("eye_line", "Eye Liner"),
            EYE_SHADOW("eye_shadow", "Eye Shadow"),
            EYE_WEAR("eye_wear", "Eyewear"),
            FACE_CONTOUR("face_contour_pattern", "Face Contour"),
            HAIR_BAND("hair_band", "Headband"),
            HAIR_DYE("hair_dye", "Hair Color"),
            LIPSTICK("lipstick", "Lip Color"),
            MASCARA("eye_lash", "Mascara"),
            NECKLACE("necklace", "Necklace"),
            SKIN_TONER("skin_toner", "Foundation"),
            WIG("wig", "Hair Style"),
            EYE_LID("eye_lid", "EyeLid"),
            FACE_ART("face_art", "FaceArt"),
            MUSTACHE("mustache", "Mustache"),
            EYE_BROW_3D("eye_brow", "Eyebrows 3D");

            private final String skuTypeXMLName;
            private final String skuType;

            SkuTypeName(String skuTypeXMLName, String skuType) {
                this.skuTypeXMLName = skuTypeXMLName;
                this.skuType = skuType;
            }

            /**
             * Compares display names ignoring case, so eyelashes matches EYE_LASH but eye_lash,
             * the XML name, does not.
             */
            boolean matches(final String skuType) {
                return this.skuType.equalsIgnoreCase(skuType);
            }
        }

        /**
         * Gson returns null for empty input; that becomes an empty response, so callers can loop
         * over products without a null check. Malformed JSON throws from Gson.
         */
        private static RecommendationResponse parseResponse(String jsonResp) {
            RecommendationResponse result = gson.fromJson(jsonResp, new TypeToken<RecommendationResponse>() {
            }.getType());
            return null == result ? new RecommendationResponse() : result;
        }

        public static RecommendationResult getCachedResult() {
            return cachedResult;
        }

        /**
         * A null result is stored as EMPTY, which keeps the identity test in getRecommendation
         * working.
         */
        public static void setCachedResult(RecommendationResult result) {
            if (result == null) {
                cachedResult = RecommendationResult.EMPTY;
            } else {
                cachedResult = result;
            }
        }

        public static void clearCachedResult() {
            cachedResult = RecommendationResult.EMPTY;
        }

        /**
         * Fixed apart from keys, a growable list that getPerfectColorModeResponse hands on. Nulls
         * passed in become an empty list, an empty misc and an empty photo URL.
         */
        public static class RecommendationResult {
            public static RecommendationResult EMPTY = new RecommendationResult(Collections.<ProductItem>emptyList(), new ResponseMisc(), "");

            private final List<ProductItem> products;
            private final List<String> keys = new ArrayList<>();
            private final ResponseMisc misc;
            private final String photoUrl;

            private RecommendationResult(final List<ProductItem> products, final ResponseMisc misc, final String photoUrl) {
                this.products = CollectionUtils.isEmpty(products) ? Collections.<ProductItem>emptyList() : products;
                this.misc = misc == null ? new ResponseMisc() : misc;
                this.photoUrl = photoUrl == null ? "" : photoUrl;
            }

            /**
             * Builds a new list on each call, skipping products with no sku ids or no feature type
             * and dropping ids already seen for the same beauty mode. Two lipstick products with
             * ids a,b and b,c come out with a,b and c; a product left with no ids is dropped.
             */
            public List<ProductItem> getProducts() {
                if (CollectionUtils.isEmpty(products)) {
                    return Collections.emptyList();
                }
                final List<ProductItem> result = new ArrayList<>();
                final Map<BeautyMode, List<String>> dedupMap = new EnumMap<>(BeautyMode.class);
                for (ProductItem product : products) {
                    if (product == null || CollectionUtils.isEmpty(product.getSkuIds()) || TextUtils.isEmpty(product.getFeatureType())) {
                        continue;
                    }
                    BeautyMode mode = SkuTemplateUtils.getBeautyMode(product.getFeatureType());
                    List<String> seenSkuIds = dedupMap.get(mode);
                    // The per-mode list is stored in the map only when this product kept at least
                    // one id.
                    if (seenSkuIds == null) {
                        seenSkuIds = new ArrayList<>();
                    }
                    List<String> skuIds = new ArrayList<>();
                    for (String skuId : product.getSkuIds()) {
                        if (seenSkuIds.contains(skuId)) {
                            continue;
                        }
                        seenSkuIds.add(skuId);
                        skuIds.add(skuId);
                    }
                    if (!skuIds.isEmpty()) {
                        dedupMap.put(mode, seenSkuIds);
                        result.add(new ProductItem(
                                product.getGuid(),
                                product.getFeatureType(),
                                product.getName(),
                                product.getPhotoUrl(),
                                product.getPrice(),
                                product.getOriginalPrice(),
                                product.getDescription(),
                                product.getSalePrice(),
                                product.getSkuId(),
                                product.getProductUrl(),
                                skuIds,
                                product.getExtra()));
                    }
                }
                return result;
            }

            public ResponseMisc getMisc() {
                return misc;
            }

            public String getPhotoUrl() {
                return photoUrl;
            }

            public List<String> getKeys() {
                return keys;
            }
        }

        // Members below are used by callers and were held by no piece of this class.

        public static final List<BeautyMode> RECOMMENDED_MODES = recommendedModes;

        /**
         * The recommendation the callers read: the cached result, or NONE before any result.
         */
        public static final class Recommendation {
            /**
             * Shared instance for no result, so getRecommendation allocates nothing while the
             * cache is EMPTY.
             */
            public static final Recommendation NONE = new Recommendation(RecommendationResult.EMPTY);

            private final RecommendationResult result;

            private Recommendation(final RecommendationResult result) {
                this.result = result;
            }

            public List<ProductItem> getProducts() {
                return result.getProducts();
            }

            /**
             * Returns the result's own key list, so changes made through it are seen by
             * getPerfectColorModeResponse as well.
             */
            public List<String> getRecommendedGuids() {
                return result.getKeys();
            }
        }

        /**
         * Wraps the current cache in a new Recommendation on each call unless the cache is EMPTY.
         */
        public static Recommendation getRecommendation() {
            return cachedResult == RecommendationResult.EMPTY ? Recommendation.NONE : new Recommendation(cachedResult);
        }

        private static RecommendationResponse parseRecommendation(final String jsonResult) {
            return parseResponse(jsonResult);
        }

        private static void updateResult(final RecommendationResult result) {
            setCachedResult(result);
        }

        /** The perfect color mode's view of the cached result, kept while the result stays. */
        private static PerfectColorModeResponse perfectColorModeResponse;
        private static RecommendationResult perfectColorModeSource;

        /**
         * The cached recommendation for the perfect color mode; its applied ids are the result's
         * own key list, so changes to them last while the result is cached.
         */
        public static synchronized PerfectColorModeResponse getPerfectColorModeResponse() {
            final RecommendationResult result = cachedResult;
            // Rebuilt only when the cached result object changes, for example after
            // applyRecommendation caches a new one; otherwise the same response is returned.
            // synchronized keeps two callers from building two responses for one result.
            if (perfectColorModeResponse == null || perfectColorModeSource != result) {
                perfectColorModeResponse = new PerfectColorModeResponse(result.getPhotoUrl(), result.products,
                        result.getMisc(), result.getKeys());
                perfectColorModeSource = result;
            }
            return perfectColorModeResponse;
        }

        private static LiveCategory getCategoryForVariant(final String skuVariantType) {
            return resolveLashCategory(skuVariantType);
        }

        private static void saveSkuName(final String skuType, final String skuName) {
            SkuController.addRecommendedSkuName(skuType, skuName);
        }
    }

    /**
     * Becomes true once loadConsultationData has loaded the brand list; isConsultationInitialized
     * reports it.
     */
    private static boolean initialized;

    /**
     * One guid entry read with optString; isCollage matches the Collages type exactly, as LookItem
     * does.
     */
    private static final class GuidItem {
        private final String guid;
        private final String itemType;

        private GuidItem(JSONObject object) {
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    /**
     * Shade finder mapping filled from JSON; the empty map stays when the JSON has none.
     */
    @JsonKeep
    public static final class ShadeFinderInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderInfo() {}
    }

    /**
     * Gson target for one language entry of captureBtnText; CaptureConfig matches lang against the
     * display locale's language.
     */
    @JsonKeep
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            lang = "";
            text = "";
        }
    }

    /**
     * A type name with its guids, filled from JSON; getGuidList returns a read-only view.
     */
    @JsonKeep
    public static final class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        public TypedGuidList() {
            this.type = "";
            this.guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

    /**
     * Same five fields as LookBannerInfo, read the same way with optString, so missing keys become
     * empty strings.
     */
    public static class LookButtonInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookButtonInfo(JSONObject object) {
            guid = object.optString("guid");
            lookButtonType = object.optString("lookButtonType");
            lookButtonLink = object.optString("lookButtonLink");
            promotionButtonThumbnail = object.optString("promotionButtonThumbnail");
            promotionButtonLink = object.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    private static final class SourceBatch {
        private final int index;
        private final List<CompletableSource> sources;

        private SourceBatch(int index, List<CompletableSource> sources) {
            this.index = index;
            this.sources = Objects.requireNonNull(sources);
        }
    }

    /**
     * Same open and close guard on SessionStart's start time as ClflurryTimer.
     */
    public static final class SessionTimer {

        public static void start() {
            if (SessionStart.getStartTime() == 0L) {
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setEndTime(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            if (SessionStart.getStartTime() > 0L) {
                new SessionEnd().send();
                SessionStart.setStartTime(0L);
                SessionStart.setEndTime(0L);
            }
        }

    }

    /**
     * Session callbacks. On begin, when session location is enabled and both location permissions
     * are granted, one location is fetched with a 10 second timeout and sent with YMKSessionBegin;
     * any error, the timeout included, sends the request-timeout failure instead.
     */
    public static class SessionEventHelper implements SessionCallback {
        private LocationFetcher locationFetcher;

        @Override
        public void onSessionBegin(final String key, final String value) {
            startLocationSession();
        }

        @Override
        public void onSessionEnd(final String key, final String value) {
            // On session end the region flag is set again from the current store.
            ConsultationModeUnit.applyStoreRegion(!StoreProvider.CURRENT.isChina());
        }

        private void startLocationSession() {
            if (isSessionEnabled()) {
                // A new fetcher replaces the field on each session begin.
                locationFetcher = new LocationFetcher(com.pf.common.CommonContext.getApplicationContext());
                locationFetcher.getLocationObservable().timeout(10L, TimeUnit.SECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(this::onLocationReceived, this::onLocationError);
            }
        }

        private void onLocationError(final Throwable e) throws Exception {
            sendSessionEvent((Location) null);
        }

        private void onLocationReceived(final Location location) throws Exception {
            sendSessionEvent(location);
        }

        private boolean isSessionEnabled() {
            return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isSessionLocationEnabled() && hasLocationPermission());
        }

        /**
         * A null location means the fetch failed or timed out; the event then carries the failure
         * reason instead of a location.
         */
        private void sendSessionEvent(final Location location) {
            if (location != null) {
                new YMKSessionBegin(location).send();
            } else {
                new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT).send();
            }
            Log.d("ConsultationModeUnit", "SessionEventHelper sendEventIfPass " + (location != null ? location.toString() : "location is null"));
        }

        /**
         * Needs both fine and coarse location. Below Android M permissions are granted at install,
         * so the check returns true there.
         */
        static boolean hasLocationPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : com.google.common.collect.ImmutableList.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (Globals.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * An ActivityActionHelper action bound to one BrandSetting. shouldLaunch avoids reopening the
     * screen the activity already shows, and run disables further actions on the activity while it
     * launches the target.
     */
    private static class ActionLauncher implements ActivityActionHelper.Action {

        private static final Pattern ACTION_PATTERN = Pattern.compile("^ymk://action_makeupcam(?:(/\\??))?$");

        final BrandSetting brandSetting;

        ActionLauncher(BrandSetting brandSetting) {
            this.brandSetting = brandSetting;
        }

        // Opens the brand's idle return link, replacing the current task.
        @Override
        public void run(Activity activity) {
            if (!shouldLaunch(activity)) {
                return;
            }

            boolean needFinish = false;
            // Actions are disabled before launching; only the disallowed branch below turns them
            // back on.
            ActivityActionHelper.setActionEnabled(activity, false);
            String actionUrl = brandSetting.idleReturnLink;
            String targetUrl;
            // From the camera, the try-looks link is replaced by the makeup camera's own look
            // link.
            if (actionUrl.contains("ymk://action_trymakeupcamlooks") && activity instanceof CameraActivity) {
                targetUrl = "ymk://action_makeupcam/look";
            } else {
                targetUrl = actionUrl;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    ActionUrlHelper.toActionUri(Uri.parse(targetUrl)));

            // The launcher opens on its ADD tab.
            if (targetUrl.contains("ymk://launcher")) {
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            // Opening looks, by either link, is recorded in the stored flags.
            if (targetUrl.contains("ymk://action_trymakeupcamlooks") ||
                    targetUrl.contains("ymk://action_makeupcam/look")) {
                ConsultationModeUnit.markLooksOpened();
            }

            // needFinish marks a switch between hair cam and makeup cam: a bare makeup-cam link
            // from a hair-cam intent, or a hair-cam link from a non-hair camera. The old camera is
            // finished after the new activity starts.
            if (activity instanceof CameraActivity) {
                if (ACTION_PATTERN.matcher(actionUrl).matches() && CameraCtrl.isHairCamIntent(activity.getIntent())) {
                    needFinish = true;
                }
                if (actionUrl.contains("ymk://action/haircam") && !CameraCtrl.isHairCamIntent(activity.getIntent())) {
                    needFinish = true;
                }
            }

            // A blocked return closes the promotion page instead, turns actions back on and resets
            // the pending action.
            if (!isAllowed(activity, targetUrl)) {
                closePromotion(activity);
                ActivityActionHelper.setActionEnabled(activity, true);
                ActivityActionHelper.resetAction(activity);
                return;
            }

            if (activity instanceof EditViewActivity) {
                ConsultationModeUnit.markEditViewOpened();
            }

            clearTransientViews();
            // NEW_TASK together with CLEAR_TASK makes the target the only activity of a new task,
            // dropping the current back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (ConsultationModeUnit.isShadeFinderEnabled()) {
                // reset shade finder state
                ShadeFinderUtils.clearAll();
            }

            activity.startActivity(intent);

            if (needFinish) {
                activity.finish();
            }
        }

        /**
         * Returns false when the activity already shows the link's target: the launcher while it
         * is showing, the camera in looks mode, or the right camera kind for a makeup-cam or
         * hair-cam link. A hair-cam link on a camera already started for hair cam returns false;
         * any other link launches.
         */
        private boolean shouldLaunch(Activity activity) {
            final String actionUrl = brandSetting.idleReturnLink;
            if (actionUrl.contains("ymk://launcher")) {
                return !(activity instanceof LauncherActivity) || !((LauncherActivity) activity).isLauncherShowing();
            }

            if (actionUrl.contains("ymk://action_makeupcam/look") || actionUrl.contains("ymk://action_trymakeupcamlooks")) {
                return !(activity instanceof CameraActivity && ((CameraActivity) activity).isLooksMode());
            }

            if (ACTION_PATTERN.matcher(actionUrl).matches() && activity instanceof CameraActivity) {
                return CameraCtrl.isHairCamIntent(activity.getIntent());
            }

            if (actionUrl.contains("ymk://action/haircam") && activity instanceof CameraActivity) {
                return !CameraCtrl.isHairCamIntent(activity.getIntent());
            }

            return true;
        }

        private static void clearTransientViews() {
            ViewEngine.getInstance().clearCache(-10);
            ViewEngine.getInstance().clearCache(-11);
        }

        // Returning to the launcher is not allowed from a locked promotion page.
        private static boolean isAllowed(Activity activity, String actionUrl) {
            return !(activity instanceof PromotionWebViewerActivity
                    && getBrandSetting().isPromotionPageLocked()
                    && actionUrl.contains("ymk://launcher"));
        }

        private static void closePromotion(Activity activity) {
            if (activity instanceof PromotionWebViewerActivity) {
                ((PromotionWebViewerActivity) activity).close();
            }
        }
    }

    /**
     * One brand's configuration, built from one brandList entry of the server JSON or as the empty
     * DEFAULT. The constructor reads top-level keys, then freeJSON, customProperties, compare mode
     * and the feature and display fields. A malformed part usually logs and keeps its defaults;
     * anything else thrown is caught in parseBrandList.
     */
    public static class BrandSetting {
        /**
         * Server category keys to live categories, used for hidden items and for
         * showLiveCamCategoryItems; through baseLiveCategories its values in insertion order are
         * the full set of thirteen categories.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> LIVE_CATEGORY_MAP = new ImmutableMap.Builder<String, LiveCategoryCtrl.LiveCategory>()
                .put("eye_shadow", LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                .put("eyelashes", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .put("mascara", LiveCategoryCtrl.LiveCategory.MASCARA)
                .put("eye_line", LiveCategoryCtrl.LiveCategory.EYE_LINER)
                .put("look", LiveCategoryCtrl.LiveCategory.LOOKS)
                .put("lipstick", LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                .put("blush", LiveCategoryCtrl.LiveCategory.BLUSH)
                .put("eye_contact", LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                .put("skin_toner", LiveCategoryCtrl.LiveCategory.FOUNDATION)
                .put("eye_brow", LiveCategoryCtrl.LiveCategory.EYE_BROW)
                .put("contour", LiveCategoryCtrl.LiveCategory.CONTOUR)
                .put("highlight", LiveCategoryCtrl.LiveCategory.HIGHLIGHT)
                .put("hair_dye", LiveCategoryCtrl.LiveCategory.HAIR_COLOR)
                .build();
        /**
         * Server share names, matched case-sensitively; unknown names are dropped by parseShareTo.
         * Its values in insertion order form the list used when a brand names no share targets.
         */
        private static final Map<String, ShareActionProvider.ShareActionType> SHARE_TYPE_MAP = new ImmutableMap.Builder<String, ShareActionProvider.ShareActionType>()
                .put("BeautyCircle", ShareActionProvider.ShareActionType.BEAUTY_CIRCLE)
                .put("Facebook", ShareActionProvider.ShareActionType.FACEBOOK)
                .put("Whatsapp", ShareActionProvider.ShareActionType.WHATS_APP)
                .put("Instagram", ShareActionProvider.ShareActionType.INSTAGRAM)
                .put("Instagram stories", ShareActionProvider.ShareActionType.INSTAGRAM_STORIES)
                .put("Email", ShareActionProvider.ShareActionType.EMAIL)
                .put("WeChat", ShareActionProvider.ShareActionType.WECHAT)
                .put("WeChat moments", ShareActionProvider.ShareActionType.WECHAT_MOMENT)
                .put("Line", ShareActionProvider.ShareActionType.LINE)
                .put("U", ShareActionProvider.ShareActionType.U)
                .put("Twitter", ShareActionProvider.ShareActionType.TWITTER)
                .put("Message", ShareActionProvider.ShareActionType.MESSAGES)
                .put("Weibo", ShareActionProvider.ShareActionType.WEIBO)
                .build();
        /**
         * eye_lash is not in LIVE_CATEGORY_MAP, so a hidden eye_lash item goes to extraCategories
         * instead of the hidden list.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> EYE_LASH_MAP = new ImmutableMap.Builder<String, LiveCategoryCtrl.LiveCategory>()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();

        /**
         * Shade finder block used until freeJSON supplies one; parseFreeJson uses
         * DEFAULT_SHADE_FINDER when the text is empty.
         */
        private static final ShadeFinder DEFAULT_MONITOR = new ShadeFinder();

        private static final BrandSetting defaultInstance = new BrandSetting();

        /**
         * Hidden for every brand parsed from JSON, before the brand's own hideLiveCamCategoryItems
         * are added.
         */
        private static final List<LiveCategoryCtrl.LiveCategory> DEFAULT_HIDDEN_CATEGORIES = ImmutableList.of(
                LiveCategoryCtrl.LiveCategory.EYE_BROW,
                LiveCategoryCtrl.LiveCategory.CONTOUR,
                LiveCategoryCtrl.LiveCategory.HIGHLIGHT,
                LiveCategoryCtrl.LiveCategory.HAIR_COLOR
        );

        private int openCount;
        private int closeCount;
        private int widthLimit;
        private int heightLimit;
        private boolean isDownloading;
        private boolean isReady;
        private String virtualTryonFilterURL;
        private boolean isEnableColorChips;
        private boolean isHideSkinAge;
        private int optionLevel;
        private boolean isEnableAccessibilityUI;
        private boolean isAlwaysShowBrandWall;
        private boolean isTrialBrandID;
        private boolean isEnableFacialRecognition;
        private String cameraType = "Portrait";
        private Rect previewRect = new Rect();
        private String typeName = "";
        private String versionName = "";
        private boolean beautifySettingIsEnableSkinSmooth = true;
        private int beautifySettingCameraTimer = 0;
        /**
         * Kept at -1000 when no value is set; beautifySettingFaceReShape() then reports false
         * because it tests for a value above 0.
         */
        private int beautifySettingFaceReShape = -1000;
        private int beautifySettingEyeEnlarger = -1000;
        private String ymkOrientation = "";
        private String chooseGuideWebpageURL = "";
        private String itemPurchaseRedirect = "";
        private List<String> collagesList = Collections.emptyList();
        private List<LookItem> itemList16x9 = Collections.emptyList();
        private List<ItemSet> itemSetList = Collections.emptyList();
        private CaptureConfig aiRecommend = new CaptureConfig();
        private int beautifySettingSkinSmootherIntensity = 70;
        private List<String> enableProductNameTwoRow = new ArrayList<>();
        private List<String> removeAutoApplyByCategory = Collections.emptyList();
        /**
         * Starts at DEFAULT_BRAND_WALL, the value isBrandWallChanged compares against.
         */
        private int brandWallStyle = DEFAULT_BRAND_WALL;
        private String uiModeForEyebrowMakeupCam = "";
        private List<String> enableKissTryCategoryItems = Collections.emptyList();
        private ExtraInfo extraInfo = new ExtraInfo();
        private ShadeFinder shadeFinder = BrandSetting.DEFAULT_MONITOR;
        private String expiredPageURL = "";
        private List<LookBannerInfo> lookHowtoList = new ArrayList<>();
        private Map<String, String> patternNames = Collections.emptyMap();
        private List<Long> brandWallCmsIds = Collections.emptyList();
        private List<String> makeupItemGuids = Collections.emptyList();
        private CustomCameraBtn customCameraBtn = new CustomCameraBtn();
        private CompareModeConfig compareModeConfig = new CompareModeConfig();
        private final List<LiveCategoryCtrl.LiveCategory> extraCategories = new ArrayList<>();
        private final String brandId;
        private final String url;
        private final boolean detailPage;
        private final boolean showPerfect;
        private final boolean showECLink;
        private final boolean luxury;
        private final String makeupCamDeepLink;
        private final boolean enablePrintFunction;
        private final int idleSeconds;
        private final String idleReturnLink;
        private final boolean qrcode;
        private final List<SkuEntry> customerList;
        private final String waterMark;
        private final boolean skipEditRoom;
        private final boolean enterCollagePage;
        private final boolean shareToEnabled;
        private final List<ShareActionProvider.ShareActionType> shareTypes;
        private final String version;
        private final String mailSubject;
        private final String mailContent;
        private final boolean hideLiveCamCategory;
        private final List<LiveCategoryCtrl.LiveCategory> liveCategories;
        private final String shopInfoUrl;
        private final String webpageUrl;
        private final boolean showColorNumber;
        private final String captureButtonDeepLink;
        private final boolean uiWebPage;
        private final String uiWebPageZipUrl;
        private final String coBrandingLogoUrl;
        private final String sharedCollageResult;
        private final long lastModified;
        private final boolean detailButtonInMakeupCam;
        private final List<String> allowLangs;
        private boolean isSkuReadyFlag;
        private boolean isPriceVisible;
        private boolean isSkipLaunchFlag;
        private final long flushDelayInterval;
        private final String webPageForGetPhotoUrl;
        private final String s3Region;
        private final String aiUserUploadUrl;
        private boolean isAiSkipFlag;
        private boolean testing;

        /**
         * Used only for DEFAULT: every value is empty, false or 0, so a missing brand reads as
         * every feature off and an empty list of hidden categories.
         */
        private BrandSetting() {
            brandId = "";
            url = "";
            detailPage = false;
            showPerfect = false;
            showECLink = false;
            luxury = false;
            makeupCamDeepLink = "";
            enablePrintFunction = false;
            idleSeconds = 0;
            idleReturnLink = "";
            qrcode = false;
            customerList = Collections.emptyList();
            waterMark = "";
            skipEditRoom = false;
            enterCollagePage = false;
            shareToEnabled = false;
            shareTypes = Collections.emptyList();
            version = "";
            mailSubject = "";
            mailContent = "";
            hideLiveCamCategory = false;
            liveCategories = Collections.emptyList();
            shopInfoUrl = "";
            webpageUrl = "";
            showColorNumber = false;
            captureButtonDeepLink = "";
            uiWebPage = false;
            uiWebPageZipUrl = "";
            coBrandingLogoUrl = "";
            sharedCollageResult = "";
            lastModified = 0L;
            detailButtonInMakeupCam = false;
            allowLangs = Collections.emptyList();
            isSkuReadyFlag = false;
            isPriceVisible = false;
            isSkipLaunchFlag = false;
            flushDelayInterval = 0L;
            webPageForGetPhotoUrl = "";
            s3Region = "";
            aiUserUploadUrl = "";
            makeupItemGuids = Collections.emptyList();
            customCameraBtn = new CustomCameraBtn();
            compareModeConfig = new CompareModeConfig();
            isAiSkipFlag = false;
        }

        /**
         * Reads fields with opt calls, so a missing key gives an empty string, false or 0 rather
         * than an exception.
         */
        private BrandSetting(JSONObject jo) {
            brandId = jo.optString("brandId");
            url = jo.optString("url");
            actionUrl = jo.optString("actionURL");
            detailPage = jo.optBoolean("detailPage");
            showPerfect = jo.optBoolean("showPerfect");
            showECLink = jo.optBoolean("showECLink");
            luxury = jo.optBoolean("luxury");
            makeupCamDeepLink = jo.optString("makeupCamDeepLink");
            enablePrintFunction = jo.optBoolean("enablePrintFunction");
            idleSeconds = jo.optInt("idleSeconds");
            idleReturnLink = jo.optString("idleReturnLink");
            qrcode = jo.optBoolean("qrcode");
            customerList = parseCustomerList(jo);
            waterMark = jo.optString("waterMark");
            skipEditRoom = jo.optBoolean("skipEditRoom");
            enterCollagePage = jo.optBoolean("enterCollagePage");
            JSONArray shareTo = jo.optJSONArray("shareTo");
            // hasShareTo and parseShareTo both accept a null array; an absent shareTo disables
            // sharing yet still lists every share type.
            shareToEnabled = hasShareTo(shareTo);
            shareTypes = parseShareTo(shareTo);
            version = jo.optString("version");
            mailSubject = jo.optString("mailSubject");
            mailContent = jo.optString("mailContent");
            hideLiveCamCategory = jo.optBoolean("hideLiveCamCategory");
            liveCategories = parseHideLiveCamCategoryItems(jo);
            shopInfoUrl = jo.optString("shopInfoURL");
            webpageUrl = jo.optString("webpageURL");
            showColorNumber = jo.optBoolean("showColorNumber");
            captureButtonDeepLink = jo.optString("captureButtonDeepLink");
            uiWebPage = jo.optBoolean("uiWebPage");
            uiWebPageZipUrl = jo.optString("uiWebPageZipURL");
            coBrandingLogoUrl = jo.optString("coBrandingLogoURL");
            sharedCollageResult = jo.optString("sharedCollageResult");
            // collageResultUrl mirrors sharedCollageResult; the photo-only, co-branding and
            // product-detail checks read it.
            collageResultUrl = sharedCollageResult;
            lastModified = jo.optLong("lastModified");
            detailButtonInMakeupCam = jo.optBoolean("detailButtonInMakeupCam", false);
            allowLangs = parseAllowLangs(jo);
            testing = jo.optBoolean("testing", false);
            flushDelayInterval = jo.optLong("flushDelayInterval");
            webPageForGetPhotoUrl = jo.optString("webPageForGetPhotoURL");
            s3Region = jo.optString("s3Region");
            aiUserUploadUrl = jo.optString("aiUserUploadURL");
            makeupItemGuids = parseMakeupItemGuids(jo.optJSONArray("makeupItemGUIDs"));
            // Order matters at the end: parseFeatureSettings reads the sharePageEnabled that
            // parseCustomProperties may have set, and parseDisplaySettings copies liveCategories
            // after it was filled above.
            parseFreeJson(jo);
            parseCustomProperties(jo);
            compareModeConfig = CompareModeConfig.fromJson(jo);
            parseFeatureSettings(jo);
            parseDisplaySettings(jo);
        }

        /**
         * Each customer becomes a SkuEntry with customerId as item id and imgURL as label. A
         * missing customerList is logged and gives an empty list; entries before a failing one are
         * kept.
         */
        private static List<SkuEntry> parseCustomerList(JSONObject jo) {
            List<SkuEntry> list = new ArrayList<>();
            try {
                JSONArray customers = jo.getJSONArray("customerList");
                for (int i = 0; i < customers.length(); i++) {
                    JSONObject customer = (JSONObject) customers.get(i);
                    list.add(new SkuEntry.Builder()
                            .setItemId(customer.optLong("customerId"))
                            .setLabel(customer.optString("imgURL"))
                            .build());
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseCustomerList exception", e);
            }
            return list;
        }

        private static boolean hasShareTo(JSONArray shareTo) {
            return shareTo != null && shareTo.length() > 0;
        }

        // An empty or missing list enables every share target.
        private static List<ShareActionProvider.ShareActionType> parseShareTo(JSONArray shareTo) {
            List<ShareActionProvider.ShareActionType> list = new ArrayList<>();
            try {
                int length = shareTo != null ? shareTo.length() : 0;
                for (int i = 0; i < length; i++) {
                    // Unknown names are skipped, so a list holding only unknown names gives an
                    // empty list, not the full one.
                    ShareActionProvider.ShareActionType type = SHARE_TYPE_MAP.get(shareTo.getString(i));
                    if (type != null) {
                        list.add(type);
                    }
                }
                if (length == 0) {
                    list.addAll(SHARE_TYPE_MAP.values());
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseShareTo exception", e);
            }
            return list;
        }

        /**
         * Starts from the four default hidden categories and appends each known item without
         * removing duplicates, so eye_brow adds EYE_BROW a second time. eye_lash goes to
         * extraCategories only.
         */
        private List<LiveCategoryCtrl.LiveCategory> parseHideLiveCamCategoryItems(JSONObject jo) {
            JSONArray items = jo.optJSONArray("hideLiveCamCategoryItems");
            List<LiveCategoryCtrl.LiveCategory> list = new ArrayList<>(DEFAULT_HIDDEN_CATEGORIES);
            try {
                int length = items != null ? items.length() : 0;
                for (int i = 0; i < length; i++) {
                    String name = items.getString(i);
                    if (!TextUtils.isEmpty(name)) {
                        LiveCategoryCtrl.LiveCategory extraCategory = EYE_LASH_MAP.get(name);
                        if (extraCategory != null) {
                            extraCategories.add(extraCategory);
                        }
                    }
                    LiveCategoryCtrl.LiveCategory category = LIVE_CATEGORY_MAP.get(name);
                    if (category != null) {
                        list.add(category);
                    }
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseHideLiveCamCategoryItems exception", e);
            }
            return list;
        }

        /**
         * A missing array leaves guids null; the resulting NullPointerException is caught and
         * logged, leaving an empty list.
         */
        private static List<String> parseMakeupItemGuids(JSONArray guids) {
            List<String> list = new ArrayList<>();
            try {
                for (int i = 0; i < guids.length(); i++) {
                    list.add(guids.optString(i));
                }
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseMakeupItemGUIDs exception", e);
            }
            return list;
        }

        // Stops at the first entry that fails to parse.
        private void parseCustomProperties(JSONObject jo) {
            JSONArray properties = jo.optJSONArray("customProperties");
            int length = properties != null ? properties.length() : 0;
            for (int i = 0; i < length; i++) {
                try {
                    parseCustomProperty(properties.getJSONObject(i));
                } catch (JSONException e) {
                    Log.e("ConsultationModeUnit", "parseCustomProperties exception", e);
                    break;
                }
            }
        }

        // key: live category name in server
        // value: matched live category
        private static final Map<String, LiveCategoryCtrl.LiveCategory> categoryByKey = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();

        private static final ShadeFinder DEFAULT_SHADE_FINDER = new ShadeFinder();

        private String guid;

        private String title;

        private String actionUrl;

        private boolean enabled;

        private boolean showOnHome;

        private boolean showOnCamera;

        private boolean showBadge;

        private boolean showInList;

        private int modeId;

        private String thumbnailUrl;

        private boolean skipBrand;

        private String brandName;

        private boolean hasLiveCam;

        private int toleranceTime;

        private Rect printBorderArea = new Rect();

        private int photoOnSrvDays;

        private String parameterOfECLink = "";

        private String qrStoreInfoUrl = "";

        private int printWidth;

        private int printHeight;

        private boolean isDisableFlipCamBtn;

        private boolean isHideBeautifySetting;

        private String sharedCollageResultOrientation = "Portrait";

        private int testIdAfterDaysShowWatermark;

        private boolean hasAiRecommend;

        private boolean isEnableStoreFilter;

        private boolean hairColorCamIsShowIcon;

        private boolean isUseCamera2API;

        /**
         * Handles one name and value object; an empty or unknown name leaves every field
         * unchanged.
         */
        private void addSetting(JSONObject setting) {
            final String name = setting.optString("name");
            if (TextUtils.isEmpty(name)) {
                return;
            }

            switch (name) {
                case "toleranceTime":
                    toleranceTime = setting.optInt("value");
                    break;
                case "printBorderArea":
                    printBorderArea = parsePrintBorderArea(setting.optString("value"));
                    // printBorderArea string order is 'up', 'down', 'right', 'left'
                    // rect order is 'left', 'top', 'right', 'down'
                    break;
                case "photoOnSrvDays":
                    photoOnSrvDays = setting.optInt("value");
                    break;
                case "parameterOfECLink":
                    parameterOfECLink = setting.optString("value");
                    break;
                case "purQRwithStoreInfoURL":
                    qrStoreInfoUrl = setting.optString("value");
                    break;
                case "printSize":
                    parsePrintSize(setting.optString("value"));
                    break;
                case "isDisableFlipCamBtn":
                    isDisableFlipCamBtn = setting.optBoolean("value");
                    break;
                case "isHideBeautifySetting":
                    isHideBeautifySetting = setting.optBoolean("value");
                    break;
                case "beautifySettingIsEnableSkinSmooth":
                    beautifySettingIsEnableSkinSmooth = setting.optBoolean("value");
                    break;
                case "beautifySettingCameraTimer":
                    beautifySettingCameraTimer = parseCameraTimer(setting.optString("value"));
                    break;
                case "beautifySettingFaceReShape":
                    beautifySettingFaceReShape = setting.optInt("value", -1000);
                    break;
                case "beautifySettingEyeEnlarger":
                    beautifySettingEyeEnlarger = setting.optInt("value", -1000);
                    break;
                case "ymkOrientation":
                    ymkOrientation = setting.optString("value");
                    break;
                case "sharedCollageResultOrientation":
                    sharedCollageResultOrientation = setting.optString("value", "Portrait");
                    break;
                case "testIdAfterDaysShowWatermark":
                    testIdAfterDaysShowWatermark = setting.optInt("value");
                    break;
                case "beautifySettingSkinSmootherIntensity":
                    beautifySettingSkinSmootherIntensity = setting.optInt("value");
                    break;
                case "isEnableColorChips":
                    isEnableColorChips = setting.optBoolean("value");
                    break;
                case "enableProductNameTwoRow":
                    // List-valued settings are split on commas without trimming, so a value of a,
                    // b keeps the second entry with its leading space.
                    enableProductNameTwoRow = Arrays.asList(setting.optString("value").split(","));
                    break;
                case "removeAutoApplyByCategory":
                    removeAutoApplyByCategory = Arrays.asList(setting.optString("value").split(","));
                    break;
                case "brandWallStyle":
                    brandWallStyle = setting.optInt("value", DEFAULT_BRAND_WALL);
                    break;
                case "enableKissTryCategoryItems":
                    enableKissTryCategoryItems = Arrays.asList(setting.optString("value").split(","));
                    break;
                case "isEnableStoreFilter":
                    isEnableStoreFilter = setting.optBoolean("value");
                    break;
                case "hairColorCamIsShowIcon":
                    hairColorCamIsShowIcon = setting.optBoolean("value");
                    break;
                case "isEnableFacialRecognition":
                    isEnableFacialRecognition = setting.optBoolean("value");
                    break;
                case "virtualTryonFilterURL":
                    virtualTryonFilterURL = setting.optString("value");
                    break;
                case "isEnableAccessibilityUI":
                    isEnableAccessibilityUI = setting.optBoolean("value");
                    break;
                case "expiredPageURL":
                    expiredPageURL = setting.optString("value");
                    break;
                case "isTrialBrandID":
                    isTrialBrandID = setting.optBoolean("value");
                    break;
                case "isAlwaysShowBrandWall":
                    isAlwaysShowBrandWall = setting.optBoolean("value");
                    break;
                case "isUseCamera2API":
                    isUseCamera2API = setting.optBoolean("value");
                    break;
                case "uiModeForEyebrowMakeupCam":
                    uiModeForEyebrowMakeupCam = setting.optString("value");
                    break;
                // Un-hides categories: each known key is removed from liveCategories, for example
                // hair_dye removes HAIR_COLOR. Any throwable is logged as a warning and ends the
                // loop.
                case "showLiveCamCategoryItems":
                    try {
                        final List<String> showCategoriesByKey = Arrays.asList(setting.optString("value").split(","));
                        if (CollectionUtils.isEmpty(showCategoriesByKey)) {
                            break;
                        }
                        for (int i = 0; i < showCategoriesByKey.size(); ++i) {
                            final String key = showCategoriesByKey.get(i);
                            final LiveCategoryCtrl.LiveCategory category = liveCategoryByServerKey.get(key);
                            if (category != null) {
                                liveCategories.remove(category);
                            }
                        }
                    } catch (Throwable e) {
                        Log.warn("ConsultationModeUnit", "" + e);
                    }
                    break;
            }
        }

        /**
         * Accepts width x height with either x or X, for example 4x6 gives width 4 and height 6;
         * any other shape leaves the previous size.
         */
        private void parsePrintSize(String printSize) {
            if (TextUtils.isEmpty(printSize)) {
                return;
            }
            String[] split = printSize.split("[xX]");
            if (split.length == 2) {
                printWidth = NumberParser.parseInt(split[0].trim());
                printHeight = NumberParser.parseInt(split[1].trim());
            }
        }

        /**
         * Keeps only the digits, so 10s gives 10, while off or an empty value gives 0.
         */
        private static int parseCameraTimer(String string) {
            if (TextUtils.isEmpty(string) || "off".equalsIgnoreCase(string)) {
                return 0;
            }
            int digitalPart = NumberParser.parseIntOrDefault(string.replaceAll("\\D+", ""), 0);
            // only timer values the camera supports are kept
            if (!CameraCtrl.SUPPORTED_TIMERS.contains(digitalPart)) {
                digitalPart = 0;
            }
            return digitalPart;
        }

        /**
         * Reads up to four comma-separated numbers; missing ones stay 0 and extra ones are
         * ignored.
         */
        private static Rect parsePrintBorderArea(String officialString) {
            if (TextUtils.isEmpty(officialString)) {
                return new Rect();
            }
            final Integer[] fillArray = new Integer[4];
            Arrays.fill(fillArray, 0);
            final List<String> originalStringArray = Arrays.asList(officialString.split(","));
            final int limit = originalStringArray.size() <= 4 ? originalStringArray.size() : 4;
            for (int i = 0; i < limit; i++) {
                fillArray[i] = NumberParser.parseInt(originalStringArray.get(i).trim());
            }
            // Example: 10,20,30,40 gives left 40, top 10, right 30, bottom 20.
            return new Rect(fillArray[3], fillArray[0], fillArray[2], fillArray[1]);
        }

        /**
         * A missing freeJSON throws at the first line, leaving every free-JSON field at its
         * default. A throw part way through keeps the fields already set before it.
         */
        private void parseFreeJson(final JSONObject jsonFreeJson) {
            try {
                JSONObject freeJson = jsonFreeJson.getJSONObject("freeJSON");
                lookHowtoList = parseLookHowTo(freeJson);
                chooseGuideWebpageURL = freeJson.optString("chooseGuideWebpageURL");
                itemPurchaseRedirect = freeJson.optString("itemPurchaseRedirect");
                collagesList = parseCollages(freeJson);
                itemList16x9 = parseItemList16x9(freeJson);
                itemSetList = parseItemSets(freeJson);
                final String raw = freeJson.optString("aiRecommend");
                // hasAiRecommend only says the aiRecommend text is non-empty; its content is
                // parsed but not checked here.
                hasAiRecommend = !TextUtils.isEmpty(raw);

                aiRecommend = !hasAiRecommend ? new CaptureConfig() : JsonUtils.INSTANCE.fromJson(raw, CaptureConfig.class);
                patternNames = parsePatternNames(freeJson);
                parseSkinCare(freeJson);
                parseBrandWall(freeJson);

                final String raw2 = freeJson.optString("customCameraBtn");
                customCameraBtn = TextUtils.isEmpty(raw2) ? new CustomCameraBtn() : JsonUtils.INSTANCE.fromJson(raw2, CustomCameraBtn.class);

                final String raw3 = freeJson.optString("shadeFinder");
                // An empty shadeFinder text keeps the shared default block, whose values are all
                // empty, false or 0.
                shadeFinder = TextUtils.isEmpty(raw3) ? DEFAULT_SHADE_FINDER : JsonUtils.INSTANCE.fromJson(raw3, ShadeFinder.class);
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseFreeJson exception", e);
            }
        }

        private void parseExtraInfo(final JSONObject jsonFreeJson) {
            final String raw = jsonFreeJson.optString("extraInfo");
            extraInfo = TextUtils.isEmpty(raw) ? new ExtraInfo() : JsonUtils.INSTANCE.fromJson(raw, ExtraInfo.class);
        }

        /**
         * A missing brandWall or cmsIdList throws a NullPointerException that is caught and
         * logged, and the previous ids stay. Non-numeric entries read as 0 through optLong.
         */
        private void parseBrandWall(final JSONObject jsonFreeJson) {
            try {
                final List<Long> tmp = new ArrayList<>();
                final JSONObject brandWall = jsonFreeJson.optJSONObject("brandWall");
                final JSONArray array = brandWall.optJSONArray("cmsIdList");
                for (int i = 0; i < array.length(); ++i) {
                    tmp.add(array.optLong(i));
                }
                brandWallCmsIds = tmp;
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseBrandWall exception", e);
            }
        }

        /**
         * Only isHideSkinAge is read; a missing skinCare object keeps it false.
         */
        private void parseSkinCare(final JSONObject jsonFreeJson) {
            try {
                JSONObject skinCare = jsonFreeJson.getJSONObject("skinCare");
                isHideSkinAge = skinCare.optBoolean("isHideSkinAge");
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseSkinCare exception", e);
            }
        }

        /**
         * Blank names are skipped; a missing array gives an empty list.
         */
        private static List<String> parseCollages(final JSONObject jsonFreeJson) {
            final List<String> tmp = new ArrayList<>();
            final JSONArray array = jsonFreeJson.optJSONArray("collagesList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    final String itemName = array.optString(i);
                    if (!TextUtils.isEmpty(itemName)) {
                        tmp.add(itemName);
                    }
                }
            }
            return tmp;
        }

        /**
         * All or nothing: one entry that is not an object makes the whole list empty.
         */
        private static List<ItemSet> parseItemSets(final JSONObject jsonFreeJson) {
            final JSONArray array = jsonFreeJson.optJSONArray("itemSetList");
            if (array != null) {
                final List<ItemSet> tmp = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        tmp.add(new ItemSet(array.getJSONObject(i)));
                    } catch (Throwable e) {
                        return Collections.emptyList();
                    }
                }
                return tmp;
            }
            return Collections.emptyList();
        }

        /**
         * Same all-or-nothing rule as parseItemSets, for the 16x9 item list.
         */
        private static List<LookItem> parseItemList16x9(final JSONObject jsonFreeJson) {
            final JSONArray array = jsonFreeJson.optJSONArray("itemList_16x9");
            if (array != null) {
                final List<LookItem> tmp = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        final JSONObject jsonItem = array.getJSONObject(i);
                        tmp.add(new LookItem(jsonItem));
                    } catch (Throwable e) {
                        return Collections.emptyList();
                    }
                }
                return tmp;
            }
            return Collections.emptyList();
        }

        /**
         * Entries missing a guid or a name are skipped; a repeated guid keeps the last name.
         */
        private static Map<String, String> parsePatternNames(final JSONObject jsonFreeJson) {
            final JSONArray array = jsonFreeJson.optJSONArray("patternName");
            final Map<String, String> tmp = new HashMap<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject jsonItem = array.optJSONObject(i);
                    if (jsonItem != null) {
                        final String guid = jsonItem.optString("guid");
                        final String name = jsonItem.optString("name");
                        if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(name)) {
                            tmp.put(guid, name);
                        }
                    }
                }
            }
            return tmp;
        }

        /**
         * A missing lookHowto array gives an empty list; a failure part way through keeps the
         * entries parsed before it.
         */
        private static List<LookBannerInfo> parseLookHowTo(final JSONObject jsonFreeJson) {
            final List<LookBannerInfo> tmp = new ArrayList<>();
            try {
                final JSONArray arr = jsonFreeJson.getJSONArray("lookHowto");
                for (int i = 0; i < arr.length(); i++) {
                    final JSONObject jsonObj = (JSONObject) arr.get(i);
                    tmp.add(new LookBannerInfo(jsonObj));
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseLookHowTo exception", e);
            }
            return tmp;
        }

        private static List<String> parseAllowLangs(final JSONObject jsonShop) {
            final List<String> tmp = new ArrayList<>();
            final JSONArray array = jsonShop.optJSONArray("allowLangs");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    final String lang = array.optString(i);
                    if (!TextUtils.isEmpty(lang)) {
                        tmp.add(lang);
                    }
                }
            }
            return tmp;
        }

        /**
         * Null gives an empty list. Any throwable ends the loop at the failing brand and returns
         * the brands parsed before it.
         */
        public static List<BrandSetting> parseBrandList(final JSONObject response) {
            final List<BrandSetting> tmp = new ArrayList<>();
            if (response == null) {
                return tmp;
            }

            try {
                final JSONArray arr = response.getJSONArray("brandList");
                for (int i = 0; i < arr.length(); i++) {
                    final JSONObject jsonObj = (JSONObject) arr.get(i);
                    tmp.add(new BrandSetting(jsonObj));
                }
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseBrandSetting exception", e);
            }

            return tmp;
        }

        public String getGuid() {
            return guid;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        public boolean hasActionUrl() {
            return !TextUtils.isEmpty(actionUrl);
        }

        public boolean isValidAction() {
            return ActionUrlHelper.isActionUrl(getActionUrl()) || ActionUrlHelper.isExternalAction(getActionUrl());
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isShowOnHome() {
            return showOnHome;
        }

        public boolean isShowOnCamera() {
            return showOnCamera;
        }

        public String getTitle() {
            return title;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        public boolean isLiveCamEnabled() {
            return showInList;
        }

        public List<SkuEntry> getProducts() {
            return products;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        /**
         * In shade finder mode the shade finder block decides; in default mode the brand's own
         * flag does. Most getters below follow this same switch.
         */
        public boolean isSkipEditRoom() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.skipEditRoom;

                default:
                    return skipEditRoom;
            }
        }

        public boolean isSkipBrand() {
            return skipBrand;
        }

        public boolean isTrialEnabled() {
            return trialEnabled;
        }

        public List<ShareActionProvider.ShareActionType> getShareActionTypes() {
            return shareTypes;
        }

        public String getPurchaseUrl() {
            return purchaseUrl;
        }

        public String getPurchaseTitle() {
            return purchaseTitle;
        }

        public boolean isHideLiveCamCategory() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.hideLiveCamCategory;

                default:
                    return hideLiveCamCategory;
            }
        }

        /**
         * In default mode this is the hidden-category list built from the defaults and
         * hideLiveCamCategoryItems.
         */
        public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.getLiveCategories();

                default:
                    return liveCategories;
            }
        }

        public List<LiveCategoryCtrl.LiveCategory> getMainLiveCategories() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.getMainLiveCategories();

                default:
                    return mainLiveCategories;
            }
        }

        public String getThemeName() {
            return themeName;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getDetail() {
            return detail;
        }

        public String getFooterText() {
            return footerText;
        }

        public boolean isBadgeVisible() {
            return badgeVisible;
        }

        public String getBrandLabel() {
            return brandLabel;
        }

        public int getToleranceTime() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.toleranceTime;

                default:
                    return toleranceTime;
            }
        }

        public Rect getPrintBorderArea() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    // The shade finder keeps the border as text, so it is parsed on each call;
                    // default mode returns the Rect parsed once.
                    return parsePrintBorderArea(shadeFinder.printBorderArea);

                default:
                    return printBorderArea;
            }
        }

        public int getPhotoOnSrvDays() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.getPhotoOnSrvDays();

                default:
                    return photoOnSrvDays;
            }
        }

        /**
         * Maps stored days to an upload file type: 1, 3, 7 and 30 get their TTL type, and any
         * other value, 0 included, gives Share. For example 5 days uploads as Share.
         */
        public NetworkFile.FileType getFileType() {
            switch (getPhotoOnSrvDays()) {
                case 1:
                    return NetworkFile.FileType.TTL1;
                case 3:
                    return NetworkFile.FileType.TTL3;
                case 7:
                    return NetworkFile.FileType.TTL7;
                case 30:
                    return NetworkFile.FileType.TTL30;
                default:
                    return NetworkFile.FileType.Share;
            }
        }

        /**
         * Replaces every {storeID}, in any letter case, with the current store id;
         * shop?s={StoreId} with store 12 gives shop?s=12.
         */
        public String getEcLink() {
            return Pattern.compile("\\{storeID\\}", Pattern.CASE_INSENSITIVE)
                    .matcher(parameterOfECLink)
                    .replaceAll(ConsultationModeUnit.getStoreId());
        }

        public String getQrStoreInfoUrl() {
            return qrStoreInfoUrl;
        }

        public int getPrintWidth() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.getPrintWidth();

                default:
                    return printWidth;
            }
        }

        public int getPrintHeight() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.getPrintHeight();

                default:
                    return printHeight;
            }
        }

        /**
         * Both sides must be positive, so 0x6 counts as no print size.
         */
        public boolean hasPrintSize() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.getPrintWidth() > 0 && shadeFinder.getPrintHeight() > 0;

                default:
                    return printWidth > 0 && printHeight > 0;
            }
        }

        public boolean isFlipCamDisabled() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.isDisableFlipCamBtn;

                default:
                    return isDisableFlipCamBtn;
            }
        }

        public boolean isHideBeautifySetting() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.isHideBeautifySetting;

                default:
                    return isHideBeautifySetting;
            }
        }

        public boolean isBeautifySkinSmoothEnabled() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.beautifySettingIsEnableSkinSmooth;

                default:
                    return beautifySettingIsEnableSkinSmooth;
            }
        }

        public int getBeautifySettingCameraTimer() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.getCameraTimer();

                default:
                    return beautifySettingCameraTimer;
            }
        }

        public int getBeautifySettingFaceReShape() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.beautifySettingFaceReShape;

                default:
                    return beautifySettingFaceReShape;
            }
        }

        public int getBeautifySettingEyeEnlarger() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.beautifySettingEyeEnlarger;

                default:
                    return beautifySettingEyeEnlarger;
            }
        }

        public List<LookBannerInfo> getLookHowToList() {
            return lookHowtoList;
        }

        public int getBeautifySettingSkinSmootherIntensity() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return shadeFinder.beautifySettingSkinSmootherIntensity;

                default:
                    return beautifySettingSkinSmootherIntensity;
            }
        }

        public boolean isEnableStoreFilter() {
            return isEnableStoreFilter;
        }

        public List<String> getProductNameTwoRowList() {
            return enableProductNameTwoRow;
        }

        private String orientationMode = "Portrait";

        private int sortOrder;

        private String brandCode = "";

        private List<SkuEntry> skuInfos;

        private List<ShareActionProvider.ShareActionType> shareActionTypes;

        private String ecLink;

        private String collageResultUrl;

        private long timestamp;

        private boolean isEnableLookHistory;

        private List<String> enabledCategories;

        private List<String> selectedItemIds = Collections.emptyList();

        private boolean isEnableSamplePreviewVideo;

        private boolean isEnableLiveAlign;

        private boolean enableTryOn;

        private int maxCount;

        public
        boolean isAccessibilityUiEnabled()
        {
            return this.isEnableAccessibilityUI;
        }

        public
        boolean isAlwaysShowBrandWallEnabled()
        {
            return this.isAlwaysShowBrandWall;
        }

        public List<String>
        getRemoveAutoApplyCategories()
        {
            return removeAutoApplyByCategory;
        }

        public List<String>
        getCompareModeCategories()
        {
            return compareModeConfig.categories;
        }

        public List<String> getEnableKissTryCategoryItems() {
            return enableKissTryCategoryItems;
        }

        public boolean isTrialBrand() {
            return isTrialBrandID;
        }

        public int getBrandWallStyle()
        {
            return this.brandWallStyle;
        }

        public boolean isAdvancedMode()
        {
            // Exact, case-sensitive match on Advanced.
            return ! TextUtils.isEmpty(this.uiModeForEyebrowMakeupCam) && "Advanced".equals(this.uiModeForEyebrowMakeupCam);
        }

        public boolean
        isLandscape()
        {
            return ! TextUtils.isEmpty(this.ymkOrientation) && "Landscape".equals(this.ymkOrientation);
        }

        public int getTestIdAfterDaysShowWatermark()
        {
            return testIdAfterDaysShowWatermark;
        }

        public boolean isEnableLiveAlign() {
            return isEnableLiveAlign;
        }

        public int
        getOrientationValue()
        {
            return isLandscape() ? 1 : 0;
        }

        public String
        getItemPurchaseRedirect()
        {
            return this.itemPurchaseRedirect;
        }

        public long
        getTimestamp()
        {
            return this.timestamp;
        }

        public List<String>
        getAllItemIds()
        {
            // Collage names first, then collage look guids, duplicates kept.
            return ImmutableList.<String>builder()
                    .addAll(getCollagesList())
                    .addAll(getCollageLookGuids())
                    .build();
        }

        public
        List<String> getCollagesList()
        {
            return this.collagesList;
        }

        public List<String>
        getCollageLookGuids()
        {
            final List<String> guids = new ArrayList<>();
            for (final LookItem item : itemList16x9)
            {
                if (item.isCollage())
                {
                    guids.add(item.guid);
                }
            }
            return guids;
        }

        public List<Long>
        getBrandWallCmsIds()
        {
            return Collections.unmodifiableList(brandWallCmsIds);
        }

        /**
         * Builds base, guid, type name and version name joined by slashes and opens it in the web
         * viewer without its top bar. Nothing happens without both the base URL and a guid.
         */
        public void openWebViewer(final Activity activity) {
            if (TextUtils.isEmpty(this.chooseGuideWebpageURL) || TextUtils.isEmpty(guid)) {
                return;
            }
            final String
                    url =
                    chooseGuideWebpageURL + "/" + guid + "/" + getGuideUrlSegment() + "/" + getGuideUrlSuffix();
            final Intent i = new Intent(activity, WebViewerExActivity.class);
            i.putExtra("RedirectUrl", url);
            i.putExtra("HideTopBar", true);
            activity.startActivity(i);
            StatusManager.getCurrent().setImagePath("webViewerExActivity");
        }

        public String getVirtualTryonFilterUrl() {
            return virtualTryonFilterURL;
        }

        /**
         * An empty sharedCollageResult allows every option. Otherwise an option is allowed when
         * its word appears anywhere in the text, case-sensitively: photoOnly,ProductDetail allows
         * these two but not the co-branding logo.
         */
        public
        boolean isPhotoOnlyAllowed()
        {
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinder.sharedCollageResult) || shadeFinder.sharedCollageResult.contains("photoOnly");
                default:
                    return TextUtils.isEmpty(collageResultUrl) || collageResultUrl.contains("photoOnly");
            }
        }

        public
        boolean isCoBrandingLogoAllowed()
        {
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinder.sharedCollageResult) || shadeFinder.sharedCollageResult.contains("CoBrandingLogo");
                default:
                    return TextUtils.isEmpty(collageResultUrl) || collageResultUrl.contains("CoBrandingLogo");
            }
        }

        public
        boolean isProductDetailAllowed()
        {
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(shadeFinder.sharedCollageResult) || shadeFinder.sharedCollageResult.contains("ProductDetail");
                default:
                    return TextUtils.isEmpty(collageResultUrl) || collageResultUrl.contains("ProductDetail");
            }
        }

        public
        boolean isPortrait()
        {
            return "Portrait".equalsIgnoreCase(orientationMode);
        }

        public
        boolean isLookHistoryEnabled()
        {
            return isEnableLookHistory;
        }

        public
        List<String> getEnabledCategories()
        {
            return enabledCategories;
        }

        public
        boolean isCompareModeEnabled()
        {
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    return shadeFinder.isEnableCompareMode;
                default:
                    return compareModeConfig.isEnableCompareMode;
            }
        }

        /**
         * In shade finder mode the location must equal up exactly; any other value, the default
         * down included, means not up.
         */
        public
        boolean isCompareLocationUp()
        {
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    return CompareModeConfig.UP.equals(shadeFinder.compareModeLocation);
                default:
                    return compareModeConfig.isLocationUp();
            }
        }

        public
        String getCompareModeText()
        {
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    return shadeFinder.compareModeText;
                default:
                    return compareModeConfig.getCompareText();
            }
        }

        public
        String getExpiredPageUrl()
        {
            return expiredPageURL;
        }

        public
        Map<String, String>
        getPatternNames()
        {
            return patternNames;
        }

        public List<String>
        getSelectedItemIds()
        {
            return Collections.unmodifiableList(selectedItemIds);
        }

        public CustomCameraBtn getCustomCameraBtn() {
            return customCameraBtn;
        }

        public
        boolean isFacialRecognitionEnabled()
        {
            return isEnableFacialRecognition;
        }

        public
        boolean hasAiRecommend()
        {
            return hasAiRecommend;
        }

        public
        CaptureConfig
        getAiRecommend()
        {
            return aiRecommend;
        }

        /**
         * Turns each non-empty guid of the AI recommend pattern list into a download component of
         * that pattern's category type; a brand without aiRecommend yields an empty list.
         */
        public List<TemplateUtils.DownloadComponent>
        getDownloadComponents()
        {
            final List<TemplateUtils.DownloadComponent>
                    set = new ArrayList<>();
            for (final PatternConfig pattern :
                    getAiRecommend().getPatterns())
            {
                for (final String guid :
                        pattern.getGuids())
                {
                    if (!TextUtils.isEmpty(guid))
                    {
                        set.add(new TemplateUtils.DownloadComponent(guid, TemplateUtils.DownloadComponent.Type.ID_SYSTEM, TemplateConsts.toCategoryType(pattern.getType()), YMKPrimitiveData.SourceType.DOWNLOAD));
                    }
                }
            }
            return set;
        }

        public
        List<String> getItemSetIds()
        {
            final List<String> ids = new ArrayList<>();
            for (final ItemSet itemSet : itemSetList)
            {
                ids.add(itemSet.getGuid());
            }
            return ids;
        }

        public
        ShadeFinder getShadeFinder()
        {
            return shadeFinder;
        }

        public
        boolean isUseCamera2Api()
        {
            return isUseCamera2API;
        }

        /**
         * Five minutes: 5 × 60 × 1000 = 300000 ms.
         */
        public
        long getCacheDurationMillis()
        {
            return 5*60*1000;
        }

        // Members below are used by callers and were held by no piece of this class.

        /**
         * The sentinel returned while no brand is loaded; isDefaultBrand compares by identity.
         */
        static final BrandSetting DEFAULT = defaultInstance;

        /**
         * Also the fallback addSetting uses when brandWallStyle has no integer value.
         */
        static final int DEFAULT_BRAND_WALL = 2;

        private static final Map<String, LiveCategoryCtrl.LiveCategory> liveCategoryByServerKey = LIVE_CATEGORY_MAP;

        private static final Map<String, LiveCategoryCtrl.LiveCategory> liveCategoryByKey = LIVE_CATEGORY_MAP;

        /**
         * All thirteen server categories in map insertion order; the starting list for
         * getDownloadedCategories and for the shade finder's categories.
         */
        private static final List<LiveCategoryCtrl.LiveCategory> baseLiveCategories = ImmutableList.copyOf(LIVE_CATEGORY_MAP.values());

        /**
         * Set by the isEnableSharePage custom property, then replaced by a top-level sharePage key
         * when the JSON has one.
         */
        private boolean sharePageEnabled;
        private List<SkuEntry> products = Collections.emptyList();
        private boolean trialEnabled;
        private String purchaseUrl = "";
        private String purchaseTitle = "";
        private List<LiveCategoryCtrl.LiveCategory> mainLiveCategories = Collections.emptyList();
        private String themeName = "";
        private String subtitle = "";
        private String detail = "";
        private String footerText = "";
        private boolean badgeVisible;
        private String brandLabel = "";
        private boolean promotionPageLocked;
        private List<String> zoomFeatures = Collections.emptyList();

        public String getBrandId() {
            return brandId;
        }

        public List<String> getAllowLangs() {
            return allowLangs;
        }

        public int getBrandWall() {
            return brandWallStyle;
        }

        /**
         * The brand wall CMS ids as strings, in server order.
         */
        public List<String> getCmsIds() {
            final List<String> ids = new ArrayList<>();
            for (final Long id : brandWallCmsIds) {
                ids.add(String.valueOf(id));
            }
            return ids;
        }

        public String getConsultationPageUrl() {
            return webpageUrl;
        }

        public long getEventSendingInterval() {
            return flushDelayInterval;
        }

        public String getGuidLink() {
            return chooseGuideWebpageURL;
        }

        public String getTryLooksLink() {
            return makeupCamDeepLink;
        }

        public String getMakeupCamDeepLink() {
            return makeupCamDeepLink;
        }

        private String getGuideUrlSegment() {
            return typeName;
        }

        private String getGuideUrlSuffix() {
            return versionName;
        }

        public long getLastModified() {
            return lastModified;
        }

        public List<LookBannerInfo> getLookBannerInfos() {
            return lookHowtoList;
        }

        public String getShopInfoUrl() {
            return shopInfoUrl;
        }

        public List<String> getLookGuids() {
            final List<String> guids = new ArrayList<>();
            for (final LookBannerInfo info : lookHowtoList) {
                guids.add(info.getGuid());
            }
            return guids;
        }

        public int getNoFaceIdleSeconds() {
            return idleSeconds;
        }

        /**
         * The trial length reuses testIdAfterDaysShowWatermark, so one server value sets both the
         * watermark delay and the trial days.
         */
        public int getTrialDays() {
            return testIdAfterDaysShowWatermark;
        }

        public boolean isTrial() {
            return isTrialBrand();
        }

        /**
         * A trial with a number of days expires; one without is unlimited.
         */
        public boolean isTrialLimited() {
            return testIdAfterDaysShowWatermark > 0;
        }

        public boolean isBrandFlowDisabled() {
            return isSkipLaunchFlag;
        }

        public boolean isBrandPageEnabled() {
            return detailPage;
        }

        public boolean isEditRoomEnabled() {
            return !isSkipEditRoom();
        }

        public boolean isPromotionPageLocked() {
            return promotionPageLocked;
        }

        /**
         * Shown when forced by isAlwaysShowBrandWall or when any CMS id is listed.
         */
        public boolean isShowBrandWall() {
            return isAlwaysShowBrandWallEnabled() || !CollectionUtils.isEmpty(brandWallCmsIds);
        }

        public boolean isShowLiveCam() {
            return hasLiveCam;
        }

        public List<String> getZoomFeatures() {
            return zoomFeatures;
        }

        public List<SkuEntry> getCustomerLogoSkus() {
            return customerList;
        }

        public String getBrandGuid() {
            return guid;
        }

        public boolean isAiRecommendEnabled() {
            return hasAiRecommend;
        }

        /**
         * One custom property is an object with a "name" and a "value"; names this setting does not
         * know are skipped.
         */
        private void parseCustomProperty(JSONObject property) throws JSONException {
            // zoomFeatures is split on commas without trimming; an empty value gives an empty
            // list.
            final String name = property.optString("name");
            switch (name) {
                case "isLockPromotionPage":
                    promotionPageLocked = property.optBoolean("value");
                    break;
                case "isEnableSharePage":
                    sharePageEnabled = property.optBoolean("value");
                    break;
                case "zoomFeatures":
                    final String value = property.optString("value");
                    zoomFeatures = TextUtils.isEmpty(value) ? Collections.<String>emptyList() : Arrays.asList(value.split(","));
                    break;
                default:
                    break;
            }
        }

        /**
         * products is the same list object as customerList, so both getters return the same
         * entries.
         */
        private void parseFeatureSettings(JSONObject jo) {
            trialEnabled = jo.optBoolean("trial");
            sharePageEnabled = jo.optBoolean("sharePage", sharePageEnabled);
            purchaseUrl = jo.optString("purchaseURL");
            purchaseTitle = jo.optString("purchaseTitle");
            products = customerList;
        }

        /**
         * mainLiveCategories is the same list object as liveCategories, hidden categories
         * included.
         */
        private void parseDisplaySettings(JSONObject jo) {
            themeName = jo.optString("themeName");
            subtitle = jo.optString("subtitle");
            detail = jo.optString("detail");
            footerText = jo.optString("footerText");
            badgeVisible = jo.optBoolean("showBadge");
            brandLabel = jo.optString("brandLabel");
            mainLiveCategories = liveCategories;
        }

        public boolean isActive() {
            return ConsultationModeUnit.isActive();
        }

        /**
         * The camera mode as a tab index: 1 for the shade finder, 0 otherwise.
         */
        public int getCameraMode() {
            return cameraMode == CameraMode.SHADE_FINDER ? 1 : 0;
        }

        public List<String> startConsultationTasks() {
            return getRemoveAutoApplyCategories();
        }

        public List<String> isConsultationEnabled() {
            return getCompareModeCategories();
        }

        public List<String> getSecretPageUrl() {
            return getZoomFeatures();
        }

        public List<String> getSkuSetIds() {
            return getItemSetIds();
        }

        /**
         * The categories the live camera shows: every server category except the hidden ones.
         */
        public List<LiveCategoryCtrl.LiveCategory> getDownloadedCategories() {
            // Example: with hiding on and only the four default hidden categories, nine of the
            // thirteen remain; with hiding off nothing is removed.
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>(baseLiveCategories);
            categories.removeAll(getHiddenCategories());
            return categories;
        }

        public List<LiveCategoryCtrl.LiveCategory> getHiddenCategories() {
            // The live category list counts as hidden only while hideLiveCamCategory is on for the
            // current camera mode.
            return isHideLiveCamCategory() ? getLiveCategories() : Collections.<LiveCategoryCtrl.LiveCategory>emptyList();
        }

        public boolean isHideCategoriesEnabled() {
            return isHideLiveCamCategory();
        }

        /** The consultation's camera mode, as the panels take it: the tab index of {@link #getCameraMode()}. */
        public int getConsultationMode() {
            return getCameraMode();
        }

        public boolean isLiveMode() {
            return hasLiveCam;
        }

        public boolean isLiveMakeupEnabled() {
            return hasLiveCam;
        }

        public boolean isFeatureTabEnabled() {
            return !isHideLiveCamCategory();
        }

        public boolean isImmersive() {
            return isLandscape();
        }

        public boolean isShareEnabled() {
            return shareToEnabled;
        }

        public boolean isGetPhotoEnabled() {
            return !TextUtils.isEmpty(webPageForGetPhotoUrl);
        }

        public boolean isPrintEnabled() {
            return enablePrintFunction;
        }

        public String getEmailSubject() {
            return mailSubject;
        }

        public String getEmailContent() {
            return mailContent;
        }

        public List<ShareActionProvider.ShareActionType> getShareActions() {
            return getShareActionTypes();
        }

        public String getShareText() {
            return mailContent;
        }

        public String getShareCaption() {
            return mailSubject;
        }

        public Integer getTtl() {
            return getPhotoOnSrvDays();
        }

        public String getRegion() {
            return s3Region;
        }

        public boolean isShoppingEnabled() {
            return showECLink;
        }

        public int getDisplayMode() {
            return optionLevel;
        }

        public boolean isPerfectVendorShown() {
            return showPerfect;
        }

        public int getOrientation() {
            return getOrientationValue();
        }

        /**
         * Default looks are shown when the brand lists no looks of its own.
         */
        public boolean showsDefaultLooks() {
            return CollectionUtils.isEmpty(lookHowtoList);
        }

        public boolean highlightsSelectedSerial() {
            return showColorNumber;
        }

        public boolean showsSerialNumbers() {
            return showColorNumber;
        }

        public boolean isNameHiddenOnSelect() {
            return showColorNumber;
        }

        /**
         * True only for a positive reshape value, so the unset -1000 gives false.
         */
        public boolean beautifySettingFaceReShape() {
            return getBeautifySettingFaceReShape() > 0;
        }

        public List<String> getIdSystemIds() {
            return makeupItemGuids;
        }

        public List<String> getPhotoGuids() {
            return getCollageLookGuids();
        }

        public String getPhotoWebPageUrl() {
            return webPageForGetPhotoUrl;
        }

        public String getWatermarkUrl() {
            return waterMark;
        }

        public String getCoBrandingLogoUrl() {
            return coBrandingLogoUrl;
        }

        public long getCollageLastModified() {
            return lastModified;
        }

        public List<String> getCollageIds() {
            return getAllItemIds();
        }

        public List<String> getPrimaryCollageIds() {
            return getCollagesList();
        }

        public List<String> getSecondaryCollageIds() {
            return getCollageLookGuids();
        }

        public int getMaxDimension() {
            return Math.max(widthLimit, heightLimit);
        }

        public boolean isShareImageMode() {
            return isPhotoOnlyAllowed();
        }

        public boolean usePadding() {
            return !isPhotoOnlyAllowed();
        }

        public boolean useStamp() {
            return isCoBrandingLogoAllowed();
        }
    }

    /**
     * Compare-mode options read from customProperties; effect areas other than left or right fall
     * back to right, and locations other than up or down fall back to down.
     */
    public static final class CompareModeConfig
    {
        public static
        String LEFT = "left";
        public static
        String RIGHT = "right";
        public static
        String DEFAULT_EFFECT_AREA = RIGHT;
        public static
        String UP = "up";
        public static
        String DOWN = "down";
        public static
        String DEFAULT_LOCATION = DOWN;

        private boolean isEnableCompareMode;
        private String effectArea = DEFAULT_EFFECT_AREA;
        private String compareText = "";
        private String location = DEFAULT_LOCATION;
        private List<String> categories = java.util.Collections.emptyList();

        private
        CompareModeConfig()
        {
        }

        String
        getCompareText()
        {
            return compareText;
        }

        boolean
        isLocationUp()
        {
            return UP.equals(location);
        }

        /**
         * Example: isEnableCompareMode true with compareMode_Location middle gives compare mode on
         * with location down. A property that is not an object stops the loop and keeps what was
         * read so far.
         */
        static CompareModeConfig
        parseCustomProperties(final JSONObject data)
        {
            final CompareModeConfig config = new CompareModeConfig();
            try
            {
                final JSONArray properties = data.optJSONArray("customProperties");
                final int length = properties != null ? properties.length() : 0;
                for (int i = 0; i < length; ++i)
                {
                    final JSONObject property = properties.getJSONObject(i);
                    final String name = property.optString("name");
                    if (!TextUtils.isEmpty(name))
                    {
                        switch (name)
                        {
                            case "isEnableCompareMode":
                                config.isEnableCompareMode = property.optBoolean("value");
                                break;
                            case "compareMode_EffectArea":
                                config.effectArea = property.optString("value");
                                // Exact, case-sensitive match, so Left falls back to right.
                                if (!LEFT.equals(config.effectArea) && !RIGHT.equals(config.effectArea))
                                {
                                    config.effectArea = DEFAULT_EFFECT_AREA;
                                }
                                break;
                            case "compareMode_Text":
                                config.compareText = property.optString("value");
                                if (TextUtils.isEmpty(config.compareText))
                                {
                                    config.compareText = "";
                                }
                                break;

                            case "compareMode_Location":
                                config.location = property.optString("value");
                                if (!UP.equals(config.location) && !DOWN.equals(config.location))
                                {
                                    config.location = DEFAULT_LOCATION;
                                }
                                break;

                            case "turnOnComparedModeCategory":
                                // Split on commas without trimming; an empty value yields a list
                                // with one empty entry.
                                config.categories = Arrays.asList(property.optString("value").split(","));
                                break;
                        }
                    }
                }
            }
            catch (final JSONException ex)
            {
                Log.e("ConsultationModeUnit", "parseCustomProperties exception", ex);
            }
            return config;
        }

        // Used by BrandSetting; held by no piece of this class.
        static CompareModeConfig fromJson(final JSONObject data) {
            return parseCustomProperties(data);
        }
    }

    /**
     * Gson target for freeJSON.customCameraBtn. Until the JSON supplies textBtn the shared
     * EMPTY_STYLE stays and hasText is false; colors that fail to parse, empty strings included,
     * become transparent.
     */
    @JsonKeep
    public final static class CustomCameraBtn
    {
        private static final ButtonStyle EMPTY_STYLE = new ButtonStyle();
        private final ButtonStyle textBtn = EMPTY_STYLE;

        private CustomCameraBtn()
        {
        }

        public boolean hasText() {
            return textBtn != null && textBtn != EMPTY_STYLE && !TextUtils.isEmpty(getText());
        }

        public
        int getTextColor()
        {
            return parseColorOrDefault(textBtn.textColor, Color.TRANSPARENT);
        }

        public
        int getBgColor()
        {
            return parseColorOrDefault(textBtn.bgColor, Color.TRANSPARENT);
        }

        public
        String getText()
        {
            final String locale = DisplayNameResolver.resolveDisplayName();
            return textBtn.getLocalizedText(locale);
        }

        /**
         * Color.parseColor throws for empty or unknown text: #FF0000 gives opaque red, red also
         * gives red, and an empty string gives the default.
         */
        private
        int parseColorOrDefault(final String colorStr, final int defaultColor)
        {
            try {
                return Color.parseColor(colorStr);
            } catch (Throwable ignore) {
                return defaultColor;
            }
        }

        @JsonKeep
        final static class ButtonStyle
        {
            private final List<LocalizedName> textList = Collections.emptyList();
            private final String bgColor;
            private final String textColor;

            private
            ButtonStyle()
            {
                bgColor = "";
                textColor = "";
            }

            /**
             * Returns the text of the first entry whose lang equals the display locale's language,
             * for example fr for a French locale; no match gives an empty string.
             */
            private String getLocalizedText(final String locale)
            {
                if (!CollectionUtils.isEmpty(textList))
                {
                    final Locale displayLocale = LocaleUtils.toLocale(locale);
                    for (final LocalizedName localizedName : textList)
                    {
                        if (localizedName != null && TextUtils.equals(displayLocale.getLanguage(), localizedName.lang))
                        {
                            return localizedName.text;
                        }
                    }
                }
                return "";
            }
        }

        @JsonKeep
        final static class LocalizedName
        {
            private final String lang;
            private final String text;

            private
            LocalizedName()
            {
                lang = "";
                text = "";
            }
        }
    }

    /**
     * Gson target for freeJSON.shadeFinder; its values replace the brand's own settings while
     * cameraMode is SHADE_FINDER. Several fields are kept as text and parsed by the getters on
     * each call.
     */
    @JsonKeep
    public static final class ShadeFinder
    {
        public final boolean isEnableSurveyForm;
        public final String enableSurveyForm;

        public final boolean isEnableDetectSkinToneInLiveCam;

        public final boolean isDisableCaptureBtnWOMakeupEffect;

        public final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;

        public final boolean isDisableFlipCamBtn;

        public final boolean isHideBeautifySetting;
        private final String beautifySettingCameraTimer;
        public final boolean beautifySettingIsEnableSkinSmooth;
        public final int beautifySettingFaceReShape;
        public final int beautifySettingEyeEnlarger;
        public final int beautifySettingSkinSmootherIntensity;

        public final boolean hideLiveCamCategory;
        private final List<String> hideLiveCamCategoryItems;
        public final boolean isHideEffectPanelBtn;

        public final boolean isRemoveCategoryName;

        public final boolean skipEditRoom;
        public final int toleranceTime;

        public final boolean isEnableCompareMode;
        @SerializedName("compareMode_EffectArea")
        public final String compareModeEffectArea;
        public final boolean isEnableCompareModeDefault;
        @SerializedName("compareMode_Location")
        public final String compareModeLocation;
        @SerializedName("compareMode_Text")
        public final String compareModeText;

        public final boolean isHideFlashLightBtn;
        public final String sharedCollageResult;
        public final String getPhotoTitle;
        public final String getPhotoBody;
        private final List<Object> getPhotoEmail;
        private final String printSize;
        public final String printBorderArea;
        private final String photoOnSrvDays;
        private final List<Object> customApplyLook;

        /**
         * Null or non-numeric text gives 0, which getFileType maps to Share.
         */
        public
        int getPhotoOnSrvDays()
        {
            try
            {
                return Integer.parseInt(photoOnSrvDays);
            }
            catch (final NumberFormatException e)
            {
                return 0;
            }
        }

        /**
         * Same width x height rule as parsePrintSize, parsed on each call; 4X6 gives 4 here and 6
         * from getPrintHeight.
         */
        public
        int getPrintWidth()
        {
            if (TextUtils.isEmpty(printSize))
            {
                return 0;
            }
            final String[] parts = printSize.split("[xX]");
            if (parts.length != 2)
            {
                return 0;
            }
            return NumberUtils.parseInt(parts[0].trim());
        }

        public
        int getPrintHeight()
        {
            if (TextUtils.isEmpty(printSize))
            {
                return 0;
            }
            final String[] parts = printSize.split("[xX]");
            if (parts.length != 2)
            {
                return 0;
            }
            return NumberUtils.parseInt(parts[1].trim());
        }

        // Only timer values the camera supports are accepted; anything else turns the timer off.
        private
        int getCameraTimer()
        {
            if (TextUtils.isEmpty(beautifySettingCameraTimer) || "off".equalsIgnoreCase(beautifySettingCameraTimer))
            {
                return 0;
            }
            else
            {
                int cameraTimer = NumberUtils.parseIntOrDefault(beautifySettingCameraTimer.replaceAll("\\D+", ""), 0);
                if (!CameraCtrl.SUPPORTED_TIMERS.contains(cameraTimer))
                {
                    cameraTimer = 0;
                }
                return cameraTimer;
            }
        }

        /**
         * Starts from all thirteen base categories, then appends each hide item known to the map;
         * hair_dye alone gives fourteen entries with HAIR_COLOR twice.
         */
        private List<LiveCategoryCtrl.LiveCategory>
        getLiveCategories()
        {
            final List<LiveCategoryCtrl.LiveCategory>
                    categories =
                    new ArrayList<>(BrandSetting.baseLiveCategories);
            final int length = CollectionUtils.isEmpty(hideLiveCamCategoryItems) ? 0 :
                    hideLiveCamCategoryItems.size();
            for (int i = 0; i < length; i++)
            {
                final String key = hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(key))
                {
                    final LiveCategoryCtrl.LiveCategory
                            category =
                            BrandSetting.liveCategoryByKey.get(key);
                    if (category != null)
                    {
                        categories.add(category);
                    }
                }
            }
            return categories;
        }

        /**
         * Only eye_lash maps here, to EYELASHES; other keys are skipped, so the list is empty or
         * holds EYELASHES once per eye_lash item.
         */
        private List<LiveCategoryCtrl.LiveCategory>
        getMainLiveCategories()
        {
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
            final int length = CollectionUtils.isEmpty(hideLiveCamCategoryItems) ? 0 :
                    hideLiveCamCategoryItems.size();
            for (int i = 0; i < length; i++)
            {
                final String key = hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(key))
                {
                    final LiveCategoryCtrl.LiveCategory category = BrandSetting.categoryByKey.get(key);
                    if (category != null)
                    {
                        categories.add(category);
                    }
                }
            }

            return categories;
        }

        /**
         * Defaults for fields the JSON omits; photoOnSrvDays starts as the text 0 so
         * getPhotoOnSrvDays returns 0.
         */
        public
        ShadeFinder()
        {
            isEnableSurveyForm = false;
            enableSurveyForm = "";
            isEnableDetectSkinToneInLiveCam = false;
            isDisableCaptureBtnWOMakeupEffect = false;
            captureBtnStyle = "";
            captureBtnText = Collections.emptyList();
            isDisableFlipCamBtn = false;
            isHideBeautifySetting = false;
            beautifySettingCameraTimer = "";
            beautifySettingIsEnableSkinSmooth = false;
            beautifySettingFaceReShape = 0;
            beautifySettingEyeEnlarger = 0;
            beautifySettingSkinSmootherIntensity = 0;
            hideLiveCamCategory = false;
            hideLiveCamCategoryItems = Collections.emptyList();
            isHideEffectPanelBtn = false;
            isRemoveCategoryName = false;
            skipEditRoom = false;
            toleranceTime = 0;
            isEnableCompareMode = false;
            compareModeEffectArea = CompareModeConfig.DEFAULT_EFFECT_AREA;
            isEnableCompareModeDefault = false;
            compareModeLocation = CompareModeConfig.DEFAULT_LOCATION;
            compareModeText = "";
            isHideFlashLightBtn = false;
            sharedCollageResult = "";
            getPhotoTitle = "";
            getPhotoBody = "";
            getPhotoEmail = Collections.emptyList();
            printSize = "";
            printBorderArea = "";
            photoOnSrvDays = "0";
            customApplyLook = Collections.emptyList();
        }
    }

    /**
     * One aiRecommend pattern: a category type name and its guids, read by getDownloadComponents.
     */
    @JsonKeep
    public final static class PatternConfig
    {
        private final String type;
        private final List<String> guidList;

        public
        PatternConfig()
        {
            type = "";
            guidList = Collections.emptyList();
        }

        public
        String getType()
        {
            return type;
        }

        public
        List<String> getGuids()
        {
            return Collections.unmodifiableList(guidList);
        }
    }

    /**
     * Gson target for freeJSON.aiRecommend; the capture button shows as text only when its style
     * is text and a text is found.
     */
    @JsonKeep
    public final static class CaptureConfig
    {
        private final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;
        private final List<PatternConfig> patternList = Collections.emptyList();

        public
        CaptureConfig()
        {
            captureBtnStyle = "";
            captureBtnText = Collections.emptyList();
        }

        public
        List<PatternConfig> getPatterns()
        {
            return Collections.unmodifiableList(patternList);
        }

        public
        boolean isTextCaptureBtn()
        {
            return "text".equals(captureBtnStyle) && ! TextUtils.isEmpty(getCaptureBtnText());
        }

        /**
         * Picks the first non-empty text whose lang matches the display language, otherwise the
         * app's see-product-details string.
         */
        public
        String getCaptureBtnText()
        {
            final String locale = DisplayNameResolver.resolveDisplayName();
            if (!CollectionUtils.isEmpty(captureBtnText))
            {
                final Locale displayLocale = LocaleUtils.toLocale(locale);
                for (final LocalizedText localizedText : captureBtnText)
                {
                    if (localizedText != null && TextUtils.equals(displayLocale.getLanguage(), localizedText.lang) && !TextUtils.isEmpty(localizedText.text))
                    {
                        return localizedText.text;
                    }
                }
            }

            return ResourceUtils.getString(R.string.ai_recommend_see_product_details);
        }
    }

    /**
     * Cleared by DownloadCoordinator whenever a download run ends, by completion or error.
     */
    private static boolean downloadRunning;

    @JsonKeep
    public static final class TypeGuidList {
        private final String type;
        private final List<String> guidList;

        public TypeGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return this.type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(this.guidList);
        }
    }

    /**
     * Runs one download pass for the current brand. downloadAll checks consultation mode,
     * optionally asks the server for updates, then counts and downloads or only rebuilds the local
     * sku cache. countTasks and downloadTasks must list their units in the same order, because
     * combineCounts pairs them by index.
     */
    private static final class DownloadCoordinator {
        private final Activity activity;
        private final boolean checkUpdate;
        private final DownloadProgressDialog progressDialog;

        private final LookDownloadUnit lookDownloadUnit = new LookDownloadUnit();
        private final SkuDownloader skuDownloader = new SkuDownloader();

        /**
         * Counts finished items: each onEnter bumps the counter on the calling thread and posts
         * the new value to the progress dialog on the UI thread.
         */
        private final SimpleListener listener =
                new SimpleListener() {
                    private int completed;

                    @Override
                    public void onEnter() {
                        ++this.completed;
                        runOnUi(this::reportProgress);
                    }

                    private void reportProgress() {
                        progressDialog.updateProgress(this.completed);
                    }

                    @Override
                    public void onExit() {}
                };

        private DownloadCoordinator(
                final Activity activity,
                final DownloadProgressDialog progressDialog,
                final boolean checkUpdate) {
            this.activity = Objects.requireNonNull(activity);
            this.progressDialog = Objects.requireNonNull(progressDialog);
            this.checkUpdate = checkUpdate;
        }

        /**
         * flatMapCompletable is asked to delay errors. On completion the download is marked
         * complete and finished, and the running flag is cleared on any end; everything subscribes
         * on io.
         */
        private io.reactivex.Completable downloadAll() {
            return io.reactivex.Observable
                    .fromCallable((Callable<Boolean>) DownloadCoordinator::checkConsultationEnabled)
                    .flatMapCompletable(
                            new io.reactivex.functions.Function<Boolean, CompletableSource>() {
                        @Override
                        public CompletableSource apply(Boolean enabled) {
                            if (!enabled.booleanValue()) {
                                log(
                                        "Test_Log",
                                        "consultation didn't enable abort downloadSkuAndCustomerLogos");
                                return io.reactivex.Completable.complete();
                            } else {
                                log(
                                        "Test_Log",
                                        "need check update before download " + checkUpdate);
                                String brandId = getBrandId();
                                String storeId = getStoreId();
                                if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(storeId)) {
                                    SkuManager2.getInstance().setSkuResponse(SkuCache.getBrandStoreSetting(brandId, storeId));
                                }
                                // With checkUpdate the server check may force a download; without
                                // it, a download runs only when the last one never completed.
                                return checkUpdate
                                                ? this.checkAndDownload()
                                                : this.downloadOrSkip(false);
                            }
                        }

                        private CompletableSource checkAndDownload() {
                            return checkBrandSetting().flatMapCompletable((logoUpdated) -> this.afterCheck(logoUpdated));
                        }

                        private CompletableSource afterCheck(Boolean logoUpdated) throws Exception {
                            log(
                                    "Test_Log",
                                    "finish check setting, sku and collage for update, start download sku and others");
                            return this.downloadOrSkip(logoUpdated.booleanValue());
                        }

                        // A completed previous download and no update skip to the local sku cache;
                        // an update or an unfinished previous run marks the download started and
                        // counts again.
                        private CompletableSource downloadOrSkip(boolean logoUpdated) {
                            boolean complete = QuickLaunchDefaults.isDownloadDone();
                            if (logoUpdated || !complete) {
                                QuickLaunchDefaults.markDownloadStarted();
                                log("Test_Log", "start get download counts");
                                return countDownloads();
                            } else {
                                log("Test_Log", "no need to download, begin init sku local cache");
                                return SkuDownloader.initLocalCache();
                            }
                        }
                    },
                            true)
                    .doOnComplete(() -> onDownloadComplete())
                    .doAfterTerminate(() -> resetDownloadRunning())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        private static Boolean checkConsultationEnabled() throws Exception {
            log("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return QuickLaunchDefaults.isConsultationMode();
        }

        /**
         * setFinished is written only the first time a download completes.
         */
        private static void onDownloadComplete() throws Exception {
            log("Test_Log", "download complete, set finish");
            QuickLaunchDefaults.markDownloadComplete();
            if (!QuickLaunchDefaults.isFinished()) {
                QuickLaunchDefaults.setFinished();
            }
        }

        private static void resetDownloadRunning() throws Exception {
            downloadRunning = false;
        }

        /**
         * Counts on io, hands the total to the dialog on the main thread, then starts the
         * downloads back on io.
         */
        private CompletableSource countDownloads() {
            return Single.zip(countTasks(), mapCounts())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .map((holder) -> this.applyTotals(holder))
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMapCompletable((holder) -> this.startDownloads(holder));
        }

        private ItemListHolder applyTotals(ItemListHolder holder) throws Exception {
            log("Test_Log", "set total counts to progress dialog");
            this.progressDialog.setMaxProgress(holder.count);
            return holder;
        }

        /**
         * defer builds the concat only at subscription time, after the dialog maximum was set.
         */
        private CompletableSource startDownloads(ItemListHolder holder) throws Exception {
            return io.reactivex.Completable.defer((Callable<CompletableSource>) () -> this.runDownloads(holder));
        }

        /**
         * concat runs the pending tasks one after another in list order, and the first error stops
         * the rest.
         */
        private CompletableSource runDownloads(ItemListHolder holder) throws Exception {
            return io.reactivex.Completable.concat(holder.items).doOnComplete(() -> this.completeDownload());
        }

        private void completeDownload() throws Exception {
            log("Test_Log", "complete download completable");
            this.listener.onExit();
        }

        /**
         * No network means no update. Otherwise a changed brand setting wins, and any error in
         * that check counts as unchanged.
         */
        private Single<Boolean> checkBrandSetting() {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                log("Test_Log", "no network, skip brand setting checking");
                return Single.just(false);
            } else {
                return prepareBrandCheck()
                        .andThen(checkBrandChanged())
                        .onErrorReturn((ex) -> falseOnError(ex))
                        .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<? extends Boolean>>)
                                (brandUpdated) -> this.afterBrandCheck(brandUpdated));
            }
        }

        private static Boolean falseOnError(Throwable ex) throws Exception {
            return false;
        }

        private SingleSource afterBrandCheck(Boolean brandUpdated) throws Exception {
            log("Test_Log", "finish check brand setting for update");
            // A changed brand setting already deleted old files in handleBrandUpdateResult, so
            // this branch only marks the download started.
            if (brandUpdated.booleanValue()) {
                QuickLaunchDefaults.markDownloadStarted();
                return Single.just(true);
            } else {
                log(
                        "Test_Log",
                        "setting didn't change, start check collage and sku");
                return Single.zip(
                                CollageDownloader.hasCollageUpdates(),
                                this.skuDownloader.checkSkuUpdate(),
                                checkLogoUpdate(),
                                (collageUpdated, skuUpdated, logoUnchanged) ->
                                        shouldUpdate(collageUpdated, skuUpdated, logoUnchanged))
                        .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, SingleSource>)
                                (logoUpdated) -> afterSkuCheck(logoUpdated)));
            }
        }

        /**
         * Example: collages false, skus false and a matching logo count give false; a logo count
         * mismatch alone gives true.
         */
        private static Boolean shouldUpdate(
                Boolean collageUpdated, Boolean skuUpdated, Boolean logoUnchanged) throws Exception {
            log("Test_Log", "finish check sku and collage update status");
            return collageUpdated || skuUpdated || !logoUnchanged;
        }

        /**
         * When anything needs an update, old files are deleted before true is emitted.
         */
        private static SingleSource afterSkuCheck(Boolean logoUpdated) throws Exception {
            log("Test_Log", "finish check setting, sku and collage for update");
            if (logoUpdated.booleanValue()) {
                log(
                        "Test_Log",
                        "need update sku ot collages, delete old files");
                return deleteOldFiles().andThen(Single.just(true));
            } else {
                return Single.just(logoUpdated);
            }
        }

        private io.reactivex.functions.Function<Object[], ItemListHolder> mapCounts() {
            return (os) -> this.combineCounts(os);
        }

        // Sums the counts and keeps only the download tasks that have something to fetch.
        private ItemListHolder combineCounts(Object[] os) throws Exception {
            List<CompletableSource> tasks = downloadTasks();
            List<CompletableSource> pending = new ArrayList<>();
            int total = 0;
            int index = 0;
            // The counts arrive in countTasks order, so position i picks the i-th download task.
            // Counts 3, 0, 2 followed by zeros give total 5 and keep tasks 0 and 2.
            for (Object o : os) {
                Integer count = (Integer) o;
                total += count.intValue();
                if (count.intValue() > 0) {
                    pending.add(tasks.get(index));
                }
                index++;
            }
            log("Test_Log", "finish get download counts, total " + total);
            return new ItemListHolder(total, pending);
        }

        /**
         * Eleven counters, one per download unit, in the same order as downloadTasks.
         */
        private List<Single<Integer>> countTasks() {
            return ImmutableList.of(
                    this.skuDownloader.countSkuDownloads(),
                    CustomerLogoUnit.getCustomerLogoCount(),
                    SeriesLogoUnit.countDownloads(),
                    WebPageDownloader.countWebPageDownloads(),
                    CollageDownloader.countCollageDownloads(),
                    ConsultationLookHowToUnit.countDownloads(),
                    LauncherBannerUnit.countBanners(),
                    CategoryUnit.countDownloads(),
                    PromotionPageHelper.countPromotionPageDownloads(),
                    ShopImageUnit.countDownloads(),
                    this.lookDownloadUnit.countLookDownloads());
        }

        private List<CompletableSource> downloadTasks() {
            return ImmutableList.of(
                    this.skuDownloader.downloadSku(this.activity, this.listener),
                    CustomerLogoUnit.downloadCustomerLogos(this.listener),
                    SeriesLogoUnit.downloadLogos(this.listener),
                    WebPageDownloader.downloadWebPages(this.listener),
                    CollageDownloader.downloadCollages(this.listener),
                    ConsultationLookHowToUnit.downloadLookHowTo(this.listener),
                    LauncherBannerUnit.downloadBanners(this.listener),
                    CategoryUnit.downloadCategories(this.listener),
                    PromotionPageHelper.downloadPromotionPageIfNeeded(this.listener),
                    ShopImageUnit.downloadImages(this.listener),
                    this.lookDownloadUnit.downloadLooks(this.activity, this.listener));
        }

        /**
         * Posts only while the activity passes the checker, so progress for a finished activity is
         * dropped.
         */
        private void runOnUi(final Runnable runnable) {
            if (PermissionChecker.check(this.activity).pass()) {
                this.activity.runOnUiThread(runnable);
            }
        }

        // Members below are used by callers and were held by no piece of this class.

        private static io.reactivex.Completable prepareBrandCheck() {
            return io.reactivex.Completable.fromRunnable(() -> log("Test_Log", "start check brand setting"));
        }

        private static Single<Boolean> checkBrandChanged() {
            return checkBrandSettingUpdate();
        }

        /**
         * Emits true while the number of downloaded customer logos matches the brand's list.
         */
        private static Single<Boolean> checkLogoUpdate() {
            return CustomerLogoUnit.getCustomerLogoCount()
                    .map(count -> count == getBrandSetting().getCustomerLogoSkus().size());
        }
    }

    /**
     * Builder-made config with the same four flags as BrandConfig; its INSTANCE reads each
     * download URL from the current brand setting when asked.
     */
    public static final class ConsultationConfig {
        private final boolean activate;
        private final boolean forceUpdate;
        private final boolean testServer;
        private final boolean skipLaunch;

        private ConsultationConfig(final Builder builder) {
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

            public Builder setActivate(final boolean activate) {
                this.activate = activate;
                return this;
            }

            public Builder setForceUpdate(final boolean forceUpdate) {
                this.forceUpdate = forceUpdate;
                return this;
            }

            public Builder setTestServer(final boolean testServer) {
                this.testServer = testServer;
                return this;
            }

            public Builder setSkipLaunch(final boolean skipLaunch) {
                this.skipLaunch = skipLaunch;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }

        // Members below are used by callers and were held by no piece of this class.

        /**
         * The configuration of the current brand; every value is read from its brand setting when
         * asked.
         */
        static final ConsultationConfig INSTANCE = new ConsultationConfig.Builder().build();

        public String getPromotionActionUrl() {
            return getBrandSetting().getActionUrl();
        }

        public String getQrCodePageDownloadUrl() {
            return getBrandSetting().getQrStoreInfoUrl();
        }

        public String getSharePageDownloadUrl() {
            return getBrandSetting().uiWebPageZipUrl;
        }

        public String getExpiredBrandPageDownloadUrl() {
            return getBrandSetting().getExpiredPageUrl();
        }

        public String getVirtualTryonFilterPageDownloadUrl() {
            return getBrandSetting().getVirtualTryonFilterUrl();
        }

        public static String getStoreId() {
            return ConsultationModeUnit.getStoreId();
        }

        static io.reactivex.Completable deleteFiles() {
            return WebPageDownloader.downloadAllWebPages();
        }
    }

    /**
     * Server choice for activation. Each activate records whether it is the test server, stores
     * the activation flag and starts server init; PRODUCTION always activates, ignoring onOff.
     */
    public enum Server {
        PRODUCTION("production") {
            @Override
            public ListenableFuture<String> activate(final boolean onOff) {
                ConsultationModeUnit.setTestServerMode(this.isTestServer());
                return super.activate(true);
            }

            @Override
            public boolean isTestServer() {
                return false;
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        },
        TEST_BED("testbed") {
            @Override
            public ListenableFuture<String> activate(final boolean onOff) {
                ConsultationModeUnit.setTestServerMode(this.isTestServer());
                return super.activate(onOff);
            }

            @Override
            public boolean isTestServer() {
                return true;
            }

            @Override
            public boolean isDebugEnabled() {
                return true;
            }
        },
        NONE("") {
            @Override
            public ListenableFuture<String> activate(final boolean onOff) {
                ConsultationModeUnit.setTestServerMode(this.isTestServer());
                return super.activate(onOff);
            }
        };

        final String name;

        private Server(final String name) {
            this.name = name;
        }

        /**
         * Case-sensitive lookup on production or testbed; any other text gives NONE.
         */
        public static Server fromName(final String name) {
            for (Server server : values()) {
                if (server.name.equals(name)) {
                    return server;
                }
            }

            return NONE;
        }

        /**
         * The flag is stored before server init starts, and the init future is returned to the
         * caller.
         */
        public ListenableFuture<String> activate(final boolean onOff) {
            log("Test_Log", "set up server to " + this.name + " activate is " + onOff);
            applyActivation(onOff);
            return YMKNetworkAPI.initServer();
        }

        /**
         * The base answer, which NONE uses, follows whatever server the network layer currently
         * targets.
         */
        public boolean isTestServer() {
            return YMKNetworkAPI.isTestServer();
        }

        public boolean isDebugEnabled() {
            return YMKNetworkAPI.isTestServer();
        }

        // Members below are used by callers and were held by no piece of this class.

        public boolean isForceUpdate() {
            return isTestServer();
        }

        private static void applyActivation(final boolean onOff) {
            setActivate(onOff);
        }
    }

    // Members below are used by callers (in this class and across the app) and were held by no
    // piece of this class; they are written from what those callers need.

    /**
     * Callback the download units take: onEnter runs once for each finished item, onExit once at
     * the end. SimpleListener is one of these.
     */
    public interface ActionCallback {
        void onEnter();

        void onExit();

        ConsultationModeUnit.ActionCallback NONE = new ConsultationModeUnit.ActionCallback() {
            @Override
            public void onEnter() {
            }

            @Override
            public void onExit() {
            }
        };
    }

    public static void log(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void log(String tag, String msg, Throwable throwable) {
        logDebugWithError(tag, msg, throwable);
    }

    public static void logWithError(String tag, String msg, Throwable throwable) {
        logError(tag, msg, throwable);
    }

    private static void logTest(String tag, String msg) {
        logDebug(tag, msg);
    }

    private static void logTest(String tag, String msg, Throwable throwable) {
        logDebugWithError(tag, msg, throwable);
    }

    private static void testLog(String tag, String msg) {
        logDebug(tag, msg);
    }

    private static String getActivationFailedMessage() {
        return "Brand activation failed";
    }

    /**
     * The message shown when entering consultation mode fails: the failure's own message, or the
     * activation failure text when it has none.
     */
    public static String getErrorMessage(Throwable throwable) {
        final String message = throwable != null ? throwable.getMessage() : null;
        return TextUtils.isEmpty(message) ? getActivationFailedMessage() : message;
    }

    /**
     * The unit has no state of its own besides its static members; the current brand setting
     * stands for it.
     */
    public static BrandSetting getInstance() {
        return getBrandSetting();
    }

    public static BrandSetting getSetting() {
        return getBrandSetting();
    }

    public static BrandSetting getSettings() {
        return getBrandSetting();
    }

    public static BrandSetting getConfig() {
        return getBrandSetting();
    }

    public static BrandSetting getCustomerInfo() {
        return getBrandSetting();
    }

    public static BrandSetting getPromotionActionUrl() {
        return getBrandSetting();
    }

    public static ConsultationConfig getConsultationConfig() {
        return ConsultationConfig.INSTANCE;
    }

    /**
     * Null and the DEFAULT sentinel both count as empty.
     */
    public static boolean isEmpty(BrandSetting setting) {
        return setting == null || isDefaultBrand(setting);
    }

    public static boolean isConsultationMode() {
        return QuickLaunchDefaults.isConsultationMode();
    }

    public static boolean isConsultationMode(Activity activity) {
        return activity != null && isConsultationMode();
    }

    public static boolean isInConsultationMode() {
        return isConsultationMode();
    }

    public static boolean isEnabled() {
        return isConsultationMode();
    }

    /**
     * In consultation mode with an activated brand.
     */
    public static boolean isActive() {
        return isConsultationMode() && isActivated();
    }

    public static boolean isConsultationActive() {
        return isActive();
    }

    public static boolean isConsultationInitialized() {
        return initialized;
    }

    public static boolean isQuickLaunchMode() {
        return !isConsultationMode();
    }

    /**
     * Consultation content can be used without a network once everything has been downloaded.
     */
    public static boolean isOfflineMode() {
        return isConsultationMode() && QuickLaunchDefaults.isDownloadDone();
    }

    public static boolean isMultiDownloadEnabled() {
        return isConsultationMode() && !CollectionUtils.isEmpty(getBrandSetting().getLookBannerInfos());
    }

    public static boolean isCompareMode() {
        return isConsultationMode() && getBrandSetting().isCompareModeEnabled();
    }

    public static boolean isShadeFinderEnabled() {
        return isConsultationMode() && isShadeFinderMode();
    }

    public static boolean isPhotoShopMode() {
        return isConsultationMode() && getBrandSetting().isPhotoOnlyAllowed();
    }

    /**
     * Always supported outside consultation mode; inside, the brand's live cam flag decides.
     */
    public static boolean isLiveSupported() {
        return !isConsultationMode() || getBrandSetting().isShowLiveCam();
    }

    public static boolean isDiySkinColor() {
        return isConsultationMode() && getBrandSetting().isEnableColorChips;
    }

    public static boolean isAlwaysShowBrandWall() {
        return isConsultationMode() && getBrandSetting().isAlwaysShowBrandWallEnabled();
    }

    public static boolean isAccessibilityMode() {
        return isConsultationMode() && getBrandSetting().isAccessibilityUiEnabled();
    }

    public static boolean isAccessibilityOn() {
        return isAccessibilityMode();
    }

    public static boolean isAccessibilityEnabled() {
        return isAccessibilityMode();
    }

    /**
     * Zoom is offered for a deep link type only when the brand lists it among its zoom features.
     */
    public static boolean supportsZoom(String deepLinkType) {
        return isConsultationMode() && !TextUtils.isEmpty(deepLinkType) && getBrandSetting().getZoomFeatures().contains(deepLinkType);
    }

    public static boolean isDeepLinkTypeSupported(String deepLinkType) {
        return supportsZoom(deepLinkType);
    }

    /**
     * Needs an expired limited trial and a downloaded expired-brand page URL.
     */
    public static boolean isExpiredTrialPage() {
        return isExpiredTrial() && !TextUtils.isEmpty(WebPageDownloader.getExpiredBrandPageUrl());
    }

    public static boolean isConsultationPageEnabled() {
        return QuickLaunchDefaults.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getConsultationPageUrl());
    }

    private static boolean isActivateAtLaunch() {
        return QuickLaunchDefaults.isActivateAtLaunch();
    }

    private static boolean isBrandActivated() {
        return isActivated();
    }

    private static boolean isOnlineActivation() {
        return YMKNetworkAPI.isNetworkAvailable();
    }

    private static boolean isMigrationDialogShown() {
        return QuickLaunchDefaults.isMigrationDialogShown();
    }

    private static void setMigrationDialogShown() {
        QuickLaunchDefaults.setMigrationDialogShown();
    }

    /**
     * Pass-through to logSunsetTimes, which may move the migration stage to 2.
     */
    public static void updateConsultationTimes(long current, long timestamp, long sunsetTimeStamp) {
        logSunsetTimes(current, timestamp, sunsetTimeStamp);
    }

    private static String getStatusKey() {
        return QuickLaunchDefaults.getStatusKey();
    }

    private static String getStatusToken() {
        return QuickLaunchDefaults.getStatusToken();
    }

    /**
     * For example brandId=b1, storeId=s9; a null id prints as the word null.
     */
    private static String getHeartbeatInfo() {
        return "brandId=" + getBrandId() + ", storeId=" + getStoreId();
    }

    public static String getStoreId() {
        return QuickLaunchDefaults.getStoreId();
    }

    public static String getStoreName() {
        return QuickLaunchDefaults.getStoreName();
    }

    /**
     * Stores empty strings rather than removing the keys; canShowConsultation then sees no store.
     */
    public static void clearStore() {
        QuickLaunchDefaults.setStoreId("");
        QuickLaunchDefaults.setStoreName("");
    }

    public static String getGuideId() {
        return QuickLaunchDefaults.getGuideId();
    }

    public static String getConsultantName() {
        return QuickLaunchDefaults.getConsultantName();
    }

    public static String getActivatedId() {
        return QuickLaunchDefaults.getActivatedId();
    }

    /**
     * The UMA unique id of the application context, sent with every brand activation request.
     */
    public static String getDeviceId() {
        return UMAUniqueID.getId(AppContext.getContext());
    }

    public static String getContactMessage() {
        return QuickLaunchDefaults.getContactMessage();
    }

    public static Collection<String> getLanguages() {
        return getLanguageCodes();
    }

    /**
     * The first language the brand allows, or the display language when it names none.
     */
    public static String getSkuLanguage() {
        final Collection<String> languages = getLanguageCodes();
        return languages.isEmpty() ? DisplayNameResolver.resolveDisplayName() : languages.iterator().next();
    }

    public static String getLocale() {
        return getSkuLanguage();
    }

    /**
     * A null palette gives an empty string instead of a lookup.
     */
    public static String getPaletteName(BeautyMode beautyMode, SkuController.ColorSku palette) {
        if (palette == null) {
            return "";
        }
        return ColorNameHelper.getColorInfo(beautyMode, palette.getId()).getName();
    }

    public static void setPreviewText(View parent) {
        updatePreviewText(parent);
    }

    public static void bindPreviewText(View parent) {
        updatePreviewText(parent);
    }

    public static void showAlreadyEnabledDialog(@NonNull final Activity activity, @Nullable final DialogInterface.OnClickListener listener) {
        showAlreadyEnabledError(activity, listener);
    }

    public static ListenableFuture<Uri> getShareUri(final String localPath) {
        return uploadFile(localPath);
    }

    public static ListenableFuture<Uri> createQrCode(long consultationId, Uri location) {
        return fetchQrCodeUri(consultationId, location);
    }

    public static Single<String> getSecretMenuUrl() {
        return createSecretPage();
    }

    public static Single<String> uploadImage(String localPath) {
        return uploadForAi(localPath);
    }

    private static void markLooksOpened() {
        QuickLaunchDefaults.setLooksOpened(true);
    }

    private static void markEditViewOpened() {
        QuickLaunchDefaults.setEditViewOpened(true);
    }

    private static void setTestServerMode(boolean isTestServer) {
        logTest(TAG, "setTestServerMode " + isTestServer);
        QuickLaunchDefaults.setTestServer(isTestServer);
    }

    public static boolean shouldResetSelection() {
        return isConsultationMode() && QuickLaunchDefaults.isResetSelectionPending();
    }

    /**
     * Clears the pending flag first so shouldResetSelection turns false, then puts the camera back
     * into DEFAULT mode.
     */
    public static void resetSelection(Activity activity) {
        QuickLaunchDefaults.setResetSelectionPending(false);
        setCameraMode(CameraMode.DEFAULT);
    }

    /**
     * Starts the no-face countdown only in consultation mode, and only when idle seconds are set
     * and no countdown is pending.
     */
    public static void onCameraResume(Activity activity) {
        if (isConsultationMode() && NoFaceIdleHelper.getInstance().canStart()) {
            NoFaceIdleHelper.getInstance().start();
        }
    }

    /**
     * Starts the Clflurry session of a consultation when none is open.
     */
    public static void checkSession(Activity activity) {
        if (isConsultationMode()) {
            ClflurryTimer.start();
        }
    }

    /**
     * The idle timer is stopped first so it cannot fire after the session has ended.
     */
    public static void stopBrandModeSession() {
        NoFaceIdleHelper.getInstance().stop();
        ClflurryTimer.stop();
    }

    /**
     * NEW_TASK with CLEAR_TASK leaves the launcher alone in a new task, and the calling activity
     * is finished as well.
     */
    public static void goHome(Activity activity) {
        if (PromisedTaskUtils.isValid(activity)) {
            final Intent intent = new Intent(activity, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void close(Activity activity) {
        if (PromisedTaskUtils.isValid(activity)) {
            activity.finish();
        }
    }

    /**
     * Re-applies consultation data for the stored brand id with the given timestamp, which also
     * drops the cached brand setting.
     */
    public static void saveCountry(Activity activity, String country, long timestamp) {
        logTest(TAG, "saveCountry " + country);
        QuickLaunchDefaults.setCountry(country);
        clearAndSetConsultationData(getBrandId(), timestamp);
    }

    /**
     * Clears the in-memory and the stored brand JSON, so getBrandSetting returns DEFAULT until a
     * new brand list arrives, then goes home.
     */
    public static void restartSetup(Activity activity) {
        clearBrandCache();
        QuickLaunchDefaults.setBrandJson(null);
        goHome(activity);
    }

    public static void changeBrandId(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support) {
        showBrandIdDialog(activity, support);
    }

    public static Completable prepareStoreChange() {
        return Completable.fromRunnable(ConsultationModeUnit::clearStore);
    }

    public static void enterBrandMode(@NonNull final Activity activity, @NonNull final BaseFragmentActivity.Support support, final String brandId, @NonNull final BrandConfig brandConfig) {
        showBrandWithId(activity, support, brandId, brandConfig);
    }

    /**
     * Asks the server to activate the brand and keeps its id with the time of the answer.
     */
    private static Single<TimestampedKey> requestBrand(final Activity activity, final String brandId, @NonNull final BrandConfig brandConfig) {
        final String old = QuickLaunchDefaults.getBrandGuid();
        return new NetworkApi.ActivateBrandTask(brandId, getDeviceId(), QuickLaunchPreferenceHelper.getAdvertisingId())
                .fetch()
                .map(response -> onBrandRequested(brandId, brandConfig, response));
    }

    /**
     * A non-OK status throws, which turns the Single into an error. Server activation runs inside
     * the map, on whatever thread the fetch delivers on, and the timestamp is taken after it.
     */
    private static TimestampedKey onBrandRequested(final String brandId, final BrandConfig brandConfig, final BrandActivationResponse response) throws Exception {
        if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
            throw new BrandActivationFailedException(getActivationFailedMessage());
        }
        brandConfig.getServer().activate(brandConfig.isActivate());
        return new TimestampedKey(brandId, System.currentTimeMillis());
    }

    private static void onBrandLoaded(final Activity activity, final BaseFragmentActivity.Support support, final TimestampedKey key) throws Exception {
        applyBrand(activity, support, key.key, key.timestamp);
    }

    /**
     * Any failure, network or status, is logged and then shown as the already-enabled message.
     */
    private static void onBrandLoadFailed(final Activity activity, final BaseFragmentActivity.Support support, final String brandId, final Throwable error) throws Exception {
        logError(TAG, "load brand " + brandId + " failed", error);
        showAlreadyEnabledError(activity, (DialogInterface.OnClickListener) null);
    }

    /**
     * Stores the brand first, then restarts on the launcher.
     */
    private static void applyBrand(final Activity activity, final BaseFragmentActivity.Support support, final String brandId, final long timestamp) {
        clearAndSetConsultationData(brandId, timestamp);
        continueLaunch(activity, support);
    }

    /**
     * Switches the app to the given brand: the cached setting of the old brand is dropped and
     * consultation mode is turned on.
     */
    private static void clearAndSetConsultationData(final String brandId, final long timestamp) {
        clearBrandCache();
        // An empty id keeps the previously stored brand id while consultation mode is still turned
        // on.
        if (!TextUtils.isEmpty(brandId)) {
            setBrandId(brandId);
        }
        QuickLaunchDefaults.setConsultationMode(true);
        setActivate(true);
        saveCurrentVersion();
        logTest(TAG, "clearAndSetConsultationData " + brandId + " at " + timestamp);
    }

    /**
     * Launch continues by restarting the launcher task.
     */
    private static void continueLaunch(final Activity activity, final BaseFragmentActivity.Support support) {
        goHome(activity);
    }

    private static Single<BrandActivationResponse> activateBrand(final String brandId) {
        return new NetworkApi.ActivateBrandTask(brandId, getDeviceId(), QuickLaunchPreferenceHelper.getAdvertisingId()).fetch();
    }

    /**
     * Marks the brand active without any server call; the activate time starts now.
     */
    private static void activateBrandOffline(final String brandId) {
        setBrandId(brandId);
        setActivate(true);
    }

    /**
     * Cleared after the attempt whatever its outcome, so activation at launch is tried once.
     */
    private static void finishActivation() throws Exception {
        QuickLaunchDefaults.setActivateAtLaunch(false);
    }

    /**
     * Unlike activateBrandAtLaunch, errors reach the subscriber and no activation flag is stored
     * here.
     */
    public static Completable activate(final Activity activity, final String brandId) {
        return activateBrand(brandId)
                .doOnSuccess((Consumer<BrandActivationResponse>) response -> onActivationSuccess(activity, response))
                .ignoreElement();
    }

    public static CompletableSource prepareDatabase(final Activity activity) {
        return setupConsultationMode();
    }

    /**
     * Deferred until subscription; initialized becomes true even when no brand JSON exists.
     */
    public static CompletableSource loadConsultationData() {
        return Completable.fromRunnable(() -> {
            loadBrandSettingsIfEmpty();
            initialized = true;
        });
    }

    public static CompletableSource loadSkus() {
        return SkuDownloader.refreshSkuData();
    }

    public static CompletableSource loadCustomerLogos() {
        return CustomerLogoUnit.downloadCustomerLogos(ActionCallback.NONE);
    }

    public static CompletableSource downloadLooks() {
        // Runs without an activity and with a no-op callback.
        return new LookDownloadUnit().downloadLooks(null, ActionCallback.NONE);
    }

    /**
     * Each call builds a new coordinator; the returned Completable does nothing until subscribed.
     */
    public static Completable downloadSkuAndCustomerLogos(final Activity activity, final DownloadProgressDialog dialog, final boolean checkUpdate) {
        return new DownloadCoordinator(activity, dialog, checkUpdate).downloadAll();
    }

    private static void openWebPage(final Activity activity, final String url, final boolean finishActivity) {
        ActivityHelper.openUrl(activity, url, finishActivity);
    }

    /**
     * Points the network layer at the servers of the store's region: true for a store outside
     * China.
     */
    public static void applyStoreRegion(final boolean global) {
        logTest(TAG, "applyStoreRegion global " + global);
        QuickLaunchDefaults.setGlobalRegion(global);
    }
}

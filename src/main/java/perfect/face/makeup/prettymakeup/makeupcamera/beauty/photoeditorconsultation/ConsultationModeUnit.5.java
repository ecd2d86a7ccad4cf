package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.ActivityActionHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionEnd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionStart;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.PromotionWebViewerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.HintInputTextDialog;

public class ConsultationModeUnit {

    /**
     * Volatile so a mode change on one thread is seen at once by others reading it.
     */
    private static volatile int dialogMode = 1;

    /**
     * SimpleDateFormat is not thread-safe; callers sharing this instance across threads must
     * synchronize.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public static final class BrandConfig {
        private final boolean activate;
        private final boolean forceUpdate;
        private final boolean testServer;
        private final boolean skipLaunch;

        private BrandConfig(Builder builder) {
            activate = builder.activate;
            forceUpdate = builder.forceUpdate;
            testServer = builder.testServer;
            skipLaunch = builder.skipLaunch;
        }

        private boolean isActivate() {
            return activate;
        }

        private boolean isForceUpdate() {
            return forceUpdate;
        }

        /**
         * The test flag only chooses between the two servers; no other server value can come out
         * of this.
         */
        private Server getServer() {
            return testServer ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isSkipLaunch() {
            return skipLaunch;
        }

        public static final class Builder {
            private boolean activate;
            private boolean forceUpdate;
            private boolean testServer;
            private boolean skipLaunch;

            public Builder setActivate(boolean activate) {
                this.activate = activate;
                return this;
            }

            public Builder setForceUpdate(boolean forceUpdate) {
                this.forceUpdate = forceUpdate;
                return this;
            }

            public Builder setTestServer(boolean testServer) {
                this.testServer = testServer;
                return this;
            }

            public Builder setSkipLaunch(boolean skipLaunch) {
                this.skipLaunch = skipLaunch;
                return this;
            }

            public BrandConfig build() {
                return new BrandConfig(this);
            }
        }
    }

    private static final class ItemListHolder {
        private final int count;
        private final List<e_2> items;

        private ItemListHolder(int count, List<e_2> items) {
            this.count = count;
            // The item list must not be null; the constructor fails fast instead.
            this.items = Objects.requireNonNull(items);
        }
    }

    public static final class ClflurryTimer {
        public static void start() {
            // A start time of zero means no session is open; this guard keeps a second start()
            // from sending a duplicate SessionStart.
            if (SessionStart.getStartTime() == 0) {
                SessionStart.setStartTime(System.currentTimeMillis());
                // The end time slot holds a monotonic nanosecond reading taken at session start,
                // unlike the wall-clock start time.
                SessionStart.setEndTime(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            // Only sends SessionEnd when a session is open, then zeroes both times so the next
            // start() opens a fresh session.
            if (SessionStart.getStartTime() > 0) {
                new SessionEnd().send();
                SessionStart.setStartTime(0);
                SessionStart.setEndTime(0);
            }
        }
    }

    public static class NoFaceIdleHelper {
        private final int timeoutSeconds;
        private final Runnable timeoutTask;

        private NoFaceIdleHelper() {
            // The timeout is read once when the singleton is first created; later brand setting
            // changes do not alter it.
            timeoutSeconds = getBrandSetting().getToleranceTime();
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            };
        }

        private static final class SingletonHolder {
            private static final NoFaceIdleHelper instance = new NoFaceIdleHelper();
        }

        /**
         * Ends the analytics session when no face has been seen for the whole timeout and marks
         * the helper idle again.
         */
        private void onTimeout() {
            ClflurryTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return SingletonHolder.instance;
        }

        private boolean running;

        public boolean isRunning() {
            return running;
        }

        public boolean canStart() {
            // A tolerance time of zero disables the idle helper entirely, so start() is never
            // expected in that case.
            return (timeoutSeconds != 0) && !isRunning();
        }

        public void start() {
            new ToastUtils.ToastBuilder().setMessage("NoFaceIdleHelper.start()").setShortDuration().build().show();
            stop();
            running = true;
            // Cancels any pending timeout before arming a new one, so repeated start() calls never
            // leave two timers queued; only the latest delay counts.
            Globals.postDelayed(timeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(timeoutTask);
        }
    }

    private static final class LookItem {
        private static final String LOOKS_TYPE_COLLAGES = "Collages";

        private final String guid;
        private final String itemType;

        private LookItem(JSONObject jo) {
            guid = jo.optString("guid");
            itemType = jo.optString("itemType");
        }

        private boolean isCollage() {
            // Exact, case-sensitive match; a null or missing type is never a collage.
            return TextUtils.equals(LOOKS_TYPE_COLLAGES, itemType);
        }
    }

    private static final class ItemSet {
        private final String guid;

        private ItemSet(JSONObject jo) {
            guid = jo.optString("guid");
        }

        public String getGuid(){
            return guid;
        }
    }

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
            // Actions are disabled for the activity while the launch runs; the refusal path below
            // re-enables them and resets the action.
            ActivityActionHelper.setActionEnabled(activity, false);
            String actionUrl = brandSetting.idleReturnLink;
            String targetUrl;
            // A looks link opened from the camera is rewritten to the in-camera looks route
            // instead of the link as configured.
            if (actionUrl.contains("ymk://action_trymakeupcamlooks") && activity instanceof CameraActivity) {
                targetUrl = "ymk://action_makeupcam/look";
            } else {
                targetUrl = actionUrl;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    ActionUrlHelper.resolveUri(Uri.parse(targetUrl)));

            if (targetUrl.contains("ymk://launcher")) {
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            if (targetUrl.contains("ymk://action_trymakeupcamlooks") ||
                    targetUrl.contains("ymk://action_makeupcam/look")) {
                ConsultationModeUnit.markLooksOpened();
            }

            // Leaving hair camera for plain makeup camera, or the reverse, needs the current
            // camera activity finished after the new one starts.
            if (activity instanceof CameraActivity) {
                if (ACTION_PATTERN.matcher(actionUrl).matches() && CameraCtrl.isHairCamIntent(activity.getIntent())) {
                    needFinish = true;
                }
                if (actionUrl.contains("ymk://action/haircam") && !CameraCtrl.isHairCamIntent(activity.getIntent())) {
                    needFinish = true;
                }
            }

            // A refused return still closes the promotion page and re-arms the idle action so it
            // can fire again later.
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
            // NEW_TASK with CLEAR_TASK drops the whole back stack, so the target becomes the only
            // screen in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (ConsultationModeUnit.isShadeFinderEnabled()) {
                // reset shade finder state
                ShadeFinderUtils.clearAll();
            }

            // Caches and shade finder state are cleared before this call so the new screen starts
            // without leftovers from the last visitor.
            activity.startActivity(intent);

            // Finishing after startActivity keeps the old activity alive until the new intent is
            // already dispatched.
            if (needFinish) {
                activity.finish();
            }
        }

        /**
         * Returns false when the user is already on the screen the idle link points to, so the
         * idle return does nothing there.
         */
        private boolean shouldLaunch(Activity activity) {
            final String actionUrl = brandSetting.idleReturnLink;
            if (actionUrl.contains("ymk://launcher")) {
                return !(activity instanceof LauncherActivity) || !((LauncherActivity) activity).isLauncherShowing();
            }

            if (actionUrl.contains("ymk://action_makeupcam/look") || actionUrl.contains("ymk://action_trymakeupcamlooks")) {
                return !(activity instanceof CameraActivity && ((CameraActivity) activity).isLooksMode());
            }

            // For the plain makeup camera link, a camera activity only relaunches when it is
            // currently in hair camera mode.
            if (ACTION_PATTERN.matcher(actionUrl).matches() && activity instanceof CameraActivity) {
                return CameraCtrl.isHairCamIntent(activity.getIntent());
            }

            // For the hair camera link, a camera activity only relaunches when it is not already
            // showing hair camera.
            if (actionUrl.contains("ymk://action/haircam") && activity instanceof CameraActivity) {
                return !CameraCtrl.isHairCamIntent(activity.getIntent());
            }

            return true;
        }

        private static void clearTransientViews() {
            // Clears the two view engine cache slots keyed by these negative ids; both are cleared
            // on every idle return.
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

    public static class BrandSetting {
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
         * Names in this map add to extraCategories instead of the hidden list; "eye_lash" differs
         * from the "eyelashes" key in the main map.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> EYE_LASH_MAP = new ImmutableMap.Builder<String, LiveCategoryCtrl.LiveCategory>()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();

        private static final BrandSetting defaultInstance = new BrandSetting();

        private static final ConsultationStatusMonitor DEFAULT_MONITOR = new ConsultationStatusMonitor();

        /**
         * These categories are always hidden, whatever the brand config lists; config entries only
         * add to them.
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
        private int beautifySettingFaceReShape = -1000;
        private int beautifySettingEyeEnlarger = -1000;
        private String ymkOrientation = "";
        private String chooseGuideWebpageURL = "";
        private String itemPurchaseRedirect = "";
        private List<String> collagesList = Collections.emptyList();
        private List<LookItem> itemList16x9 = Collections.emptyList();
        private List<ItemSet> itemSetList = Collections.emptyList();
        private AiRecommendHelper aiRecommend = new AiRecommendHelper();
        private int beautifySettingSkinSmootherIntensity = 70;
        private List<String> enableProductNameTwoRow = new ArrayList<>();
        private List<String> removeAutoApplyByCategory = Collections.emptyList();
        private int brandWallStyle = 2;
        private String uiModeForEyebrowMakeupCam = "";
        private List<String> enableKissTryCategoryItems = Collections.emptyList();
        private ExtraInfo extraInfo = new ExtraInfo();
        /**
         * All settings without their own monitor share this single default instance.
         */
        private ConsultationStatusMonitor shadeFinder = BrandSetting.DEFAULT_MONITOR;
        private String expiredPageURL = "";
        private List<LookBannerInfo> lookHowtoList = new ArrayList<>();
        private Map<String, String> patternNames = Collections.emptyMap();
        private List<Long> brandWallCmsIds = Collections.emptyList();
        private List<String> makeupItemGuids = Collections.emptyList();
        private QRCodePurchaseHandler customCameraBtn = new QRCodePurchaseHandler();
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
        private final List<SkuInfo2> customerList;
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
         * Default settings used when no brand config is loaded: every feature off, every string
         * empty and every list empty.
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
            customCameraBtn = new QRCodePurchaseHandler();
            compareModeConfig = new CompareModeConfig();
            isAiSkipFlag = false;
        }

        /**
         * Fields absent from the JSON get the org.json opt defaults: empty string, false, or zero.
         */
        private BrandSetting(JSONObject jo) {
            brandId = jo.optString("brandId");
            url = jo.optString("url");
            detailPage = jo.optBoolean("detailPage");
            showPerfect = jo.optBoolean("showPerfect");
            showECLink = jo.optBoolean("showECLink");
            luxury = jo.optBoolean("luxury");
            makeupCamDeepLink = jo.optString("makeupCamDeepLink");
            enablePrintFunction = jo.optBoolean("enablePrintFunction");
            idleSeconds = jo.optInt("idleSeconds");
            idleReturnLink = jo.optString("idleReturnLink");
            qrcode = jo.optBoolean("qrcode");
            // Parsed before the later fields, so a broken customer list yields a partial or empty
            // list without stopping the constructor.
            customerList = parseCustomerList(jo);
            waterMark = jo.optString("waterMark");
            skipEditRoom = jo.optBoolean("skipEditRoom");
            enterCollagePage = jo.optBoolean("enterCollagePage");
            JSONArray shareTo = jo.optJSONArray("shareTo");
            // shareToEnabled is false for a missing or empty array, while shareTypes then falls
            // back to every share type.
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
            lastModified = jo.optLong("lastModified");
            detailButtonInMakeupCam = jo.optBoolean("detailButtonInMakeupCam", false);
            allowLangs = parseAllowLangs(jo);
            testing = jo.optBoolean("testing", false);
            flushDelayInterval = jo.optLong("flushDelayInterval");
            webPageForGetPhotoUrl = jo.optString("webPageForGetPhotoURL");
            s3Region = jo.optString("s3Region");
            aiUserUploadUrl = jo.optString("aiUserUploadURL");
            makeupItemGuids = parseMakeupItemGuids(jo.optJSONArray("makeupItemGUIDs"));
            // Runs after the simple fields are set, so custom properties can override values read
            // above.
            parseCustomProperties(jo);
            compareModeConfig = CompareModeConfig.fromJson(jo);
            parseFeatureSettings(jo);
            parseDisplaySettings(jo);
        }

        private static List<SkuInfo2> parseCustomerList(JSONObject jo) {
            List<SkuInfo2> list = new ArrayList<>();
            try {
                // A missing customerList key throws and is logged, giving an empty list. Entries
                // read before a bad entry are kept.
                JSONArray customers = jo.getJSONArray("customerList");
                for (int i = 0; i < customers.length(); i++) {
                    // Each entry must be a JSON object; any other element ends the loop with a
                    // ClassCastException that is not caught here.
                    JSONObject customer = (JSONObject) customers.get(i);
                    list.add(new SkuInfo2.Builder()
                            .customerId(customer.optLong("customerId"))
                            .imageUrl(customer.optString("imgURL"))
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
                    // Unknown share names are skipped; a list of only unknown names gives an empty
                    // result, not the full set.
                    ShareActionProvider.ShareActionType type = SHARE_TYPE_MAP.get(shareTo.getString(i));
                    if (type != null) {
                        list.add(type);
                    }
                }
                // The full default applies only when the array itself is empty or missing.
                if (length == 0) {
                    list.addAll(SHARE_TYPE_MAP.values());
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseShareTo exception", e);
            }
            return list;
        }

        /**
         * Not static because it also fills extraCategories on this instance.
         */
        private List<LiveCategoryCtrl.LiveCategory> parseHideLiveCamCategoryItems(JSONObject jo) {
            JSONArray items = jo.optJSONArray("hideLiveCamCategoryItems");
            List<LiveCategoryCtrl.LiveCategory> list = new ArrayList<>(DEFAULT_HIDDEN_CATEGORIES);
            try {
                int length = items != null ? items.length() : 0;
                for (int i = 0; i < length; i++) {
                    String name = items.getString(i);
                    // Empty names are skipped for the eyelash map but still looked up in the main
                    // map, where they never match.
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

        private static List<String> parseMakeupItemGuids(JSONArray guids) {
            List<String> list = new ArrayList<>();
            try {
                // A null array throws here and is caught by the Throwable handler, giving an empty
                // list.
                for (int i = 0; i < guids.length(); i++) {
                    // Non-string entries are converted to text by optString rather than rejected.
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
            // Properties before the failing entry stay applied; later ones are dropped.
            for (int i = 0; i < length; i++) {
                try {
                    parseCustomProperty(properties.getJSONObject(i));
                } catch (JSONException e) {
                    Log.e("ConsultationModeUnit", "parseCustomProperties exception", e);
                    break;
                }
            }
        }
    }

    @JsonKeep
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            lang = "";
            text = "";
        }
    }

    @JsonKeep
    public static final class ExtraInfo {
        private final Map<String, Object> shadeFinderMapping;

        private ExtraInfo() {
            shadeFinderMapping = Collections.emptyMap();
        }
    }

    @JsonKeep
    public static final class GuidGroup {
        private final String type;
        private final List<String> guidList;

        public GuidGroup() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // Returns a read-only view; callers cannot change the stored list through it.
            return Collections.unmodifiableList(guidList);
        }
    }

    public static class LookBannerInfo {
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

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookBannerInfo(JSONObject jo) {
            guid = jo.optString("guid");
            lookButtonType = jo.optString("lookButtonType");
            lookButtonLink = jo.optString("lookButtonLink");
            promotionButtonThumbnail = jo.optString("promotionButtonThumbnail");
            promotionButtonLink = jo.optString("promotionButtonLink");
        }
    }

    private static final HintInputTextDialog loadingDialog;

    public interface SimpleListener {
        /**
         * No-op listener for callers that need a non-null listener.
         */
        SimpleListener NONE = new SimpleListener() {
            @Override
            public void onEnter() {
            }

            @Override
            public void onExit() {
            }
        };

        void onEnter();

        void onExit();
    }

    private static final class TimestampedKey {
        private final String key;
        private final long timestamp;

        private TimestampedKey(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

}

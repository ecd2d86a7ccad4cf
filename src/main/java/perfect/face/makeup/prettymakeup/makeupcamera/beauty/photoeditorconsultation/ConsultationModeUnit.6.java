package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;
import android.graphics.Rect;
import android.text.TextUtils;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.google.common.collect.ImmutableMap;
import com.pf.common.json.JsonKeep;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberParser;
import com.pf.common.utility.ToastUtils;

import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.HintInputTextDialog;

public class ConsultationModeUnit {

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance should only be used from one
     * thread at a time.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static CameraMode cameraMode = CameraMode.DEFAULT;

    private static final HintInputTextDialog loadingDialog;
    private static volatile int dialogMode = 1;

    public interface SimpleListener {
        /**
         * A do-nothing listener that can be passed where a callback is required but no action is
         * wanted.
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

    @JsonKeep
    public static final class ExtraInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ExtraInfo() {
        }
    }

    private static final class ItemListHolder {
        private final int count;
        private final List<e_2> items;

        private ItemListHolder(final int count, final List<e_2> items) {
            this.count = count;
            // The item list must not be null. The count is stored separately and is not checked
            // against the list size.
            this.items = Objects.requireNonNull(items);
        }
    }

    public static class NoFaceIdleHelper {

        /**
         * Read once when the singleton is created. Later changes to the brand setting or camera
         * mode do not change this timeout.
         */
        private final int timeoutSeconds = currentBrandSetting().getToleranceTime();

        private boolean running;

        private final Runnable timeoutTask;

        private NoFaceIdleHelper() {
            timeoutTask = () -> onTimeout();
        }

        /**
         * When the timeout fires, the session is ended and the helper can be started again.
         */
        private void onTimeout() {
            ClflurryTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return SingletonHolder.instance;
        }

        /**
         * Check if the no-face process is in progress.
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * A tolerance of 0 turns the no-face timeout off.
         */
        public boolean canStart() {
            return timeoutSeconds != 0 && !isRunning();
        }

        /**
         * stop() runs first so that a restart cancels any pending timeout and only one is ever
         * queued.
         */
        public void start() {
            new ToastUtils.ToastBuilder().setText("NoFaceIdleHelper.start()").debugOnly()
                    .shortDuration().show();
            stop();
            running = true;
            Globals.postDelayed(timeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(timeoutTask);
        }

        private static final class SingletonHolder {
            private static final NoFaceIdleHelper instance = new NoFaceIdleHelper();
        }
    }

    public static final class ClflurryTimer {
        // Session start and session end events
        public static void start() {
            // A start time of 0 means no session is open. Calling start again while one is open
            // sends nothing, so a session start is sent only once until stop.
            if (SessionStart.getStartTime() == 0L) {
                SessionStart.setStartTime(System.currentTimeMillis());
                // The end-time slot holds the nanoTime taken at start. Both values are reset to 0
                // in stop.
                SessionStart.setEndTime(System.nanoTime());
                new SessionStart().send();
            }

        }

        public static void stop() {
            // Sends the end event only if a session was started, then clears the times so a second
            // stop does nothing.
            if (SessionStart.getStartTime() > 0L) {
                new SessionEnd().send();

                SessionStart.setStartTime(0L);
                SessionStart.setEndTime(0L);
            }
        }
    }

    public static class LookBannerInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookBannerInfo(JSONObject jsonObj) {
            this.guid = jsonObj.optString("guid");
            this.lookButtonType = jsonObj.optString("lookButtonType");
            this.lookButtonLink = jsonObj.optString("lookButtonLink");
            this.promotionButtonThumbnail = jsonObj.optString("promotionButtonThumbnail");
            this.promotionButtonLink = jsonObj.optString("promotionButtonLink");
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

    public static class BrandSetting {
        // key: live category name in server
        // value: matched live category
        private static final Map<String, LiveCategoryCtrl.LiveCategory> categoryByKey = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();
        private static final BrandSetting defaultInstance = new BrandSetting();
        /**
         * A shared fallback for brands whose settings have no shade-finder data.
         */
        private static final ConsultationStatusMonitor DEFAULT_SHADE_FINDER = new ConsultationStatusMonitor();
        final private String guid;
        final private String title;
        final private String actionUrl;
        final private boolean enabled;
        final private boolean showOnHome;
        final private boolean showOnCamera;
        final private boolean showBadge;
        final private boolean showInList;
        final private int modeId;
        final private String thumbnailUrl;
        final private boolean skipEditRoom;
        final private boolean skipBrand;
        final private String brandName;
        final private List<LiveCategoryCtrl.LiveCategory> liveCategories;
        final private boolean hasLiveCam;
        private int toleranceTime;
        private Rect printBorderArea = new Rect();
        private int photoOnSrvDays;
        private String parameterOfECLink = "";
        private String qrStoreInfoUrl = "";
        private int printWidth;
        private int printHeight;
        private boolean isDisableFlipCamBtn;
        private boolean isHideBeautifySetting;
        private boolean beautifySettingIsEnableSkinSmooth = true;
        private int beautifySettingCameraTimer = 0;
        /**
         * -1000 marks a face reshape value that was never set, so it can be told apart from a real
         * 0.
         */
        private int beautifySettingFaceReShape = -1000;
        private int beautifySettingEyeEnlarger = -1000;
        private String ymkOrientation = "";
        private String sharedCollageResultOrientation = "Portrait";
        private String chooseGuideWebpageURL = "";
        private String itemPurchaseRedirect = "";
        private List<String> collagesList = Collections.emptyList();
        private List<LookItem> itemList16x9 = Collections.emptyList();
        private List<ItemSet> itemSetList = Collections.emptyList();
        private int testIdAfterDaysShowWatermark;
        private boolean isHideSkinAge;
        private AiRecommendHelper aiRecommend = new AiRecommendHelper();
        private int beautifySettingSkinSmootherIntensity = 70;
        private boolean isEnableColorChips;
        private List<String> enableProductNameTwoRow = new ArrayList<>();
        private List<String> removeAutoApplyByCategory = Collections.emptyList();
        private int brandWallStyle = 2;
        private String uiModeForEyebrowMakeupCam = "";
        private List<String> enableKissTryCategoryItems = Collections.emptyList();
        private boolean hasAiRecommend;
        private boolean isEnableStoreFilter;
        private boolean isEnableFacialRecognition;
        private String virtualTryonFilterURL;
        private boolean hairColorCamIsShowIcon;
        private boolean isEnableAccessibilityUI;
        private ExtraInfo extraInfo = new ExtraInfo();
        private ConsultationStatusMonitor shadeFinder = DEFAULT_SHADE_FINDER;
        private String expiredPageURL = "";
        private List<LookBannerInfo> lookHowtoList = new ArrayList<>();
        private boolean isTrialBrandID;
        private Map<String, String> patternNames = Collections.emptyMap();
        private boolean isUseCamera2API;
        private boolean isAlwaysShowBrandWall;
        private List<Long> brandWallCmsIds = Collections.emptyList();
        private QRCodePurchaseHandler customCameraBtn = new QRCodePurchaseHandler();

        /**
         * Applies one name/value entry from the server. Entries with an empty name, or a name not
         * listed below, are ignored. A later entry with the same name overwrites the earlier one.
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
                    // -1000 is kept as the value when this entry has no usable number, which
                    // matches the field's initial value.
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
                    // split(",") keeps empty pieces except trailing ones, so an empty value gives
                    // a list holding a single empty string, not an empty list.
                    enableProductNameTwoRow = Arrays.asList(setting.optString("value").split(","));
                    break;
                case "removeAutoApplyByCategory":
                    removeAutoApplyByCategory = Arrays.asList(setting.optString("value").split(","));
                    break;
                case "brandWallStyle":
                    brandWallStyle = setting.optInt("value", 2);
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
                case "showLiveCamCategoryItems":
                    try {
                        // Each key in the comma list is looked up, and any category it matches is
                        // removed from liveCategories. Unknown keys are skipped.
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
         * Sets printWidth and printHeight from a "WxH" string. An empty value leaves both
         * unchanged.
         */
        private void parsePrintSize(String printSize) {
            if (TextUtils.isEmpty(printSize)) {
                return;
            }
            // Splits on a lowercase or uppercase x, so "800x600" and "800 X 600" both give width
            // 800 and height 600. Any other number of parts leaves the previous width and height
            // unchanged.
            String[] split = printSize.split("[xX]");
            if (split.length == 2) {
                printWidth = NumberParser.parseInt(split[0].trim());
                printHeight = NumberParser.parseInt(split[1].trim());
            }
        }

        /**
         * Returns the camera timer in the form the camera uses. Null, empty or "off" (in any case)
         * gives 0.
         */
        private static int parseCameraTimer(String string) {
            if (TextUtils.isEmpty(string) || "off".equalsIgnoreCase(string)) {
                return 0;
            }
            // Strips every non-digit and keeps the number that remains, so "3s" and "3 sec" both
            // give 3. A value with no digits gives 0.
            int digitalPart = NumberParser.parseIntOrDefault(string.replaceAll("\\D+", ""), 0);
            // only timer values the camera supports are kept
            if (!CameraCtrl.SUPPORTED_TIMER_VALUES.contains(digitalPart)) {
                digitalPart = 0;
            }
            return digitalPart;
        }

        /**
         * Parses the border string into a Rect. An empty or null string gives an empty Rect rather
         * than null, so callers never get null back.
         */
        private static Rect parsePrintBorderArea(String officialString) {
            if (TextUtils.isEmpty(officialString)) {
                return new Rect();
            }
            final Integer[] fillArray = new Integer[4];
            Arrays.fill(fillArray, 0);
            final List<String> originalStringArray = Arrays.asList(officialString.split(","));
            // Only the first four comma-separated values are read and extra ones are ignored.
            // Slots with no value stay 0, so "5,6" gives top 5, bottom 6, and 0 for right and
            // left.
            final int limit = originalStringArray.size() <= 4 ? originalStringArray.size() : 4;
            for (int i = 0; i < limit; i++) {
                fillArray[i] = NumberParser.parseInt(originalStringArray.get(i).trim());
            }
            // Builds a Rect from the server's top, bottom, right, left order, so the fields are
            // reordered here. Example: "10,20,30,40" gives left 40, top 10, right 30, bottom 20.
            return new Rect(fillArray[3], fillArray[0], fillArray[2], fillArray[1]);
        }

        /**
         * Reads the nested "freeJSON" object. If it is missing, a JSONException is logged and
         * every field set in this block keeps its previous value.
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
                // An empty or missing "aiRecommend" string means no recommendation, and a fresh
                // default helper is used instead of parsing.
                hasAiRecommend = !TextUtils.isEmpty(raw);

                aiRecommend = !hasAiRecommend ? new AiRecommendHelper() : JsonUtils.INSTANCE.fromJson(raw, AiRecommendHelper.class);
                patternNames = parsePatternNames(freeJson);
                parseSkinCare(freeJson);
                parseBrandWall(freeJson);

                final String raw2 = freeJson.optString("customCameraBtn");
                customCameraBtn = TextUtils.isEmpty(raw2) ? new QRCodePurchaseHandler() : JsonUtils.INSTANCE.fromJson(raw2, QRCodePurchaseHandler.class);

                final String raw3 = freeJson.optString("shadeFinder");
                // With no "shadeFinder" entry, the shared DEFAULT_SHADE_FINDER instance is used.
                // Every BrandSetting without one then points at the same object.
                shadeFinder = TextUtils.isEmpty(raw3) ? DEFAULT_SHADE_FINDER : JsonUtils.INSTANCE.fromJson(raw3, ConsultationStatusMonitor.class);
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseFreeJson exception", e);
            }
        }

        /**
         * Parses "extraInfo" when present. If it is empty, a default ExtraInfo with an empty
         * mapping is used.
         */
        private void parseExtraInfo(final JSONObject jsonFreeJson) {
            final String raw = jsonFreeJson.optString("extraInfo");
            extraInfo = TextUtils.isEmpty(raw) ? new ExtraInfo() : JsonUtils.INSTANCE.fromJson(raw, ExtraInfo.class);
        }

        /**
         * Replaces brandWallCmsIds only after the whole list is read. A missing brandWall object
         * or cmsIdList throws, is logged, and the old list is kept.
         */
        private void parseBrandWall(final JSONObject jsonFreeJson) {
            try {
                final List<Long> tmp = new ArrayList<>();
                final JSONObject brandWall = jsonFreeJson.optJSONObject("brandWall");
                final JSONArray array = brandWall.optJSONArray("cmsIdList");
                for (int i = 0; i < array.length(); ++i) {
                    // optLong gives 0 for entries that are not numbers, so those entries are
                    // stored as 0 rather than skipped.
                    tmp.add(array.optLong(i));
                }
                brandWallCmsIds = tmp;
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseBrandWall exception", e);
            }
        }

        /**
         * A missing "skinCare" object is logged, and isHideSkinAge keeps its previous value.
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
         * Keeps only non-empty names. A missing array gives an empty list.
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
         * One bad entry discards the whole list and returns an empty list rather than a partial
         * one.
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
         * Reads "itemList_16x9". As with item sets, any entry that is not an object makes the
         * result empty.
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
         * Maps pattern guid to display name. Entries missing either value are dropped, and for a
         * duplicate guid the later one wins.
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
         * Missing "lookHowto" gives an empty list. A bad entry part-way through keeps the entries
         * read before it, because the exception ends the loop.
         */
        private static List<LookBannerInfo> parseLookHowTo(final JSONObject jsonFreeJson) {
            final List<LookBannerInfo> tmp = new ArrayList<>();
            try {
                final JSONArray arr = jsonFreeJson.getJSONArray("lookHowto");
                for (int i = 0; i < arr.length(); i++) {
                    // The cast assumes every array entry is an object. A non-object entry throws
                    // ClassCastException, which this catch does not handle.
                    final JSONObject jsonObj = (JSONObject) arr.get(i);
                    tmp.add(new LookBannerInfo(jsonObj));
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseLookHowTo exception", e);
            }
            return tmp;
        }

        /**
         * Keeps only non-empty language codes. A missing "allowLangs" gives an empty list.
         */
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
         * A null response gives an empty list. If a brand entry fails, the brands parsed before it
         * are still returned and the rest are dropped.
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
            return ActionUrlHelper.isInternalAction(getActionUrl()) || ActionUrlHelper.isExternalAction(getActionUrl());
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

        public List<SkuInfo2> getProducts() {
            return products;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        /**
         * Most getters below read from shadeFinder while cameraMode is SHADE_FINDER, and from this
         * brand's own fields otherwise. Changing cameraMode therefore changes what they return.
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
            return shareActionTypes;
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
                    // The shade finder keeps its border as a string, so it is parsed again on
                    // every call and a new Rect is returned each time.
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
         * Only 1, 3, 7 and 30 days map to a TTL type. Any other value, including 0, uses Share.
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
         * Replaces every "{storeID}" in the link with the current store id, matching the
         * placeholder in any case. Example: "a?s={STOREID}" with store 12 gives "a?s=12".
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
         * A print size counts only when both sides are positive. A failed parse leaves a side at
         * 0, so it reports false.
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
    }

    private static final class LookItem {
        private final String guid;
        private final String itemType;

        private LookItem(final JSONObject jsonObj) {
            this.guid = jsonObj.optString("guid");
            this.itemType = jsonObj.optString("itemType");
        }

        /**
         * Only the exact, case-sensitive value "Collages" counts as a collage.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    private static final class ItemSet {
        private final String guid;

        private ItemSet(final JSONObject jsonItem) {
            this.guid = jsonItem.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionEnd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionStart;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.HintInputTextDialog;

public class ConsultationModeUnit {
    /**
     * This field is volatile, so a new value written on one thread is seen on other threads.
     * Updates that read the old value and then write a new one are still not atomic.
     */
    private static volatile int modeState = 1;
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance should not be used from several
     * threads at the same time.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * The camera mode is shared by every BrandSetting and decides which block each mode-dependent
     * getter reads.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;
    private static final HintInputTextDialog hintInputTextDialog;

    private static final class ItemListHolder
    {
        private final int count;
        private final List<e_2> items;

        private
        ItemListHolder(final int count, final List<e_2> items)
        {
            this.count = count;
            // The item list is required and must not be null.
            this.items = Objects.requireNonNull(items);
        }
    }

    public static final class BrandConfig
    {
        private final boolean activate;
        private final boolean forceUpdate;
        private final boolean testServer;
        private final boolean skipLaunch;

        private
        BrandConfig(final Builder builder)
        {
            activate = builder.activate;
            forceUpdate = builder.forceUpdate;
            testServer = builder.testServer;
            skipLaunch = builder.skipLaunch;
        }

        private boolean
        isActivate()
        {
            return activate;
        }

        private boolean
        isForceUpdate()
        {
            return forceUpdate;
        }

        private Server
        getServer()
        {
            // The boolean chooses between only two servers: test bed when set, production
            // otherwise.
            return testServer ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean
        isSkipLaunch()
        {
            return skipLaunch;
        }

        public static final class Builder
        {
            private boolean activate;
            private boolean forceUpdate;
            private boolean testServer;
            private boolean skipLaunch;

            public
            Builder setActivate(final boolean activate)
            {
                this.activate = activate;
                return this;
            }

            public
            Builder setForceUpdate(final boolean forceUpdate)
            {
                this.forceUpdate = forceUpdate;
                return this;
            }

            public
            Builder setTestServer(final boolean testServer)
            {
                this.testServer = testServer;
                return this;
            }

            public
            Builder setSkipLaunch(final boolean skipLaunch)
            {
                this.skipLaunch = skipLaunch;
                return this;
            }

            public
            BrandConfig build()
            {
                return new BrandConfig(this);
            }
        }
    }

    private static final class TimestampedKey
    {
        private final String key;
        private final long timestamp;

        private
        TimestampedKey(final String key, final long timestamp)
        {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    public static class BrandSetting
    {
        /**
         * This shared default instance has null guid, URLs and category lists, so callers of those
         * getters must handle null.
         */
        private static final BrandSetting defaultInstance = new BrandSetting();
        private String orientationMode = "Portrait";
        private String brandName = "";
        private int sortOrder;
        private String brandCode = "";
        private boolean beautifySettingIsEnableSkinSmooth = true;
        private int beautifySettingCameraTimer = 0;
        /**
         * -1000 appears to mark a value that was never configured, because it sits well outside
         * any normal slider range.
         */
        private int beautifySettingFaceReShape = -1000;
        private int beautifySettingEyeEnlarger = -1000;
        private String ymkOrientation = "";
        private String chooseGuideWebpageURL = "";
        private String itemPurchaseRedirect = "";
        /**
         * The empty defaults are immutable, so code must replace these lists rather than add to
         * them.
         */
        private List<String> collagesList = Collections.emptyList();
        private List<LookItem> itemList16x9 = Collections.emptyList();
        private List<ItemSet> itemSetList = Collections.emptyList();
        private CaptureConfig aiRecommend = new CaptureConfig();
        private int beautifySettingSkinSmootherIntensity = 70;
        private List<String> enableProductNameTwoRow = new ArrayList<>();
        private List<String> removeAutoApplyByCategory = Collections.emptyList();
        private int brandWallStyle = 2;
        private String uiModeForEyebrowMakeupCam = "";
        private List<String> enableKissTryCategoryItems = Collections.emptyList();
        private final String guid;
        private final String actionUrl;
        private final boolean enabled;
        private final List<SkuInfo2> skuInfos;
        private final boolean skipBrand;
        private final List<ShareActionProvider.ShareActionType> shareActionTypes;
        private final String ecLink;
        private final String qrStoreInfoUrl;
        private ExtraInfo extraInfo = new ExtraInfo();
        private final String collageResultUrl;
        private final long timestamp;
        private ShadeFinder shadeFinder = defaultShadeFinder;
        private final boolean isEnableLookHistory;
        private final List<String> enabledCategories;
        private String expiredPageURL = "";
        private List<LookBannerInfo> lookHowtoList = new ArrayList<>();
        private Map<String, String> patternNames = Collections.emptyMap();
        private List<Long> brandWallCmsIds = Collections.emptyList();
        private List<String> selectedItemIds = Collections.emptyList();
        private CustomCameraBtn customCameraBtn = new CustomCameraBtn();
        private CompareModeConfig compareModeConfig = new CompareModeConfig();
        private boolean isEnableStoreFilter;
        private boolean isEnableAccessibilityUI;
        private boolean isAlwaysShowBrandWall;
        private boolean isEnableSamplePreviewVideo;
        private boolean isEnableColorChips;
        private boolean isHideSkinAge;
        private int testIdAfterDaysShowWatermark;
        private boolean isUseCamera2API;
        private boolean hairColorCamIsShowIcon;
        private boolean isEnableLiveAlign;
        private boolean isTrialBrandID;
        private boolean isEnableFacialRecognition;
        private boolean hasAiRecommend;
        private String virtualTryonFilterURL;
        private boolean enableTryOn;
        private int maxCount;

        public
        BrandSetting()
        {
            // Every final field is fixed to null, false or 0 here. Any real values must come from
            // deserialization by reflection.
            guid = null;
            actionUrl = null;
            enabled = false;
            skuInfos = null;
            skipBrand = false;
            shareActionTypes = null;
            ecLink = null;
            qrStoreInfoUrl = null;
            collageResultUrl = null;
            timestamp = 0L;
            isEnableLookHistory = false;
            enabledCategories = null;
        }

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
            // The empty-check adds nothing, because equals already rejects null and empty strings.
            // Only the exact, case-sensitive text "Advanced" turns the mode on.
            return ! TextUtils.isEmpty(this.uiModeForEyebrowMakeupCam) && "Advanced".equals(this.uiModeForEyebrowMakeupCam);
        }

        public boolean
        isLandscape()
        {
            // Only the exact, case-sensitive text "Landscape" counts. Any other value, including
            // an empty one, is treated as not landscape.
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
            // Landscape maps to 1 and everything else to 0.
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
            // Collage ids come before the collage look guids. The list is immutable and will throw
            // if either source contains a null element.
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
            // Only items whose type is exactly "Collages" are kept; the check is case-sensitive.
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
            // Callers get a read-only view, so changes to the underlying list still show through,
            // but callers cannot add or remove entries.
            return Collections.unmodifiableList(brandWallCmsIds);
        }

        public void openWebViewer(final Activity activity) {
            // Nothing opens unless both the base page URL and the brand guid are present, so a
            // partly configured brand never starts the viewer with a broken address.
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
            // The image path is set to a marker value after the viewer starts, so other code can
            // see that the web viewer was the last destination.
            StatusManager.getCurrent().setImagePath("webViewerExActivity");
        }

        public
        String getEcLink()
        {
            return this.ecLink;
        }

        public
        String getQrStoreInfoUrl()
        {
            return this.qrStoreInfoUrl;
        }

        public String getVirtualTryonFilterUrl() {
            return virtualTryonFilterURL;
        }

        public
        boolean isPhotoOnlyAllowed()
        {
            // Which settings apply depends on the static camera mode shared by the whole class, so
            // the answer can change when the mode changes, even though this instance has not
            // changed.
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    // An empty shared-result string means no restriction, so the feature is
                    // allowed; otherwise it is allowed only when the string contains the marker
                    // text. The same rule is repeated for the co-branding logo and product detail
                    // checks.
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
            // Unlike isLandscape, this comparison ignores case.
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
            // This returns null when no categories were configured.
            return enabledCategories;
        }

        public
        boolean isCompareModeEnabled()
        {
            // In shade finder mode the compare settings come from the shade finder block; in every
            // other mode they come from the parsed compare mode config.
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    return shadeFinder.isEnableCompareMode;
                default:
                    return compareModeConfig.isEnableCompareMode;
            }
        }

        public
        boolean isCompareLocationUp()
        {
            switch (cameraMode)
            {
                case SHADE_FINDER:
                    // The shade finder location counts as "up" only on an exact, case-sensitive
                    // match; any other value, including null, is treated as down.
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
                        // Guids that are empty are skipped, so a pattern with blank entries does
                        // not queue a download with no id. Every download takes its category from
                        // the pattern type.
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

        public
        long getCacheDurationMillis()
        {
            // This is five minutes: 5 × 60 × 1000 = 300000 ms. The value is fixed and does not
            // depend on any configured setting.
            return 5*60*1000;
        }

    }

    public static final class ClflurryTimer {
        public static void start() {
            // A start time of 0 means no session is running. Checking for it means repeated start
            // calls send the start event only once.
            if (SessionStart.getStartTime() == 0) {
                SessionStart.setStartTime(System.currentTimeMillis());
                // The end-time slot is loaded with System.nanoTime(), a monotonic clock, while the
                // start time uses wall-clock milliseconds. Code that reads them must not mix the
                // two units.
                SessionStart.setEndTime(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            // The end event is sent only while a session is running. Both times are then reset to
            // 0 so the next start call begins a new session.
            if (SessionStart.getStartTime() > 0) {
                new SessionEnd().send();
                SessionStart.setStartTime(0);
                SessionStart.setEndTime(0);
            }
        }
    }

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
        /**
         * These constants are public, static and not final, so any code could reassign them, and
         * that would change the defaults used by new configs.
         */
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

        static CompareModeConfig
        parseCustomProperties(final JSONObject data)
        {
            final CompareModeConfig config = new CompareModeConfig();
            try
            {
                final JSONArray properties = data.optJSONArray("customProperties");
                // A missing "customProperties" array is treated as having no entries, so every
                // field keeps its default.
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
                                // Any effect area other than exactly "left" or "right", including
                                // a missing one, falls back to the default area.
                                if (!LEFT.equals(config.effectArea) && !RIGHT.equals(config.effectArea))
                                {
                                    config.effectArea = DEFAULT_EFFECT_AREA;
                                }
                                break;
                            case "compareMode_Text":
                                config.compareText = property.optString("value");
                                // optString already returns a non-null string, so this only makes
                                // an empty value into a new empty string.
                                if (TextUtils.isEmpty(config.compareText))
                                {
                                    config.compareText = "";
                                }
                                break;

                            case "compareMode_Location":
                                config.location = property.optString("value");
                                // Any location other than "up" or "down" falls back to "down".
                                if (!UP.equals(config.location) && !DOWN.equals(config.location))
                                {
                                    config.location = DEFAULT_LOCATION;
                                }
                                break;

                            case "turnOnComparedModeCategory":
                                // The value is split on commas with no trimming, so "a, b" gives
                                // "a" and " b". An empty value gives a list holding one empty
                                // string, not an empty list. The list is fixed-size.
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
    }

    @JsonKeep
    public final static class CustomCameraBtn
    {
        private static final ButtonStyle EMPTY_STYLE = new ButtonStyle();
        private final ButtonStyle textBtn = EMPTY_STYLE;

        private CustomCameraBtn()
        {
        }

        public boolean hasText() {
            // The shared empty style acts as a sentinel meaning no button was configured. The
            // check compares by identity, so a parsed style that happens to be empty is still
            // tested for text.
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

        private
        int parseColorOrDefault(final String colorStr, final int defaultColor)
        {
            try {
                // A null, empty or badly formed colour string gives the default colour instead of
                // throwing.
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

            private String getLocalizedText(final String locale)
            {
                if (!CollectionUtils.isEmpty(textList))
                {
                    final Locale displayLocale = LocaleUtils.toLocale(locale);
                    for (final LocalizedName localizedName : textList)
                    {
                        // Only the language part of the display locale is compared, so any region
                        // variant of a language uses the same entry. The first matching entry
                        // wins.
                        if (localizedName != null && TextUtils.equals(displayLocale.getLanguage(), localizedName.lang))
                        {
                            return localizedName.text;
                        }
                    }
                }
                // When no language matches, the result is an empty string, so hasText reports that
                // there is no button text.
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

    private static final class LookItem
    {
        private final String guid;
        private final String itemType;

        private
        LookItem(final JSONObject data)
        {
            // optString returns an empty string, never null, when the key is missing.
            guid = data.optString("guid");
            itemType = data.optString("itemType");
        }

        private boolean
        isCollage()
        {
            return TextUtils.equals("Collages", itemType);
        }
    }

    @JsonKeep
    public static final class ExtraInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ExtraInfo() {
        }
    }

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

        public
        int getPhotoOnSrvDays()
        {
            try
            {
                // A null, empty or non-numeric stored value falls back to 0 days instead of
                // throwing.
                return Integer.parseInt(photoOnSrvDays);
            }
            catch (final NumberFormatException e)
            {
                return 0;
            }
        }

        public
        int getPrintWidth()
        {
            if (TextUtils.isEmpty(printSize))
            {
                return 0;
            }
            // The size is expected as width and height separated by x or X, for example "4x6"
            // gives width 4 and height 6. A value without exactly one separator, such as "4x6x2"
            // or "4", yields 0 for both dimensions.
            final String[] parts = printSize.split("[xX]");
            if (parts.length != 2)
            {
                return 0;
            }
            // Only the surrounding spaces of each part are removed, so " 4 x 6 " still parses;
            // anything else that is not numeric is left to NumberUtils.parseInt.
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
            // An empty value and the literal "off" (any case) both mean no timer.
            if (TextUtils.isEmpty(beautifySettingCameraTimer) || "off".equalsIgnoreCase(beautifySettingCameraTimer))
            {
                return 0;
            }
            else
            {
                // Digits are pulled out of the configured string before parsing, so "3s" or "3
                // sec" both read as 3; a value with no digits parses to the default 0. Digits from
                // separate runs are joined, so "1 of 10" becomes 110 and then fails the
                // supported-timer check.
                int cameraTimer = NumberUtils.parseIntOrDefault(beautifySettingCameraTimer.replaceAll("\\D+", ""), 0);
                // Any number the camera does not list as a supported timer is turned into 0 rather
                // than rounded to the nearest supported value.
                if (!CameraCtrl.SUPPORTED_TIMERS.contains(cameraTimer))
                {
                    cameraTimer = 0;
                }
                return cameraTimer;
            }
        }

        private List<LiveCategoryCtrl.LiveCategory>
        getLiveCategories()
        {
            // The result always starts from the full base list, and each recognised key from the
            // hide list is appended after it, in the order given. Keys that are empty or not found
            // in the lookup are skipped silently.
            final List<LiveCategoryCtrl.LiveCategory>
                    categories =
                    new ArrayList<>(BrandSetting.baseLiveCategories);
            // A null or empty hide list gives a loop length of 0, so the base list is returned
            // unchanged.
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

        private List<LiveCategoryCtrl.LiveCategory>
        getMainLiveCategories()
        {
            // Unlike getLiveCategories, this list starts empty and holds only the categories
            // resolved from the hide list, looked up in a different key map.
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

        public
        ShadeFinder()
        {
            // These are the defaults used when a field is missing from the configuration. The
            // compare defaults are the same as CompareModeConfig's, and the photo days default of
            // "0" parses to 0.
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

    @JsonKeep
    public final static class LocalizedText
    {
        private final String lang;
        private final String text;

        private
        LocalizedText()
        {
            lang = "";
            text = "";
        }
    }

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
            // The guid list is exposed as a read-only view.
            return Collections.unmodifiableList(guidList);
        }
    }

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

        public
        String getCaptureBtnText()
        {
            final String locale = DisplayNameResolver.resolveDisplayName();
            if (!CollectionUtils.isEmpty(captureBtnText))
            {
                final Locale displayLocale = LocaleUtils.toLocale(locale);
                for (final LocalizedText localizedText : captureBtnText)
                {
                    // A matching entry with empty text is skipped, and the search continues with
                    // the next entry.
                    if (localizedText != null && TextUtils.equals(displayLocale.getLanguage(), localizedText.lang) && !TextUtils.isEmpty(localizedText.text))
                    {
                        return localizedText.text;
                    }
                }
            }

            // When no localized text fits, a built-in string is returned. That means
            // isTextCaptureBtn depends only on the style being "text".
            return ResourceUtils.getString(R.string.ai_recommend_see_product_details);
        }
    }

    private static final class ItemSet
    {
        private final String guid;

        private
        ItemSet(final JSONObject data)
        {
            guid = data.optString("guid");
        }

        public
        String getGuid()
        {
            return guid;
        }
    }

    public static class LookBannerInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * Every field defaults to an empty string when its key is missing from the JSON.
         */
        LookBannerInfo(JSONObject looksJson) {
            guid = looksJson.optString("guid");
            lookButtonType = looksJson.optString("lookButtonType");
            lookButtonLink = looksJson.optString("lookButtonLink");
            promotionButtonThumbnail = looksJson.optString("promotionButtonThumbnail");
            promotionButtonLink = looksJson.optString("promotionButtonLink");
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
}

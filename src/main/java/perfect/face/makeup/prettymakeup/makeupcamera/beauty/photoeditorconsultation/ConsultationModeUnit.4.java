package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import com.cyberlink.uma.countly.session.SessionCallback;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.heartbeat.location.LocationFetcher;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.e_2;
import io.reactivex.u;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CLFlurryAgentHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSessionBegin;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionEnd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionStart;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.makeup.DataEditItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ResponseMisc;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyeShadowPanelHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public class ConsultationModeUnit {
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static boolean initialized;
    private static volatile int dialogMode = 1;

    private static final class GuidItem {
        private final String guid;
        private final String itemType;

        /**
         * Missing keys become empty strings through optString, never null.
         */
        private GuidItem(JSONObject object) {
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    @JsonKeep
    public static final class ShadeFinderInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderInfo() {}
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
        private final List<e_2> sources;

        private SourceBatch(int index, List<e_2> sources) {
            this.index = index;
            this.sources = Objects.requireNonNull(sources);
        }
    }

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
         * The test flag only chooses between the test bed and production servers.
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

            public Builder setActivate(final boolean val) {
                activate = val;
                return this;
            }

            public Builder setForceUpdate(final boolean val) {
                forceUpdate = val;
                return this;
            }

            public Builder setTestServer(final boolean val) {
                testServer = val;
                return this;
            }

            public Builder setSkipLaunch(final boolean val) {
                skipLaunch = val;
                return this;
            }

            public BrandConfig build() {
                return new BrandConfig(this);
            }

        }
    }

    private static final class TimestampedKey {

        private final String key;
        private final long timestamp;

        private TimestampedKey(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    public static class AiRecommendHelper {
        public static final List<BeautyMode> RECOMMEND_MODES = ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK,
                BeautyMode.BLUSH);
        private static final Gson gson = new GsonBuilder().create();
        private static RecommendationResult cachedResult = RecommendationResult.EMPTY;

        /**
         * Applies the stored AI recommendation to the camera manager. If no recommendation JSON is
         * stored, it returns a completable that finishes at once and touches nothing. Otherwise
         * the work runs on the scheduler set at the end of the chain, not on the calling thread.
         */
        public static io.reactivex.a_2 applyRecommendation(MakeupCameraManager cameraManager) {
            String jsonResp = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getAiRecommendJson();
            if (TextUtils.isEmpty(jsonResp)) {
                return io.reactivex.a_2.b();
            }
            return io.reactivex.a_2.a(new Runnable() {
                @Override
                public void run() {
                    RecommendationResponse response = parseResponse(jsonResp);
                    List<ProductItem> products = response.products;
                    Collection typeSet = new ArrayList<>();
                    for (ProductItem item : products) {
                        item.getSalePrice();
                        String skuId = item.getSkuId();
                        String featureType = item.getFeatureType();
                        // Only the first usable product of each feature type is applied; later
                        // products with the same feature type are skipped. Products missing a
                        // feature type or a SKU id are skipped without being counted.
                        if (TextUtils.isEmpty(featureType) || TextUtils.isEmpty(skuId) || typeSet.contains(featureType)) {
                            continue;
                        }
                        typeSet.add(featureType);
                        BeautyMode mode = SkuTemplateUtils.getBeautyMode(featureType);
                        String paletteId = SkuTemplateUtils.getPaletteId(featureType, skuId, "");
                        String patternId = SkuTemplateUtils.getPatternId(featureType, skuId, "");
                        // At least one of palette and pattern must resolve from the SKU. The
                        // missing one is then looked up from the other so the mode always gets
                        // both. If both are empty, neither is set, but the steps below still run
                        // with the empty ids.
                        if (!TextUtils.isEmpty(paletteId)) {
                            cameraManager.setPalette(mode, paletteId);
                            if (TextUtils.isEmpty(patternId)) {
                                patternId = findPatternForPalette(paletteId);
                            }
                            // patternId here is either the SKU's own pattern or the first one
                            // stored for the palette. If nothing is stored for the palette, it is
                            // the default pattern.
                            cameraManager.setPattern(mode, patternId);
                        } else if (!TextUtils.isEmpty(patternId)) {
                            cameraManager.setPattern(mode, patternId);
                            // This is always true on this branch, because the palette was empty to
                            // reach it.
                            if (TextUtils.isEmpty(paletteId)) {
                                paletteId = findPaletteForPattern(patternId);
                            }
                            cameraManager.setPalette(mode, paletteId);
                        }

                        Log.d("AiRecommendHelper", "paletteId: " + paletteId);
                        Log.d("AiRecommendHelper", "patternId: " + patternId);

                        List<Integer> indexes = PanelDataCenter.getPatternIndexes(patternId, paletteId);
                        List<YMKPrimitiveData.Color> colors = loadColors(paletteId);
                        // Reorders or picks the palette colours by the pattern's indexes before
                        // they are handed to the camera, so colours must be loaded after both ids
                        // are final.
                        TemplateConsts.ColorUtil.applyIndexes(colors, indexes, 0);
                        cameraManager.setColors(mode, colors);
                        // Lipstick and eye shadow build explicit apply items. Blush and other
                        // modes rely only on the palette, pattern and colours set above.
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
                        PanelDataCenter.savePattern(mode, patternId);
                        LiveMakeupData.putSku(mode, SkuManager.getQueryHelper().querySku(mode.getFeatureType().toString(), skuId, SkuController.getSeriesListener()));
                        // Committing per mode after all its setters means each mode's palette,
                        // pattern, colours and items take effect together.
                        cameraManager.commit(mode);
                    }
                }

                private String findPatternForPalette(String paletteId) {
                    final List<String> lipPatternIds = ColorPatternRepository.ColorPatternQuery.findPatternIds(
                            AppContextHolder.getContext(),
                            paletteId,
                            (YMKPrimitiveData.SourceType) null);
                    Log.d("AiRecommendHelper", "getPatternByPalette paletteId: " + paletteId
                            + " has patternIds: " + !CollectionUtils.isEmpty(lipPatternIds));
                    // If the palette has no stored pattern, it falls back to the default pattern
                    // guid rather than null, so setPattern always gets an id.
                    return !CollectionUtils.isEmpty(lipPatternIds) ? lipPatternIds.get(0)
                            : YMKPrimitiveData.Pattern.DEFAULT.getGuid();
                }

                private String findPaletteForPattern(String patternId) {
                    List<String> lipPaletteIds = ColorPatternRepository.ColorPatternQuery.findPaletteIds(
                            AppContextHolder.getContext(),
                            patternId,
                            null);
                    Log.d("AiRecommendHelper", "getPaletteByPattern patternId: " + patternId
                            + " has paletteIds: " + !CollectionUtils.isEmpty(lipPaletteIds));
                    // If the pattern has no stored palette, it falls back to the default palette
                    // guid.
                    return !CollectionUtils.isEmpty(lipPaletteIds) ? lipPaletteIds.get(0)
                            : YMKPrimitiveData.Palette.DEFAULT.getGuid();
                }

                private List<YMKPrimitiveData.Color> loadColors(String paletteId) {
                    List<YMKPrimitiveData.Color> ymkLipColors = PanelDataCenter.toColorList(PanelDataCenter.getPaletteColors(paletteId));
                    if (!CollectionUtils.isEmpty(ymkLipColors)) {
                        return ymkLipColors;
                    }
                    // When the palette has no colours, this returns an immutable empty list.
                    // applyIndexes then works on an empty list.
                    return Collections.emptyList();
                }
            })
                    .b(io.reactivex.f.a_2.b());
        }

        public static void sendTryoutEvents(MakeupCameraManager cameraManager) {
            // One tryout event is sent per tryout mode that the camera currently has. Each is
            // built and sent on the analytics scheduler, and its result is ignored.
            for (final BeautyMode mode : ApplyEffectCtrl.tryoutModes) {
                if (!cameraManager.hasMode(mode)) {
                    continue;
                }
                u.c((Callable<YMKTryoutEvent>) () -> buildTryoutEvent(mode))
                        .b(CLFlurryAgentHelper.EVENT_SCHEDULER)
                        .a(com.pf.common.rx.RxObservers.noOp());
            }
        }

        private static YMKTryoutEvent buildTryoutEvent(final BeautyMode mode) throws Exception {
            final YMKFeatures.EventFeature eventFeature = mode.getEventFeature();
            final YMKTryoutEvent event = new YMKTryoutEvent(eventFeature, YMKTryoutEvent.Page.LIVE_CAM);
            final DataEditItem dei = getDataEditItem(mode);
            // Modes without live data, or outside the switch below, send the event without tryout
            // details.
            if (dei != null) {
                YMKApplyBaseEvent.logTryout(eventFeature, dei, event);
            }
            // The flags are reset before sending, so each event goes out with both flags false.
            YMKTryoutEvent.setFlags(false, false);
            event.getEvent().send();
            return event;
        }

        private static DataEditItem getDataEditItem(final BeautyMode mode) {
            // Returns null for every mode not listed, and for a listed mode whose live data is
            // null.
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

        private static LiveCategoryCtrl.LiveCategory resolveLashCategory(String skuType) {
            // Match against the display name, such as "Eyelashes", not the XML name. Mascara and
            // eyelash share the XML name "eye_lash", so only the display name tells them apart.
            final boolean isTypeMatched = SkuTypeName.EYE_LASH.matches(skuType);
            final boolean hasEyeLashSku = !SkuManager.getQueryHelper().getSkus(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();
            final boolean hasMascaraSku = !SkuManager.getQueryHelper().getSkus(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();
            // If the type matches, eyelashes win when both SKU kinds exist. If nothing matches and
            // neither kind exists, the result is EYELASHES.
            if (isTypeMatched && hasEyeLashSku) {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            } else if (isTypeMatched && hasMascaraSku) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else if (hasMascaraSku) { // if it matches nothing, just choose by availability
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            }
            return LiveCategoryCtrl.LiveCategory.EYELASHES;
        }

        private static void applySkuState(String featureType, String skuId) {
            final BeautyMode mode = SkuTemplateUtils.getBeautyMode(featureType);
            // Supported modes need the SKU loaded, and other modes only need it prepared. Each
            // check avoids repeating work already done for that SKU.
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
             * Comparison ignores case, and a null argument yields false.
             */
            boolean matches(final String skuType) {
                return this.skuType.equalsIgnoreCase(skuType);
            }
        }

        private static RecommendationResponse parseResponse(String jsonResp) {
            // Gson returns null for empty or blank JSON. Callers then get a default response with
            // an empty product list instead of null.
            RecommendationResponse result = gson.fromJson(jsonResp, new TypeToken<RecommendationResponse>() {
            }.getType());
            return null == result ? new RecommendationResponse() : result;
        }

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

        public static RecommendationResult getCachedResult() {
            return cachedResult;
        }

        /**
         * A null result is stored as EMPTY, so getCachedResult never returns null.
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

        public static class RecommendationResult {
            /**
             * EMPTY is one shared instance. Its keys list is mutable, so anything added through
             * getKeys() on it is shared by every holder of EMPTY.
             */
            public static RecommendationResult EMPTY = new RecommendationResult(Collections.<ProductItem>emptyList(), new ResponseMisc(), "");

            private final List<ProductItem> products;
            private final List<String> keys = new ArrayList<>();
            private final ResponseMisc misc;
            private final String photoUrl;

            private RecommendationResult(final List<ProductItem> products, final ResponseMisc misc, final String photoUrl) {
                // Null or empty products, a null misc and a null photo URL are all normalised, so
                // the getters never return null.
                this.products = CollectionUtils.isEmpty(products) ? Collections.<ProductItem>emptyList() : products;
                this.misc = misc == null ? new ResponseMisc() : misc;
                this.photoUrl = photoUrl == null ? "" : photoUrl;
            }

            /**
             * Builds a new list on each call. Products without SKU ids or a feature type are
             * dropped. Each SKU id is kept only at its first occurrence within the same beauty
             * mode. For example, lipstick products with SKU ids [a,b] then [b,c] give [a,b] and
             * [c]. A product whose ids were all seen before is dropped entirely.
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
                    // A new list is stored in the map only if this product contributes at least
                    // one id. The ids it adds here are still collected, because the list is the
                    // same object that gets put.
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
                        // The copy keeps every field of the source product except the SKU id list,
                        // which is replaced by the deduplicated ids.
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
    }

    public static final class SessionTimer {

        public static void start() {
            // A start time of zero means no session is open. Repeated calls during an open session
            // send nothing and keep the first times. The end-time slot holds a monotonic nanoTime
            // reading taken at start.
            if (SessionStart.getStartTime() == 0L) {
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setEndTime(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            // Does nothing when no session is open. The end event is sent before the times are
            // cleared, so it can still read them.
            if (SessionStart.getStartTime() > 0L) {
                new SessionEnd().send();
                SessionStart.setStartTime(0L);
                SessionStart.setEndTime(0L);
            }
        }

    }

    public static class NoFaceIdleHelper {
        private boolean running;
        /**
         * Read once when the singleton is created. A value of zero disables the idle timeout, as
         * canStart shows.
         */
        private final int timeoutSeconds = ConsultationModeUnit.getSetting().getToleranceTime();
        private final Runnable timeoutTask = () -> onTimeout();

        /**
         * Runs on the timer and ends the analytics session when no face appears within the
         * timeout.
         */
        private void onTimeout() {
            SessionTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return SingletonHolder.instance;
        }

        private NoFaceIdleHelper() {
        }

        public boolean isRunning() {
            return running;
        }

        public boolean canStart() {
            return timeoutSeconds != 0 && !isRunning();
        }

        public void start() {
            new com.pf.common.utility.ToastUtils.ToastBuilder().text("NoFaceIdleHelper.start()").prepare().build().show();

            // Cancels any pending timeout first, so repeated starts restart the countdown instead
            // of queueing several timeouts.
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

    public static class SessionEventHelper implements SessionCallback {
        private LocationFetcher locationFetcher;

        @Override
        public void onSessionBegin(final String key, final String value) {
            startLocationSession();
        }

        @Override
        public void onSessionEnd(final String key, final String value) {
            // Reapplies the store region when the session ends, passing true for any store outside
            // China.
            ConsultationModeUnit.applyStoreRegion(!StoreProvider.CURRENT.isChina());
        }

        private void startLocationSession() {
            // A location is requested only when the preference allows it and both location
            // permissions are granted. Otherwise no session-begin event is sent from here.
            if (isSessionEnabled()) {
                locationFetcher = new LocationFetcher(com.pf.common.CommonContext.getApplicationContext());
                // The location wait is capped at ten seconds. Any error, including the timeout,
                // sends the event with a timeout reason instead of a location.
                u.a(locationFetcher.getLocationObservable(), 10L, TimeUnit.SECONDS)
                        .b(io.reactivex.f.a_2.b())
                        .a(this::onLocationReceived, this::onLocationError);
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

        private void sendSessionEvent(final Location location) {
            if (location != null) {
                new YMKSessionBegin(location).send();
            } else {
                new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT).send();
            }
            Log.d("ConsultationModeUnit", "SessionEventHelper sendEventIfPass " + (location != null ? location.toString() : "location is null"));
        }

        static boolean hasLocationPermission() {
            // Runtime permissions exist only from API 23. Below that, location permissions are
            // granted at install and this returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : com.google.common.collect.ImmutableList.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Both fine and coarse location must be granted; missing either one returns
                    // false.
                    if (Globals.getAppContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}

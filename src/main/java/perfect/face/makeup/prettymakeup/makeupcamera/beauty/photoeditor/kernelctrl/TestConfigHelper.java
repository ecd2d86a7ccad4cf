/*
 * Singleton store of test and debug settings built on BaseConfigHelper. Each setting is a constant
 * of the Config enum that carries its default as a string; typed getters and setters read and
 * write it through the base class getValue and setValue. The backing file name depends on whether
 * the installed package is a beta build. A read that finds nothing falls back to the Config
 * default, parsed to the needed type. A few setters normalize or validate input before storing,
 * and resetCameraConfig also saves and reloads the store.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.pfcamera.PfCameraFactory;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;

public final class TestConfigHelper extends BaseConfigHelper<TestConfigHelper.Config> {
    /**
     * Computed once, when the singleton is built from the app context; it selects the config file
     * and is what isBeta reports.
     */
    private final boolean betaBuild = PackageUtils.isBetaVersion(Globals.getContext());

    public static TestConfigHelper getInstance() {
        // The holder class delays construction until the first call, and class initialization
        // makes it happen exactly once.
        return TestConfigHelper.InstanceHolder.INSTANCE;
    }

    @Override
    String getConfigFileName() {
        // Beta and non-beta builds use separate files, so settings written under one are not read
        // under the other.
        return betaBuild ? "test_beta.config" : "test.config";
    }

    public boolean isBeta() {
        return betaBuild;
    }

    @Override
    Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    String readDefaultValue(Config key) {
        // Gives the base class the string default carried by each Config constant.
        return key.defaultValue;
    }

    private boolean readBoolean(Config key) {
        // The default string is parsed with Boolean.parseBoolean, which is true only for a
        // case-insensitive true, and passed to getValue as a boolean fallback.
        return getValue(key, Boolean.parseBoolean(key.defaultValue));
    }

    private String readString(Config key) {
        // The default string is used as is; it is empty for keys such as Country, FORCE_IP_COUNTRY
        // and CAMERA_CONFIG.
        return getValue(key, key.defaultValue);
    }

    private int readInt(Config key) {
        // The default is parsed on every call; each Config default read through this helper is
        // written with Integer.toString, so it parses.
        return getValue(key, Integer.parseInt(key.defaultValue));
    }

    public boolean isUseTestServer() {
        return readBoolean(Config.IsUseTestServer);
    }

    public String getCountry() {
        return readString(Config.Country);
    }

    public String getForceIpCountry() {
        return readString(Config.FORCE_IP_COUNTRY);
    }


    public String getBannerAdUnitItemId() {
        return readString(Config.BannerAdUnitItemId);
    }

    public void setBannerAdUnitItemId(String adUnitItemId) {
        setValue(Config.BannerAdUnitItemId, adUnitItemId);
    }

    public String getDeviceStatusCheckingInterval() {
        // Returned as the stored string, default 60, with no parsing or range check; the same
        // holds for the dialog idle time below.
        return readString(Config.DEVICE_STATUS_CHECKING_INTERVAL);
    }

    public void setDeviceStatusCheckingInterval(String interval) {
        setValue(Config.DEVICE_STATUS_CHECKING_INTERVAL, interval);
    }

    public String getDeviceStatusChangingDialogIdleTime() {
        return readString(Config.DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME);
    }

    public void setDeviceStatusChangingDialogIdleTime(String idleTime) {
        setValue(Config.DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME, idleTime);
    }

    public boolean isSkuBypassDateCheck() {
        return readBoolean(Config.SkuBypassDateCheck);
    }

    public boolean isTestUpgradeFailed() {
        return readBoolean(Config.testUpgradeFailed);
    }

    public boolean isDebugLiveFps() {
        return readBoolean(Config.DebugLiveFps);
    }

    public boolean isPassConsultationLimitation() {
        return readBoolean(Config.passConsultationLimitation);
    }

    public boolean isForceSendConsultationCountlyEvent() {
        return readBoolean(Config.FORCE_SEND_CONSULTATION_COUNTLY_EVENT);
    }

    public void setUseTestServer(boolean value) {
        // Boolean setters hand the value to the base class setValue, and the matching getters read
        // it back through readBoolean.
        setValue(Config.IsUseTestServer, value);
    }

    public void setCountry(String value) {
        setValue(Config.Country, value);
    }

    public void setForceIpCountry(String value) {
        setValue(Config.FORCE_IP_COUNTRY, value);
    }

    public void setSkuBypassDateCheck(boolean value) {
        setValue(Config.SkuBypassDateCheck, value);
    }

    public void setTestUpgradeFailed(boolean value) {
        setValue(Config.testUpgradeFailed, value);
    }

    public void setForceADType(String value) {
        setValue(Config.forceADType, value);
    }

    public void setGoogleAdvertisingId(String id) {
        setValue(Config.GoogleAdvertisingId, id);
    }

    /**
     * forceADType and the two mediation-source keys below default to the text Auto.
     */
    public String getForceADType() {
        return readString(Config.forceADType);
    }

    public void setForceAdmobMediationSource(String value) {
        setValue(Config.FORCE_ADMOB_MEDIATION_SOURCE, value);
    }

    public String getForceAdmobMediationSource() {
        return readString(Config.FORCE_ADMOB_MEDIATION_SOURCE);
    }

    public void setForceBannerMediationSource(String value) {
        setValue(Config.FORCE_BANNER_MEDIATION_SOURCE, value);
    }

    public String getForceBannerMediationSource() {
        return readString(Config.FORCE_BANNER_MEDIATION_SOURCE);
    }

    public void setDebugLiveFps(boolean value) {
        setValue(Config.DebugLiveFps, value);
    }

    public void setPassConsultationLimitation(boolean value) {
        setValue(Config.passConsultationLimitation, value);
    }

    public void setForceSendConsultationCountlyEvent(boolean value) {
        setValue(Config.FORCE_SEND_CONSULTATION_COUNTLY_EVENT, value);
    }

    public int getCameraOrientation() {
        // Default -1, the same value setCameraOrientation stores for any angle other than 0, 90,
        // 180 or 270.
        return readInt(Config.CameraOrientation);
    }

    public void setCameraOrientation(int input) {
        // Only those four angles are kept and anything else becomes -1: 90 is stored as 90, while
        // 45 or -90 is stored as -1.
        if (input != 0 && input != 90 && input != 180 && input != 270)
            input = -1;
        setValue(Config.CameraOrientation, String.valueOf(input));
    }

    public int getCameraMirror() {
        // Default 0; setCameraMirror stores any int without a check.
        return readInt(Config.CameraMirror);
    }

    public void setCameraMirror(int value) {
        setValue(Config.CameraMirror, String.valueOf(value));
    }

    public void setEnableMemoryWatcher(boolean value) {
        setValue(Config.enableMemoryWatcher, value);
    }

    public boolean isEnableMemoryWatcher() {
        return readBoolean(Config.enableMemoryWatcher);
    }

    public void setEnableRetrieveSkincare(boolean value) {
        setValue(Config.enableRetrieveSkincare, value);
    }

    public boolean isEnableRetrieveSkincare() {
        return readBoolean(Config.enableRetrieveSkincare);
    }


    public void setEnableSkinCareScoreInputDialog(boolean value) {
        setValue(Config.ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG, value);
    }

    public boolean isEnableSkinCareScoreInputDialog() {
        return readBoolean(Config.ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG);
    }


    public void setEnableForceOpeningTutorial(boolean value) {
        setValue(Config.enableForceOpeningTutorial, value);
    }

    public boolean isEnableForceOpeningTutorial() {
        return readBoolean(Config.enableForceOpeningTutorial);
    }

    public void setShowSkuDownloadToast(boolean value) {
        setValue(Config.showSkuDownloadToast, value);
    }

    public boolean isShowSkuDownloadToast() {
        return readBoolean(Config.showSkuDownloadToast);
    }

    public void setShowSkuDebugInfo(boolean value) {
        setValue(Config.showSkuDebugInfo, value);
    }

    public boolean isShowSkuDebugInfo() {
        return readBoolean(Config.showSkuDebugInfo);
    }

    public int getCameraPreviewWidth() {
        // Width and height both default to 0, are written together by setCameraPreviewSize, and
        // are stored as decimal strings.
        return readInt(Config.CAMERA_PREVIEW_WIDTH);
    }

    public int getCameraPreviewHeight() {
        return readInt(Config.CAMERA_PREVIEW_HEIGHT);
    }

    public void setCameraPreviewSize(int width, int height) {
        setValue(Config.CAMERA_PREVIEW_WIDTH, Integer.toString(width));
        setValue(Config.CAMERA_PREVIEW_HEIGHT, Integer.toString(height));
    }

    public boolean isEnableGcButton() {
        return readBoolean(Config.ENABLE_GC_BUTTON);
    }

    public void setEnableGcButton(boolean enable) {
        setValue(Config.ENABLE_GC_BUTTON, enable);
    }

    public boolean isVideoConsultationFreeMode() {
        return readBoolean(Config.VIDEO_CONSULTATION_IS_FREE_MODE);
    }

    public void setVideoConsultationFreeMode(boolean enable) {
        setValue(Config.VIDEO_CONSULTATION_IS_FREE_MODE, enable);
    }

    public boolean isEnableVideoConsultFrameDumper() {
        return readBoolean(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER);
    }

    public boolean isEnableVideoConsultFrameDumperDecode() {
        return readBoolean(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE);
    }

    public void setEnableVideoConsultFrameDumper(boolean enable) {
        setValue(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER, enable);
    }

    public void setEnableVideoConsultFrameDumperDecode(boolean enable) {
        setValue(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE, enable);
    }

    public boolean isEnableAdaptiveCameraFpsByQvi() {
        return readBoolean(Config.ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI);
    }

    public void setEnableAdaptiveCameraFpsByQvi(boolean enable) {
        setValue(Config.ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI, enable);
    }

    public boolean isEnableIapFakeSubscribe() {
        // The fake-subscribe and test-mode flags have getters but no setters in this class.
        return readBoolean(Config.ENABLE_IAP_FAKE_SUBSCRIBE);
    }

    public boolean isEnableIapTestMode() {
        return readBoolean(Config.ENABLE_IAP_TEST_MODE);
    }

    public boolean isWebContentDebug() {
        return readBoolean(Config.WEB_CONTENT_DEBUG);
    }

    public void setWebContentDebug(boolean webContentDebug) {
        setValue(Config.WEB_CONTENT_DEBUG, webContentDebug);
    }

    public boolean isMakeupCamSaveOriginalPhoto() {
        return readBoolean(Config.MAKEUP_CAM_SAVE_ORIGINAL_PHOTO);
    }

    public void setMakeupCamSaveOriginalPhoto(boolean enable) {
        setValue(Config.MAKEUP_CAM_SAVE_ORIGINAL_PHOTO, enable);
    }

    public boolean isAcneSaveOriginalPhoto() {
        return readBoolean(Config.ACNE_SAVE_ORIGINAL_PHOTO);
    }

    public void setAcneSaveOriginalPhoto(boolean enable) {
        setValue(Config.ACNE_SAVE_ORIGINAL_PHOTO, enable);
    }

    public boolean isVideoConsultProvideHd() {
        // Defaults to true, unlike most flags here, which default to false.
        return readBoolean(Config.VIDEO_CONSULT_PROVIDE_HD);
    }

    public void setVideoConsultProvideHd(boolean enable) {
        setValue(Config.VIDEO_CONSULT_PROVIDE_HD, enable);
    }

    public boolean isVideoConsultRequestHd() {
        return readBoolean(Config.VIDEO_CONSULT_REQUEST_HD);
    }

    public void setVideoConsultRequestHd(boolean requestHd) {
        setValue(Config.VIDEO_CONSULT_REQUEST_HD, requestHd);
    }

    public boolean isVideoConsultForceCbr() {
        return readBoolean(Config.VIDEO_CONSULT_FORCE_CBR);
    }

    public void setVideoConsultForceCbr(boolean forceCbr) {
        setValue(Config.VIDEO_CONSULT_FORCE_CBR, forceCbr);
    }

    public boolean isForceGpuBenchmark() {
        return readBoolean(Config.FORCE_GPU_BENCHMARK);
    }

    public void setForceGpuBenchmark(boolean forceGpuBenchmark) {
        setValue(Config.FORCE_GPU_BENCHMARK, forceGpuBenchmark);
    }

    public String getStoreDownloadCategory() {
        // Same as readString on this key; the default is CategoryType.NATURAL_LOOKS.toString().
        return getValue(Config.STORE_DOWNLOAD_CATEGORY, Config.STORE_DOWNLOAD_CATEGORY.defaultValue);
    }

    public void setStoreDownloadCategory(String category) {
        try {
            // Used only to validate: valueOf throws for a null, unknown or wrongly cased name, and
            // the catch logs it and leaves the stored category unchanged, so only an exact
            // constant name is stored.
            CategoryType.valueOf(category);
            setValue(Config.STORE_DOWNLOAD_CATEGORY, category);
        } catch (Throwable t) {
            Log.error(TAG, "no such category: " + category);
        }
    }

    public CameraConfig getCameraConfig() {
        // Parses the JSON written by setCameraConfig; what the empty default, or the value left by
        // resetCameraConfig, parses to is up to JsonHelper.
        return com.pf.common.json.JsonHelper.INSTANCE.fromJson(readString(Config.CAMERA_CONFIG), CameraConfig.class);
    }

    public void setCameraConfig(boolean isFront, int cameraOrientation) {
        // Unlike setCameraOrientation, any other angle becomes 0 here, not -1; for example, 45 is
        // stored as orientation 0.
        if (cameraOrientation != 0 && cameraOrientation != 90 && cameraOrientation != 180 && cameraOrientation != 270)
            cameraOrientation = 0;
        CameraConfig c = new CameraConfig(isFront, cameraOrientation);
        // The whole CameraConfig is stored as one JSON string under CAMERA_CONFIG.
        setValue(Config.CAMERA_CONFIG, com.pf.common.json.JsonHelper.INSTANCE.toJson(c));
    }

    public void resetCameraConfig() {
        setValue(Config.CAMERA_CONFIG, "");

        // Unlike the other setters, this one calls save and then reload right after changing the
        // value.
        save();
        reload();
    }

    public DBIntegrity getDbIntegrity() {
        try {
            // valueOf needs the exact constant name, as setDbIntegrity writes it, so a stored
            // display label or any other text falls into the catch and gives NOP.
            return DBIntegrity.valueOf(readString(Config.TEST_DB_INTEGRITY));
        } catch (Throwable t){
            return DBIntegrity.NOP;
        }
    }

    public void setDbIntegrity(DBIntegrity dbIntegrity) {
        // Stores the constant name rather than the display label, which is what getDbIntegrity
        // reads back.
        setValue(Config.TEST_DB_INTEGRITY, dbIntegrity.name());
    }

    public boolean isFilterLayoutByConsole() {
        return readBoolean(Config.FILTER_LAYOUT_BY_CONSOLE);
    }

    public void setFilterLayoutByConsole(boolean filterLayoutByConsole) {
        setValue(Config.FILTER_LAYOUT_BY_CONSOLE, filterLayoutByConsole);
    }

    public int getCameraLibrary() {
        // An int code defaulting to the ordinal of PfCameraFactory.CameraLibrary.CAMERA_1, so
        // reordering that enum would change what stored codes mean.
        return readInt(Config.CAMERA_LIBRARY);
    }

    public void setCameraLibrary(int value) {
        setValue(Config.CAMERA_LIBRARY, Integer.toString(value));
    }

    public boolean isPrintNetworkRequest() {
        return readBoolean(Config.PRINT_NETWORK_REQUEST);
    }

    public void setPrintNetworkRequest(boolean printNetworkRequest) {
        setValue(Config.PRINT_NETWORK_REQUEST, printNetworkRequest);
    }

    public boolean isLiveEyeContactIntensityEnabled() {
        return readBoolean(Config.LIVE_EYE_CONTACT_INTENSITY);
    }

    public void setLiveEyeContactIntensityEnabled(boolean enable) {
        setValue(Config.LIVE_EYE_CONTACT_INTENSITY, enable);
    }

    public void setSkuDebugInfoEnabled(boolean value) {
        // Writes the same showSkuDebugInfo key as setShowSkuDebugInfo, and isSkuDebugInfoEnabled
        // reads the same value as isShowSkuDebugInfo.
        setValue(Config.showSkuDebugInfo, value);
    }

    public boolean isSkuDebugInfoEnabled() {
        return readBoolean(Config.showSkuDebugInfo);
    }

    /**
     * Choices for the test database integrity setting, each with a label for display.
     */
    public enum DBIntegrity {
        NOP("—"),
        BUILT_IN("Built-in"),
        LIVE("Live");

        public final String displayName;

        DBIntegrity(String displayName) {
            this.displayName = displayName;
        }

        /** The constant picked by its display label (or name), as the test settings list shows it. */
        public static DBIntegrity fromDisplayName(String displayName) {
            // Delegates to find, so the constant name is accepted as well as the label.
            return find(displayName);
        }

        public static DBIntegrity find(String name) {
            // Matches either the constant name or the display label, ignoring case, and returns
            // the first match in declaration order: live gives LIVE and built-in gives BUILT_IN,
            // while null or unknown text gives NOP.
            for (DBIntegrity i : values()) {
                if (i.name().equalsIgnoreCase(name) || i.displayName.equalsIgnoreCase(name))
                    return i;
            }
            return NOP;
        }
    }

    private static class InstanceHolder {
        private static final TestConfigHelper INSTANCE = new TestConfigHelper();
    }

    /**
     * Each constant names one setting and carries its default as a string, which the read helpers
     * parse to their return type, so each default must stay parseable as the type its getter
     * reads.
     */
    enum Config {
        IsUseTestServer(String.valueOf(false)),
        Country(""),
        FORCE_IP_COUNTRY(""),
        SkuBypassDateCheck(String.valueOf(false)),
        testUpgradeFailed(String.valueOf(false)),
        forceADType("Auto"),
        FORCE_ADMOB_MEDIATION_SOURCE("Auto"),
        FORCE_BANNER_MEDIATION_SOURCE("Auto"),
        GoogleAdvertisingId(""),
        DebugLiveFps(String.valueOf(false)),
        CameraOrientation(Integer.toString(-1)),
        CameraMirror(Integer.toString(0)),
        passConsultationLimitation(String.valueOf(false)),
        enableMemoryWatcher(String.valueOf(false)),
        BannerAdUnitItemId(""),
        FORCE_SEND_CONSULTATION_COUNTLY_EVENT(String.valueOf(false)),
        enableRetrieveSkincare(String.valueOf(false)),
        ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG(String.valueOf(false)),
        enableForceOpeningTutorial(String.valueOf(false)),
        showSkuDownloadToast(String.valueOf(false)),
        showSkuDebugInfo(String.valueOf(false)),

        CAMERA_PREVIEW_WIDTH(Integer.toString(0)),
        CAMERA_PREVIEW_HEIGHT(Integer.toString(0)),

        ENABLE_GC_BUTTON(String.valueOf(false)),
        FORCE_ENABLE_VIDEO_CONSULTATION_BUTTON(String.valueOf(true)),

        VIDEO_CONSULTATION_IS_FREE_MODE(String.valueOf(false)),

        ENABLE_VIDEO_CONSULT_FRAME_DUMPER(String.valueOf(false)),
        ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE(String.valueOf(false)),

        ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI(String.valueOf(false)),
        ENABLE_IAP_FAKE_PRO(String.valueOf(false)),
        ENABLE_IAP_FAKE_SUBSCRIBE(String.valueOf(false)),
        ENABLE_IAP_TEST_MODE(String.valueOf(false)),
        WEB_CONTENT_DEBUG(String.valueOf(false)),
        DISABLE_I2W_AD(String.valueOf(false)),
        I2W_TEST_MODE(String.valueOf(false)),

        MAKEUP_CAM_SAVE_ORIGINAL_PHOTO(String.valueOf(false)),
        ACNE_SAVE_ORIGINAL_PHOTO(String.valueOf(false)),

        VIDEO_CONSULT_PROVIDE_HD(String.valueOf(true)),
        VIDEO_CONSULT_REQUEST_HD(String.valueOf(false)),
        CAMERA_CONFIG(""),
        VIDEO_CONSULT_FORCE_CBR(String.valueOf(false)),
        DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME(Integer.toString(60)),
        DEVICE_STATUS_CHECKING_INTERVAL(Integer.toString(60)),
        HIGHLIGHT_CONTOUR(String.valueOf(false)),
        /**
         * The default category is computed from the CategoryType constant when this enum is
         * initialized.
         */
        STORE_DOWNLOAD_CATEGORY(CategoryType.NATURAL_LOOKS.toString()),
        TEST_DB_INTEGRITY(DBIntegrity.NOP.name()),
        FILTER_LAYOUT_BY_CONSOLE(String.valueOf(false)),
        FORCE_GPU_BENCHMARK(String.valueOf(false)),
        CAMERA_LIBRARY(Integer.toString(PfCameraFactory.CameraLibrary.CAMERA_1.ordinal())),
        PRINT_NETWORK_REQUEST(String.valueOf(false)),
        LIVE_EYE_CONTACT_INTENSITY(String.valueOf(false));

        /**
         * Always a string, even for boolean and int settings.
         */
        final String defaultValue;

        Config(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Persisted camera facing and orientation, stored as JSON.
     */
    @com.pf.common.json.JsonSerializable
    public static final class CameraConfig {
        public final boolean isFront;
        public final int orientation;

        public CameraConfig(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }

        public LiveMakeupCtrl.MakeupParams toMakeupParams() {
            // Each call builds a new MakeupParams from the two fields.
            return new LiveMakeupCtrl.MakeupParams(isFront, orientation);
        }

        /** The camera settings this config stands for (same as {@link #toMakeupParams()}). */
        public LiveMakeupCtrl.MakeupParams getValue() {
            return toMakeupParams();
        }
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DeviceInfo;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.e_2;
import io.reactivex.u;
import io.reactivex.y;
import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionEnd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionStart;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

import ui.dialogs.AlertDialog;

public class ConsultationModeUnit
{
  private static volatile int consultationState = 1;
  private static JSONObject cachedBrandJson;
  private static final List<BrandSetting> brandSettings = new ArrayList<>();

  private static boolean needBrandUpdate = false;
  private static boolean locationTipPending = false;

  public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  private static Boolean checkLastDownloadStatus() throws Exception
  {
    logDebug("Test_Log", "start check last download status");
    return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getLastDownloadStatus();
  }

  private static u<Boolean> checkBrandSettingUpdate()
  {
    logDebug("Test_Log", "start check brand setting for update");
    String brandId = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getBrandId();
    if (!TextUtils.isEmpty(brandId)) {
      logDebug("Test_Log", "start getBrandSettingsTaskBuilder");
      return RequestBuilderHelper.getBrandSettingsTaskBuilder(brandId).build(NetworkTaskManagerProvider.getInstance(), io.reactivex.f.a_2.b()).e(new io.reactivex.b.g() {
        @Override
        public Object apply(Object response) throws Exception {
          return checkUpdate((ConsultationModeListResponse) response);
        }

        public Pair<Boolean, ConsultationModeListResponse> checkUpdate(ConsultationModeListResponse response) {
          ConsultationModeUnit.logDebug("Test_Log", "finish getBrandSettingsTaskBuilder");
          List<BrandSetting> list = response.getModeUnits();
          if (!CollectionUtils.isEmpty((Collection) list)) {
            // The result is stored in a static field as well as returned, so it outlives this
            // single check.
            ConsultationModeUnit.needBrandUpdate = isNewer(list.get(0).getLastModified());
            ConsultationModeUnit.logDebug("Test_Log",
                "finish check brand setting update , need update " + ConsultationModeUnit.needBrandUpdate);
            return Pair.create(ConsultationModeUnit.needBrandUpdate, response);
          }
          ConsultationModeUnit.logDebug("Test_Log", "finish check brand setting update , need update false");
          return Pair.create(false, response);
        }

        private boolean isNewer(long lastModified) {
          // When nothing is cached, getBrandSetting returns BrandSetting.DEFAULT, so any response
          // is measured against the default's last-modified value.
          return lastModified > ConsultationModeUnit.getBrandSetting().getLastModified();
        }
      }).a((io.reactivex.b.g<Pair, y<? extends Boolean>>) pair -> {
        return handleBrandUpdateResult(pair);
      });
    }
    // An empty brand id never reaches the network. The stream fails at once with this exception.
    return u.b(new RuntimeException("Brand Id is empty!"));
  }

  /**
   * The pair's first field must not be null, because requireNonNull throws before any work starts.
   * The stream emits true only after deletion and saving both complete, and emits false when no
   * update is needed.
   */
  private static y handleBrandUpdateResult(Pair pair) throws Exception
  {
    boolean needUpdate = (Boolean) Objects.requireNonNull(pair.first);
    ConsultationModeListResponse response = (ConsultationModeListResponse) pair.second;
    if (needUpdate) {
      logDebug("Test_Log", " need update start delete old files");
      // The order matters. The old files are looked up from the brand setting still in effect, so
      // the new response must not be saved until the deletion is done. Saving first would replace
      // the look banner GUIDs used to pick the files to delete.
      return deleteOldFiles().b(io.reactivex.a_2.a((Runnable) () -> {
        saveBrandSetting(response);
      })).a(Boolean.valueOf(true));
    }
    logDebug("Test_Log", "don't need update");
    return u.b(Boolean.valueOf(false));
  }

  /**
   * A null response writes nothing, not even to preferences. If applyBrandResponse rejects an
   * empty list, the earlier cached JSON is persisted again.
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
   * The look banner GUIDs are collected now, while the old brand setting is still loaded. All of
   * these deletions, plus clearing the caches, are merged into a single completable.
   */
  private static io.reactivex.a_2 deleteOldFiles()
  {
    List<LookBannerInfo> list = getBrandSetting().getLookBannerInfos();
    Collection<String> guids = new ArrayList<>();
    for (LookBannerInfo info : list) {
      guids.add(info.getGuid());
    }
    logDebug("Test_Log", "create delete file completable");
    return io.reactivex.a_2.b(ImmutableList.of(ConsultationPhotoUnit.deleteFiles(),
        WebPageDownloader.deleteFiles(),
        ConsultationLookHowToUnit.deleteFiles(guids),
        ConsultationVideoUnit.deleteFiles(),
        ConsultationMakeupUnit.deleteFiles(),
        ConsultationProductUnit.deleteFiles(),
        ConsultationConfig.deleteFiles(), clearCachesCompletable()));
  }

  private static io.reactivex.a_2 clearCachesCompletable()
  {
    return io.reactivex.a_2.a((Runnable) () -> {
      clearCaches();
    });
  }

  /**
   * Returns false and leaves both the cached JSON and the setting list untouched when the response
   * has no mode units. This means an empty answer can never wipe out a working brand.
   */
  public static boolean applyBrandResponse(ConsultationModeListResponse mode)
  {
    if (mode.getModeUnits().isEmpty())
      return false;
    cachedBrandJson = mode.getJson();
    setBrandSettings(mode.getModeUnits());
    return true;
  }

  private static void clearBrandCache()
  {
    cachedBrandJson = null;
    setBrandSettings(Collections.<BrandSetting>emptyList());
  }

  private static void clearCaches() {
    CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
    MakeupItemTreeManager.INSTANCE.clear();
  }

  private static JSONObject getCachedBrandJson()
  {
    return cachedBrandJson;
  }

  /**
   * This replaces the list in place rather than swapping the reference, because brandSettings is a
   * final shared list.
   */
  private static void setBrandSettings(List<BrandSetting> paramList)
  {
    brandSettings.clear();
    brandSettings.addAll(paramList);
  }

  /**
   * This is a lazy load. The in-memory JSON is tried first and the persisted preference JSON
   * second. The stored JSON is parsed only while the list is empty, so a brand with no units is
   * parsed again on every call.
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
   * Never returns null. With nothing loaded it returns the BrandSetting.DEFAULT sentinel, and
   * isDefaultBrand tests for that sentinel by identity.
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
   * The returned future is always completed exactly once along each path: set to the original URL,
   * or failed when the upload info cannot be created, the result is null, or an error code comes
   * back.
   */
  public static ListenableFuture<Uri> uploadFile(final String localPath) {
    final SettableFuture future = SettableFuture.create();
    NetworkFile.UploadFileInfo file = NetworkFile.createUploadFile(localPath, new FileMetadata());
    if (file == null) {
      future.setException(new IllegalStateException("file is null"));
      return future;
    }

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

  public static u<Uri> uploadFileToUri(File file) {
    return new NetworkApi.UploadFileWithMetaTask(file)
        .execute()
        .e(fileInfo -> {
          return parseUri(fileInfo);
        });
  }

  private static Uri parseUri(UploadFileResponse fileInfo) throws Exception {
    return Uri.parse(fileInfo.getUrl());
  }

  /**
   * The destination is appended raw after "?url=", so a location that contains its own query or
   * fragment characters changes what URI.create parses. The future fails right away when the misc
   * configuration or its QR code base is missing.
   */
  public static ListenableFuture<Uri> fetchQrCodeUri(long consultationId, Uri location) {
    final SettableFuture qrCodeUriFuture = SettableFuture.create();
    if (NetworkManager.misc != null && NetworkManager.misc.qrCode != null) {
      String qrCodeUri = NetworkManager.misc.qrCode + "?url=" + location;
      YMKNetworkAPI.QrCodeRequest request = new YMKNetworkAPI.QrCodeRequest(consultationId, "photo_qrcode", URI.create(qrCodeUri));
      new FileDownloadTasks.ThumbnailDownloadTask(request)
          .fetch()
          .a((io.reactivex.b.f<File>) file -> {
            onQrCodeDownloaded(qrCodeUriFuture, file);
          }, (io.reactivex.b.f<Throwable>) throwable -> {
            onQrCodeDownloadFailed(qrCodeUriFuture, throwable);
          });
    } else {
      qrCodeUriFuture.setException(new IllegalStateException("misc or misc.qrCode is null"));
    }
    return qrCodeUriFuture;
  }

  private static void onQrCodeDownloaded(SettableFuture future, File file) throws Exception {
    Log.debug("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
    // The result is a local file path wrapped as a Uri, not a remote URL.
    future.set(Uri.parse(file.getPath()));
  }

  private static void onQrCodeDownloadFailed(SettableFuture future, Throwable throwable) throws Exception {
    Log.e("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", throwable);
    future.setException(throwable);
  }

  /**
   * Runs only while a session start time is recorded, so calling it with no session open does
   * nothing.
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
    return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled()) && (locationTipPending);
  }

  public static void checkLocationPermission(Activity paramActivity)
  {
    // If the permission checker does not pass, the pending tip flag is left set so it can be shown
    // on a later call.
    if (!PermissionChecker.of(paramActivity).pass())
      return;
    setLocationTipPending(false);
    if (!PermissionUtils.hasPermissions(paramActivity, Collections.singleton("android.permission.ACCESS_FINE_LOCATION")))
      new AlertDialog.AlertDialogBuilder(paramActivity).setDefaultStyle().setMessage(R.string.location_permission_fail).setPositiveButton(R.string.dialog_Ok, null).show();
  }

  public static void startAnalyticsTimer() {
    if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP)
      ConsultationModeUnit.ClflurryTimer.start();
  }

  public static void stopAnalyticsTimer() {
    if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP)
      ConsultationModeUnit.ClflurryTimer.stop();
  }

  public static void openBrandActionUrl(Activity activity) {
    // The method does nothing unless consultation mode is on and the permission check passes. With
    // no action URL configured, it goes to the home activity instead.
    if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled() && PermissionChecker.of(activity).pass()) {
      if (getBrandSetting().hasActionUrl()) {
        try {
          ActionUrlHelper.startActivityByActionUrl(getBrandSetting().getActionUrl(), activity, new Intent());
        } catch (Throwable throwable) {
          Log.debug("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
          ConsultationLogger.logDebugWithError("ConsultationModeUnit",
              "ActionUrlHelper.startActivityByActionUrl failed", throwable);
          ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
              (dialog, which) -> onDismissClicked(dialog, which));
        }
      } else {
        ActivityHelper.startHomeActivity((Context) activity);
      }
      return;
    }
  }

  private static void onDismissClicked(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  public static boolean openConsultationPage(Activity activity) {
    // Returns true whenever the page is allowed, even when the network is down and only a retry
    // dialog appears. Each press of retry calls this method again.
    if (PermissionChecker.of(activity).pass() && isConsultationPageEnabled()) {
      if (YMKNetworkAPI.isNetworkAvailable()) {
        openWebPage(activity,
            Uri.parse(getBrandSetting().getConsultationPageUrl()).buildUpon()
                .appendQueryParameter("umaId", UMAUniqueID.getId(AppContext.get()))
                .appendQueryParameter("isActive", Boolean.toString(isActive())).build().toString(), true);
        // The launcher closes only after the web page has been opened, so leaving it does not
        // leave the user on an empty screen.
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
    return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled()) && (WebPageDownloader.hasQrCodePage());
  }

  public static boolean isBrandPageEnabled()
  {
    return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled()) && (getBrandSetting().isBrandPageEnabled());
  }

  public static boolean canShowConsultation()
  {
    return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled()) && (getBrandSetting().isEnableStoreFilter()) && (!TextUtils.isEmpty(ConsultationConfig.getStoreId()));
  }

  public static boolean isSplashTimeReached()
  {
    // A splash time of zero or less counts as not set. Any positive time that is already in the
    // past counts as reached.
    return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSplashTime() > 0L) && (System.currentTimeMillis() > QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSplashTime());
  }

  public static boolean isPromoActive()
  {
    return (isSplashTimeReached()) || (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isPromoFlagSet());
  }

  public static String getStoredBrandId() {
    String str = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSelectedBrandId();
    // The default brand id is used when the selected id is empty.
    return !TextUtils.isEmpty(str) ? str : QuickLaunchPreferenceHelper.QuickLaunchDefaults.getDefaultBrandId();
  }

  public static void logDebug(String tag, String msg) {
    Log.debug(tag, msg);
    ConsultationLogger.logDebug(tag, msg);
    VideoConsultationUtility.log(tag, msg);
  }

  public static void logDebugWithError(String tag, String msg, Throwable throwable) {
    Log.debug(tag, msg, throwable);
    ConsultationLogger.logDebugWithError(tag, msg, throwable);
    VideoConsultationUtility.log(tag, msg + ":" + throwable);
  }

  public static void logError(String tag, String msg, Throwable throwable) {
    Log.e(tag, msg, throwable);
    ConsultationLogger.logErrorWithThrowable(tag, msg, throwable);
  }

  public static Collection<String> getLanguageCodes()
  {
    List<String> languages = getBrandSetting().getAllowLangs();
    Collection codilicionList = Lists.newArrayList();

    for (String lang : languages) {
      codilicionList.add(DeviceInfo.toLanguageCode(LocaleUtils.parseLocale(lang)));
    }
    // When the brand allows no languages, the result falls back to a single resolved display name,
    // so it is never empty.
    return CollectionUtils.isEmpty(codilicionList) ? Collections.singleton(DisplayNameResolver.resolveDisplayName()) : codilicionList;
  }

  public static String getColorSkuTitle(BeautyMode beautyMode, SkuController.ColorSku colorSku) {
    if (!colorSku.isNone()) {
      return ColorNameHelper.getColorInfo(beautyMode, colorSku.getGuid()).getName();
    }
    return "";
  }

  public static String getPatternName(SkuController.PatternData patternData)
  {
    Map<String, String> userHaid = getBrandSetting().hasAiRecommend();
    String content = "";
    // Returns an empty string, never null, when the map is empty or has no entry for the pattern
    // GUID.
    if (CollectionUtils.isEmpty(userHaid))
      return content;
    if (userHaid.containsKey(patternData.getGuid())) content = userHaid.get(patternData.getGuid());

    return content;
  }

  public static u<String> uploadForAi(String localPath)
  {
    File localFile = new File(localPath);
    // A missing file does not produce an error. It emits an empty string, so callers must check
    // for "" and not rely on error handling.
    if (!localFile.exists())
    {
      Log.debug("ConsultationModeUnit", "UploadForAI localPath file doesn't exist");
      return u.b("");
    }

    return new NetworkApi.UploadSingleFileTask(localFile)
      .execute()
      .e(UploadFileResponse::getUrl);
  }

  public static io.reactivex.a_2 refreshRemoteStatus()
  {
    String statusKey = getStatusKey();
    String statusToken = getStatusToken();
    // The status request is skipped, and the method completes at once, when the key or token is
    // empty or the network is down. ALWAYS_NETWORK skips the cache so the status is fetched fresh.
    if (!TextUtils.isEmpty(statusKey) && !TextUtils.isEmpty(statusToken) && YMKNetworkAPI.isNetworkAvailable()) {
      return new NetworkApi.StatusTask(statusKey, statusToken)
        .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).execute().e().f();
    }
    return io.reactivex.a_2.b();
  }

  private static final class ItemListHolder
  {
    private final int count;
    private final List<e_2> items;

    private ItemListHolder(int paramInt, List<e_2> paramList)
    {
      this.count = paramInt;
      this.items = ((List)Objects.requireNonNull(paramList));
    }
  }

  private static final class TimestampedKey
  {
    private final String key;
    private final long timestamp;

    private TimestampedKey(String paramString, long paramLong)
    {
      this.key = paramString;
      this.timestamp = paramLong;
    }
  }

  private static final class LookItem
  {
    private final String guid;
    private final String itemType;

    private LookItem(JSONObject paramJSONObject)
    {
      this.guid = paramJSONObject.optString("guid");
      this.itemType = paramJSONObject.optString("itemType");
    }

    private boolean isCollage()
    {
      return TextUtils.equals("Collages", this.itemType);
    }
  }

  public static class LookBannerInfo
  {
    private final String guid;
    private final String lookButtonType;
    private final String lookButtonLink;
    private final String promotionButtonThumbnail;
    private final String promotionButtonLink;

    LookBannerInfo(JSONObject paramJSONObject)
    {
      this.guid = paramJSONObject.optString("guid");
      this.lookButtonType = paramJSONObject.optString("lookButtonType");
      this.lookButtonLink = paramJSONObject.optString("lookButtonLink");
      this.promotionButtonThumbnail = paramJSONObject.optString("promotionButtonThumbnail");
      this.promotionButtonLink = paramJSONObject.optString("promotionButtonLink");
    }

    public String getGuid()
    {
      return this.guid;
    }

    public String getLookButtonType()
    {
      return this.lookButtonType;
    }

    public String getLookButtonLink()
    {
      return this.lookButtonLink;
    }

    public String getPromotionButtonThumbnail()
    {
      return this.promotionButtonThumbnail;
    }

    public String getPromotionButtonLink()
    {
      return this.promotionButtonLink;
    }
  }

  /**
   * SessionStart's start time doubles as the "session open" flag, where 0 means closed. start
   * sends only when the session is closed and stop sends only when it is open, so repeated calls
   * send no duplicate events.
   */
  public static final class ClflurryTimer
  {
    public static void start()
    {
      if (SessionStart.getStartTime() == 0L) {
        SessionStart.setStartTime(System.currentTimeMillis());
        // The nanoTime value goes into the end-time slot. The stop method clears both values
        // together.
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
   * A single instance per process. Its timeout is read from the brand setting once, when the
   * instance is built, so later changes to the brand setting do not affect it.
   */
  public static class NoFaceIdleHelper
  {
    private final Runnable timeoutTask;
    private final int timeoutSeconds;
    private boolean running;

    private NoFaceIdleHelper()
    {
      this.timeoutSeconds = ConsultationModeUnit.getBrandSetting().getToleranceTime();
      this.timeoutTask = new Runnable() {
        public void run() {
          ConsultationModeUnit.NoFaceIdleHelper.this.onTimeout();
        }
      };
    }

    private void onTimeout() {
      ConsultationModeUnit.ClflurryTimer.stop();
      this.running = false;
    }

    public static NoFaceIdleHelper getInstance() {
      return ConsultationModeUnit.NoFaceIdleHelper.SingletonHolder.instance;
    }

    public boolean isRunning()
    {
      return this.running;
    }

    public boolean canStart()
    {
      // A tolerance of 0 turns off idle tracking entirely.
      return (this.timeoutSeconds != 0) && (!isRunning());
    }

    public void start() {
      new ToastUtils.ToastBuilder().setText("NoFaceIdleHelper.start()").applyDefaults().build().show();
      // Calling stop first removes any pending timeout, so a restart never leaves two callbacks
      // queued. For example, a tolerance of 30 posts the timeout 30000 ms later.
      stop();
      this.running = true;
      Globals.postDelayed(this.timeoutTask, TimeUnit.SECONDS.toMillis(this.timeoutSeconds));
    }

    public void stop() {
      // running is not synchronized, so these calls are expected to run on the same thread as the
      // posted callback.
      this.running = false;
      Globals.removeCallbacks(this.timeoutTask);
    }

    private static final class SingletonHolder {
      private static final ConsultationModeUnit.NoFaceIdleHelper instance = new ConsultationModeUnit.NoFaceIdleHelper();
    }
  }

  public static final class BrandConfig
  {
    private final boolean activate;
    private final boolean forceUpdate;
    private final boolean testServer;
    private final boolean skipLaunch;

    private BrandConfig(BrandConfig.Builder paramBrandConfig) {
      this.activate = paramBrandConfig.activate; this.forceUpdate = paramBrandConfig.forceUpdate;
      this.testServer = paramBrandConfig.testServer; this.skipLaunch = paramBrandConfig.skipLaunch;
    }

    private boolean isActivate() {
      return this.activate;
    }

    private boolean isForceUpdate() {
      return this.forceUpdate;
    }

    private Server getServer() {
      // The testServer flag chooses between the test bed and production.
      return this.testServer ? Server.TEST_BED : Server.PRODUCTION;
    }

    private boolean isSkipLaunch() {
      return this.skipLaunch;
    }

    /**
     * All flags default to false when they are not set.
     */
    public static final class Builder {
      private boolean activate;
      private boolean forceUpdate;
      private boolean testServer;
      private boolean skipLaunch;

      public BrandConfig.Builder setActivate(boolean paramBoolean) {
        this.activate = paramBoolean;
        return this;
      }

      public BrandConfig.Builder setForceUpdate(boolean paramBoolean) {
        this.forceUpdate = paramBoolean;
        return this;
      }

      public BrandConfig.Builder setTestServer(boolean paramBoolean) {
        this.testServer = paramBoolean;
        return this;
      }

      public BrandConfig.Builder setSkipLaunch(boolean paramBoolean) {
        this.skipLaunch = paramBoolean;
        return this;
      }

      public ConsultationModeUnit.BrandConfig build() {
        return new ConsultationModeUnit.BrandConfig(this);
      }
    }
  }
}

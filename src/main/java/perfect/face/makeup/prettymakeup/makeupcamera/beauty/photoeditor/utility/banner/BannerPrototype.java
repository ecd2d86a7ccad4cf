/*
 * Base for banner sources that keep downloaded banner images on disk for each ad unit type.
 * Construction clears old banner images, and the whole banner folder after a locale change, on a
 * background task, then asks for a fresh download when one is due; the completion reaches whatever
 * listener is set at that moment through downloadNotifier. Subclasses supply the cached response
 * through getBannerResponse, and getBanners reads the first bundle's banners from it. buildBanner
 * turns one banner into a BannerInfo that points at its banner_16to9 image file, which
 * BannerInfo.getDrawable decodes at half resolution.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StreamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;

public abstract class BannerPrototype {
    /**
     * Can be replaced by setListener at any time; it is read only when downloadNotifier fires.
     */
    private OnBannerDownloadListener listener;
    private final BannerUtils.BannerAdUnitType adUnitType;
    private final String bannerDirectory;
    private final boolean localeChanged;
    /**
     * Fixed callback handed to the download request that the constructor starts, before any caller
     * can call setListener; it reads listener only when it fires, so a listener set after
     * construction still gets the notice.
     */
    private final OnBannerDownloadListener downloadNotifier = () -> notifyBannerDownload();
    BannerPrototype(BannerUtils.BannerAdUnitType adUnitType) {
        this.adUnitType = adUnitType;
        // The shared enabled flag is consumed by the first instance built while it is set: the
        // flag is cleared and the filtered history for this ad unit type is saved once.
        if(BannerUtils.enabled) {
            BannerUtils.enabled = false;
            BannerUtils.saveFilteredHistory(adUnitType.getType());
        }
        this.bannerDirectory = BannerUtils.getBannerDirectory();
        // The locale check and update run on the calling thread, so an instance built after this
        // one sees no change, while this instance keeps localeChanged true for its own background
        // cleanup and request.
        localeChanged = BannerUtils.isLocaleChanged();
        if(localeChanged) {
            BannerUtils.updateLocaleState();
        }
        Log.debug("BannerPrototype", "Default banner save folder : " + ((bannerDirectory == null) ? "Unknown" : bannerDirectory));
        // Off the calling thread and in this order: delete old banner images, remove the whole
        // folder after a locale change when its path is known, then decide whether to request
        // banners.
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void v) {
                BannerUtils.deleteBannerImages();
                if(localeChanged && !TextUtils.isEmpty(bannerDirectory)) {
                    StreamUtils.delete(new File(bannerDirectory));
                }
                requestBanner(downloadNotifier);
                return null;
            }
        }.execute(null);
    }

    private void notifyBannerDownload() {
        if(listener != null) {
            listener.onBannerDownload();
        }
    }
    /**
     * Returns null rather than an empty list, so callers need only a null check, and a non-null
     * result holds at least one banner.
     */
    List<AdUnitBundle.Banner> getBanners() {
        List<AdUnitBundle.Banner> banners = loadBanners();
        if(CollectionUtils.isEmpty(banners)) {
            return null;
        }
        return banners;
    }

    /**
     * Only the first bundle's banners are copied into a new list, so callers can change the result
     * without touching the response; any later bundles are ignored.
     */
    private List<AdUnitBundle.Banner> loadBanners() {
        ItemListResponse2 response = getBannerResponse();

        if(!isValidResponse(response)) {
            return null;
        }
        List<AdUnitBundle.Banner> banners = new ArrayList<>();
        AdUnitBundle adUnitBundle = response.getBundles().get(0);
        banners.addAll(adUnitBundle.getBanners());
        return banners;
    }

    /**
     * A response counts only when the banner folder is known, it has at least one bundle, and that
     * first bundle is non-null with a non-null ad unit; any failing check gives false.
     */
    private boolean isValidResponse(ItemListResponse2 response) {
        if(TextUtils.isEmpty(bannerDirectory) ||
                response == null ||
                CollectionUtils.isEmpty(response.getBundles())) {
            return false;
        }

        AdUnitBundle adUnitBundle = response.getBundles().get(0);
        if(adUnitBundle == null || adUnitBundle.getAdUnit() == null) {
            return false;
        }
        return true;
    }

    public abstract ItemListResponse2 getBannerResponse();

    private void requestBanner(OnBannerDownloadListener downloadListener) {
        List<AdUnitBundle.Banner> banners = getBanners();
        // A download is due when the prefs say so or fewer than two banners are cached, so null,
        // empty and one-banner lists all trigger it. For example, one cached banner leads to a
        // request even when the prefs say none is due.
        boolean shouldRequestBanner = BannerPrefs.isRequestDue(adUnitType.getType()) || CollectionUtils.isEmpty(banners) || banners.size() <= 1;
        if(!shouldRequestBanner) {
            return;
        }

        final String deviceId = Value.getPhoneId();
        // Allows one download per ad unit type at a time: an entry in pendingDownloads blocks a
        // new request, except after a locale change, which always requests again.
        if(!localeChanged && BannerUtils.pendingDownloads.containsKey(adUnitType.getType())) {
            return;
        }
        // The type is marked pending with this device id before the fetch starts, so another
        // instance that checks in the meantime skips its own request.
        BannerUtils.pendingDownloads.put(adUnitType.getType(), deviceId);
        BannerUtils.fetchBanner(adUnitType, deviceId, downloadListener);
    }
    /**
     * The image folder is the banner folder path followed directly by the banner name. A missing
     * folder, or one without a banner_16to9 file, gives null. With several matches the first entry
     * from File.list is used, and File.list gives no fixed order.
     */
    BannerInfo buildBanner(AdUnitBundle.Banner banner, int position, int total) {
        String bannerImageDir = bannerDirectory + banner.getName();
        String[] bannerImageArray = new File(bannerImageDir).list((dir, filename) -> isBannerFile(dir, filename));
        if(CollectionUtils.isEmpty(bannerImageArray)) {
            return null;
        }
        String bannerImagePath = bannerImageDir + File.separator + bannerImageArray[0];
        return new BannerInfo(bannerImagePath, Uri.parse(banner.getLink()),
                banner.getName(), banner.getLastModified(), position, total, banner.getKey());
    }

    /**
     * Compares the name without its extension, so banner_16to9.jpg and banner_16to9 match but
     * banner_16to9_old.jpg does not.
     */
    private static boolean isBannerFile(File dir, String filename) {
        if ("banner_16to9".equals(FilenameUtils.removeExtension(filename))) {
            return true;
        }
        return false;
    }

    public void setListener(OnBannerDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * inSampleSize shrinks each side by that factor, so 2 turns a 1920x1080 file into a 960x540
     * bitmap. A null path, or a file BitmapFactory cannot decode, gives null.
     */
    static Drawable decodeDrawable(String imgFilePath, int sampleSize) {
        if (imgFilePath == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath, options);
        if(null == bitmap) {
            return null;
        }
        return new BitmapDrawable(null, bitmap);
    }

    /**
     * Plain data for one banner that is ready to show: image file path, parsed link, name,
     * last-modified time, the position and total exactly as passed to buildBanner, and key.
     */
    public static class BannerInfo {
        public String path;
        public Uri uri;
        public String name;
        public long lastModified;
        public int position;
        public int total;
        public String key;
        BannerInfo(String path, Uri uri, String pName, long last, int pos, int total, String pName2) {
            this.path = path;
            this.uri = uri;
            this.name = pName;
            this.lastModified = last;
            this.position = pos;
            this.total = total;
            this.key = pName2;
        }

        /**
         * Decodes at half size on every call, with nothing cached. Any Exception is logged and
         * gives null, so callers treat null as no image.
         */
        public Drawable getDrawable() {
            Drawable result = null;
            try {
                result = decodeDrawable(this.path, 2);
            } catch (Exception e) {
                Log.debug("BannerPrototype", "Catch a exception when call get Drawable", e);
            }
            return result;
        }
    }

    @FunctionalInterface
    public interface OnBannerDownloadListener {

        void onBannerDownload();
    }
}

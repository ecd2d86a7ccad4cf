/*
 * Banner source that steps through the cached banners of one ad unit, returning one per call to
 * loadBanners and skipping banners whose image file is not on disk. currentIndex is the shared
 * cursor: loadBanners reads it and moves it forward, setCurrentIndex and advanceIndex reposition
 * it, and bannerCount from the last load bounds advanceIndex.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner;

import com.pf.common.utility.CollectionUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;

public class RotatingBanner extends BannerPrototype {
    public final String adUnitId;
    /**
     * Same directory lookup that the base class uses for its banner folder, resolved again for
     * this class's own file checks.
     */
    private final String folder = BannerUtils.getBannerDirectory();
    private int currentIndex;
    private int bannerCount;

    public RotatingBanner(BannerUtils.BannerAdUnitType adUnitType, int index) {
        super(adUnitType);
        this.adUnitId = adUnitType.getType();
        this.currentIndex = index;
    }

    /**
     * Reads the response cached in BannerPrefs under this ad unit's type id.
     */
    @Override
    public ItemListResponse2 getBannerResponse() {
        return BannerPrefs.loadResult(adUnitId);
    }

    /**
     * Tries at most bannerCount banners, starting at currentIndex mod bannerCount, and moves
     * currentIndex past each one it tries. With 3 banners and currentIndex 4, index 1 is tried
     * first; if its folder has the image, currentIndex becomes 5 and the position is 2. A null
     * list, zero banners, no image in any folder, or any exception gives null.
     */
    public BannerInfo loadBanners() {
        try {
            List<AdUnitBundle.Banner> bannerList = getBanners();
            bannerCount = bannerList.size();
            AdUnitBundle.Banner banner = null;
            int i;
            for (i = 0; i < bannerCount; i++) {
                banner = bannerList.get(currentIndex % bannerCount);
                String bannerImageDir = folder + banner.getName();
                String[] bannerImageArray = new File(bannerImageDir).list((
                        dir, filename) -> isBannerFile(dir, filename));
                currentIndex++;
                if (!CollectionUtils.isEmpty(bannerImageArray)) {
                    break;
                }
            }
            // The loop ran to the end without a break, so no banner had an image file.
            if (i == bannerCount) {
                return null;
            }
            // 1-based position of the chosen banner within the list
            return buildBanner(banner, currentIndex % bannerCount == 0 ? bannerCount : currentIndex %
                    bannerCount, bannerCount);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBannerFile(File dir, String filename) {
        if ("banner_16to9".equals(FilenameUtils.removeExtension(filename))) {
            return true;
        }
        return false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Does nothing until a load has set bannerCount. Otherwise it jumps to an index taken from the
     * clock, so 1000 ms with 3 banners gives 1000 % 3 = 1.
     */
    public void advanceIndex() {
        if (bannerCount == 0) {
            return;
        }
        currentIndex = (int) (System.currentTimeMillis() % bannerCount);
    }
}

/*
 * Holds one ad unit and its banners in final fields with getters only, and the constructors fill
 * every field with an empty string, zero, false, an empty list or an empty nested object, so a
 * freshly constructed instance never hands out null. The bundle exposes the unit's settings and
 * its banner list; each banner carries display, timing and targeting data plus a week start page
 * holding look ids and a button label. The name, link and key accessors return the same fields as
 * the plainer getters, giving callers one shared naming.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public final class AdUnitBundle {
    public AdUnitBundle() {
        adUnit = new AdUnit();
        // Collections.emptyList() returns an immutable shared list, so a caller of getBanners
        // cannot add to this default.
        banners = Collections.emptyList();
    }

    public AdUnit getAdUnit() {
        return adUnit;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Banner> getBanners() {
        return banners;
    }

    private final AdUnit adUnit;
    private final List<Banner> banners;

    @JsonKeep
    public static class AdUnit {
        public AdUnit() {
            adUnitID = "";
            rotationPeriod = 0;
            adUnitVersion = "";
            maxDisplayCount = 0;
        }

        public String getAdUnitID() {
            return adUnitID;
        }

        /** The ad unit's name, which is its id. */
        public String getName() {
            return adUnitID;
        }

        public int getRotationPeriod() {
            return rotationPeriod;
        }

        public String getAdUnitVersion() {
            return adUnitVersion;
        }

        public int getMaxDisplayCount() {
            return maxDisplayCount;
        }

        private final String adUnitID;
        private final int rotationPeriod;
        private final String adUnitVersion;
        private final int maxDisplayCount;
    }

    @JsonKeep
    public static final class Banner {
        public Banner() {
            adUnitItemID = "";
            rotationMS = 0;
            endDate = 0;
            type = "";
            adImageURL = "";
            lastModified = 0;
            actionURL = "";
            queen = false;
            displayLimitation = 0;
            tag = "";
            minAppVersion = "";
            maxAppVersion = "";
            // A new banner starts with an empty week start page object rather than null, so calls
            // can be chained on getWeekStartPage.
            weekStartPage = new BannerWeekStartPage();
            SKUGUID = "";
            bannerTitle = "";
        }

        public String getAdUnitItemID() {
            return adUnitItemID;
        }

        public long getEndDate() {
            return endDate;
        }

        public long getRotationMS() {
            return rotationMS;
        }

        public String getAdImageURL() {
            return adImageURL;
        }

        public long getLastModified() {
            return lastModified;
        }

        public String getType() {
            return type;
        }

        public String getActionURL() {
            return actionURL;
        }

        public String getMaxAppVersion() {
            return maxAppVersion;
        }

        public String getMinAppVersion() {
            return minAppVersion;
        }

        public String getTag() {
            return tag;
        }

        public BannerWeekStartPage getWeekStartPage() {
            return weekStartPage;
        }

        public String getSKUGUID() {
            return SKUGUID;
        }

        public String getBannerTitle() {
            return bannerTitle;
        }

        /** The banner's name: its ad unit item id, which also names its image folder. */
        public String getName() {
            return adUnitItemID;
        }

        /** Where a tap on the banner leads: its action url. */
        public String getLink() {
            return actionURL;
        }

        /** The banner's kind (its type), as reported for the tile. */
        public String getKey() {
            return type;
        }


        private final String adUnitItemID; // adUnit item id
        private final long rotationMS; // rotation
        private final long endDate; // expired time
        private final String adImageURL;
        private final String type;
        private final long lastModified;
        private final String actionURL;
        private final boolean queen;
        private final int displayLimitation;
        private final String tag;
        private final String minAppVersion;
        private final String maxAppVersion;
        private final BannerWeekStartPage weekStartPage;
        private final String SKUGUID;
        private final String bannerTitle;

        @JsonKeep
        public static class BannerWeekStartPage {
            public BannerWeekStartPage() {
                // Starts as the immutable empty list; getLookGUID copies it before handing it out.
                lookGUID = Collections.emptyList();
                buttonText = "";
            }

            public ArrayList<String> getLookGUID() {
                // Copying into a new ArrayList gives the caller a mutable list even when the
                // stored one is the immutable empty default, and changes to the copy never reach
                // this page.
                ArrayList<String> lookGUIDCopy = new ArrayList<String>(lookGUID.size());
                lookGUIDCopy.addAll(lookGUID);
                return lookGUIDCopy;
            }

            public String getButtonText() {
                return buttonText;
            }

            private final List<String> lookGUID;
            private final String buttonText;
        }
    }
}

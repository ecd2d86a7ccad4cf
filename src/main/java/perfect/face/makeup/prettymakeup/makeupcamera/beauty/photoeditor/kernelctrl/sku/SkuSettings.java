package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao.SkuCacheDao;

/**
 * Settings of the stored SKU data.
 */
public final class SkuSettings {
    private SkuSettings() {
    }

    /** Whether the stored SKU data can be used as it is. */
    public static final class Status {
        private Status() {
        }

        /**
         * Ready when the saved SKU status has not expired, the SKU data was written for the current
         * template version, and the database holds SKUs.
         */
        public static boolean isReady(SQLiteDatabase db) {
            // The table must also hold at least one row; the guid check covers every language and
            // counts deleted rows too.
            return !SkuCache.needsSkuRefresh() && !SkuCacheDao.getAllSkuIds(db).isEmpty();
        }
    }
}

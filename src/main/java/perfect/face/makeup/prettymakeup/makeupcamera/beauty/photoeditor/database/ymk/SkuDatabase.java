package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk;

import android.database.sqlite.SQLiteDatabase;

/**
 * The SKU records kept in the database.
 */
public final class SkuDatabase {

    private SkuDatabase() {
    }

    public static final class SkuRecords {

        private SkuRecords() {
        }

        /**
         * Removes what is recorded for the SKU (or SKU package) of the GUID: the rows of its items.
         */
        public static void deleteByGuid(SQLiteDatabase db, String guid) {
            // Only SkuItem rows are removed, matched on the SKU column, so a package's GUID clears
            // the items recorded under it and nothing else.
            SkuItemDao.Queries.deleteBySkuGuid(db, guid);
        }
    }
}

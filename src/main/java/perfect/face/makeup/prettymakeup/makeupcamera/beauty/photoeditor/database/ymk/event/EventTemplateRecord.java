package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.event;

import android.content.ContentValues;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.unzipped.UnzippedFolder;

/**
 * One downloaded template, written as one row of table 'DownloadedTemplate': the makeup item it
 * came with, when and where it was unzipped, its store category, label and detail, whether it was
 * seen, the SKU order it was downloaded under and its extra text.
 */
public final class EventTemplateRecord {

    private final long itemId;
    private final String guid;
    private final long downloadTime;
    private final UnzippedFolder folder;
    private final CategoryType categoryType;
    private final String label;
    private final String detail;
    private final boolean read;
    private final long order;
    private final String extra;

    /**
     * All values are kept as given. Only folder and categoryType may be null; toContentValues
     * checks those two and nothing else.
     */
    public EventTemplateRecord(long itemId, String guid, long downloadTime, UnzippedFolder folder, CategoryType categoryType,
                               String label, String detail, boolean read, long order, String extra) {
        this.itemId = itemId;
        this.guid = guid;
        this.downloadTime = downloadTime;
        this.folder = folder;
        this.categoryType = categoryType;
        this.label = label;
        this.detail = detail;
        this.read = read;
        this.order = order;
        this.extra = extra;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Keys must match the column names of EventTemplateDao.
     */
    ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(EventTemplateDao.COLUMN_ITEM_ID, itemId);
        cv.put(EventTemplateDao.COLUMN_GUID, guid);
        cv.put(EventTemplateDao.COLUMN_DOWNLOAD_TIME, downloadTime);
        // A null folder stores a null path and version 0, so the row still inserts with both
        // columns set.
        cv.put(EventTemplateDao.COLUMN_FOLDER, folder != null ? folder.getFolder().getAbsolutePath() : null);
        cv.put(EventTemplateDao.COLUMN_FOLDER_VERSION, folder != null ? folder.getVersion() : 0);
        // The category is stored by its enum constant name, so renaming a constant changes what
        // new rows hold.
        cv.put(EventTemplateDao.COLUMN_CATEGORY_TYPE, categoryType != null ? categoryType.name() : null);
        cv.put(EventTemplateDao.COLUMN_LABEL, label);
        cv.put(EventTemplateDao.COLUMN_DETAIL, detail);
        // SQLite has no boolean type, so the read flag is stored as 1 or 0.
        cv.put(EventTemplateDao.COLUMN_IS_READ, read ? 1 : 0);
        cv.put(EventTemplateDao.COLUMN_SKU_ORDER, order);
        cv.put(EventTemplateDao.COLUMN_EXTRA, extra);
        return cv;
    }
}

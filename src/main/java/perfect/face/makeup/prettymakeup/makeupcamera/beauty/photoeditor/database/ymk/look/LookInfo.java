package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look;

/**
 * A look of a downloaded template: its GUID, the path of its thumbnail and the GUID of the filter
 * it is shown with (empty when none).
 */
public final class LookInfo {

    private final String guid;
    private final String thumbnailPath;
    private final String filterGuid;

    /**
     * Values are kept as given. LookInfoDao.query fills them from the row's columns, so a NULL
     * column comes back as null.
     */
    public LookInfo(String guid, String thumbnailPath, String filterGuid) {
        this.guid = guid;
        this.thumbnailPath = thumbnailPath;
        this.filterGuid = filterGuid;
    }

    public String getGuid() {
        return guid;
    }

    /** The look's name in its template, which is its GUID. */
    public String getName() {
        return guid;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getFilterGuid() {
        return filterGuid;
    }
}

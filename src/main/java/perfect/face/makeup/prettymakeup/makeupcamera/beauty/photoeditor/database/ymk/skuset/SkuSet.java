/*
 * Holds the stored fields of one SKU set as values that never change after construction. getInfo
 * gathers the name, thumbnail and shopping URL into a SkuSetInfo for display, and EMPTY marks the
 * absence of a set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset;

/**
 * One SKU set (a group of SKU items offered together, such as a hair color set) as it is stored
 * locally.
 */
public final class SkuSet {

    /**
     * Stands for "no set"; compared by identity.
     */
    public static final SkuSet EMPTY = new SkuSet("", "", "", "", "", "", "", "", 0, 0L);

    /**
     * The texts shown for the set.
     */
    public static final class SkuSetInfo {
        /**
         * These fields are public and final, and are read directly instead of through getters.
         */
        public final String NAME;
        public final String THUMBNAIL;
        public final String SHOPPING_URL;

        SkuSetInfo(String name, String thumbnail, String shoppingUrl) {
            NAME = name;
            THUMBNAIL = thumbnail;
            SHOPPING_URL = shoppingUrl;
        }
    }

    private final String guid;
    private final String type;
    private final String category;
    private final String name;
    private final String thumbnail;
    private final String shoppingUrl;
    private final String vendor;
    private final String customerId;
    /**
     * It is stored and returned as given, with no range check.
     */
    private final int makeupVersion;
    private final long lastModified;

    public SkuSet(String guid, String type, String category, String name, String thumbnail, String shoppingUrl,
                  String vendor, String customerId, int makeupVersion, long lastModified) {
        this.guid = guid;
        this.type = type;
        this.category = category;
        this.name = name;
        this.thumbnail = thumbnail;
        this.shoppingUrl = shoppingUrl;
        this.vendor = vendor;
        this.customerId = customerId;
        this.makeupVersion = makeupVersion;
        this.lastModified = lastModified;
    }

    public String getGuid() {
        return guid;
    }

    /** The set's id: its guid. */
    public String getSetId() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    /**
     * Each call builds a new SkuSetInfo, so two results are never the same object even for the
     * same set; compare the fields instead.
     */
    public SkuSetInfo getInfo() {
        return new SkuSetInfo(name, thumbnail, shoppingUrl);
    }

    public String getVendor() {
        return vendor;
    }

    public String getCustomerId() {
        return customerId;
    }

    public int getMakeupVersion() {
        return makeupVersion;
    }

    public long getLastModified() {
        return lastModified;
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku;

/**
 * The SKU list version of one brand, as the category status gives it; read with Gson.
 */
public final class SkuStatus {

    /**
     * The brand the version belongs to.
     */
    private final String key;
    private final long version;

    /** Used by Gson. */
    SkuStatus() {
        this.key = "";
        this.version = 0L;
    }

    public String getKey() {
        return key;
    }

    public long getVersion() {
        return version;
    }
}

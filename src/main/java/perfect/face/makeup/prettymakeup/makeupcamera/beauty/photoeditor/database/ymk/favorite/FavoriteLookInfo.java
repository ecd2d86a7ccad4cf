package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.favorite;

/**
 * A look added to the favorites: the id of its favorite row and the look's GUID.
 */
public final class FavoriteLookInfo {

    private final long id;
    private final String lookGuid;

    /**
     * Neither value is checked; a null GUID is kept as given.
     */
    public FavoriteLookInfo(long id, String lookGuid) {
        this.id = id;
        this.lookGuid = lookGuid;
    }

    public long getId() {
        return id;
    }

    public String getLookGuid() {
        return lookGuid;
    }
}

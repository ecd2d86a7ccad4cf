package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate;

/**
 * A downloaded template as the downloaded-template table holds it: the id and GUID of the makeup
 * item it came with.
 */
public final class EventTemplate {

    private final long id;
    private final String makeupGuid;

    /**
     * Neither value is checked, so a null or empty GUID is kept as given.
     */
    public EventTemplate(long id, String makeupGuid) {
        this.id = id;
        this.makeupGuid = makeupGuid;
    }

    /**
     * The id of the makeup item, as MakeupItemDao.findById takes it.
     */
    public long getId() {
        return id;
    }

    public String getMakeupGuid() {
        return makeupGuid;
    }
}

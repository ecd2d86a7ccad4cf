package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

/**
 * An album of the phone's photo library: a media-store bucket, with its newest photo as cover.
 */
public class AlbumRecord {
    /**
     * The media store's bucket id, shared by all photos of one folder; getAlbum and getMediaIds
     * look albums up by it.
     */
    private final long id;
    private final String name;
    /**
     * getAlbums only builds albums that hold a photo, so this is at least 1 there.
     */
    private final int photoCount;
    /**
     * The media store's _ID of the cover, the album's newest photo.
     */
    private final long coverMediaId;
    private final long dateModified;
    private final String coverPath;
    private final long dateTaken;
    private final boolean sample;

    /**
     * @param dateModified the cover's modification time in seconds, as the media store gives it
     * @param dateTaken    the cover's capture time in milliseconds
     * @param sample       whether this is the bundled sample album
     */
    public AlbumRecord(long id, String name, int photoCount, long coverMediaId, long dateModified,
                       String coverPath, long dateTaken, boolean sample) {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.coverMediaId = coverMediaId;
        this.dateModified = dateModified;
        this.coverPath = coverPath;
        this.dateTaken = dateTaken;
        this.sample = sample;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getCoverMediaId() {
        return coverMediaId;
    }

    public long getDateModified() {
        return dateModified;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public boolean isSample() {
        return sample;
    }
}

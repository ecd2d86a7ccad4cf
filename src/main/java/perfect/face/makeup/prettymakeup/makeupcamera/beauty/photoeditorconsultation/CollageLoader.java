package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import io.reactivex.Single;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

/**
 * Loads the collage templates of the consultation brand: they are downloaded when missing, then
 * the brand's primary collages are read.
 */
public final class CollageLoader {

    private CollageLoader() {
    }

    public static final class Request {
        public Single<List<CollageTemplateSource.CollageTemplate>> load() {
            // The query only runs after the download completes, and a failed download skips it.
            return CollageDownloader.ensureCollagesDownloaded()
                    .andThen(new CollageDownloader.CollageQueryBuilder().filterByPrimaryIds().build());
        }
    }
}

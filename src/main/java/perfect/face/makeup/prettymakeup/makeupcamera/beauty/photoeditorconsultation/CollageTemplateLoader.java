package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import io.reactivex.Single;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

/**
 * Loads the collage templates with the given ids (as the collage setting lists them): the server
 * is asked for them, they are kept in {@link CollageTemplateSource}, and the known ones are
 * returned in the order of the ids. No id, or no template known, fails.
 */
public final class CollageTemplateLoader {

    /** The key the templates are kept under in {@link CollageTemplateSource}. */
    private static final String KEY = "collage_setting";

    private CollageTemplateLoader() {
    }

    public static Single<List<CollageTemplateSource.CollageTemplate>> load(final List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            // An empty or null id list fails before any request is made.
            return Single.error(new IllegalArgumentException("no collage is set"));
        }
        // The fetched list only fills the source. The result is read back by id, so it follows the
        // order of ids.
        return new CollageTemplateRequest.GuidsRequest(ids, "").fetch()
                .doOnSuccess(templates -> CollageTemplateSource.getInstance().addTemplates(SkuInfo3.DEFAULT.getOrder(), KEY, templates))
                .flatMap(templates -> CollageDownloader.getCollages(ids));
    }
}

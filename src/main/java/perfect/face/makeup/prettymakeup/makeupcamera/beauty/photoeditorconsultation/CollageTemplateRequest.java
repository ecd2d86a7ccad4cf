package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template.TemplateMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

/**
 * The collage templates of the consultation's share page: those of the consultation brand that fit
 * the photo, asked for by the photo's aspect ratios.
 */
public final class CollageTemplateRequest {

    private CollageTemplateRequest() {
    }

    /** Collects the aspect ratios the photo matches; with none added any template fits. */
    public static final class Builder {
        /**
         * Duplicates are skipped, so each ratio is asked for once, in the order it was added.
         */
        private final List<String> ratios = new ArrayList<>();

        public Builder addRatio4To3() {
            return addRatio("4:3");
        }

        public Builder addRatio16To9() {
            return addRatio("16:9");
        }

        private Builder addRatio(String ratio) {
            if (!ratios.contains(ratio)) {
                ratios.add(ratio);
            }
            return this;
        }

        /** The templates the server lists for the consultation brand and the ratios. */
        public Single<List<CollageTemplateSource.Template>> build() {
            // The full name is needed because this class shares the simple name of the network
            // request class. The brand id is read when build() is called.
            return new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest
                    .RatioRequest(ratios, ConsultationModeUnit.getSetting().getBrandId())
                    .fetch()
                    .map(metadata -> {
                        // One Template is made per metadata entry, in the order the server gave.
                        final List<CollageTemplateSource.Template> templates = new ArrayList<>();
                        for (TemplateMetadata m : metadata) {
                            templates.add(CollageTemplateSource.Template.of(m));
                        }
                        return templates;
                    });
        }
    }
}

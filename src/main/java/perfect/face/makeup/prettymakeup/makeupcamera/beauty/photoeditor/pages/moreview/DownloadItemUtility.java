package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;

/** Helpers for downloading makeup items of the more-makeup pages. */
public final class DownloadItemUtility {
    private DownloadItemUtility() {
    }

    /** Hears how the download of each makeup item goes (on the main thread). */
    public interface DownloadCallback {
        /** Progress of the item, from 0 to 1. */
        void onProgress(MakeupItemMetadata metadata, double progress);

        /**
         * Each item gets either this or onError, never both.
         */
        void onComplete(MakeupItemMetadata metadata);

        void onError(MakeupItemMetadata metadata, Throwable throwable);
    }
}

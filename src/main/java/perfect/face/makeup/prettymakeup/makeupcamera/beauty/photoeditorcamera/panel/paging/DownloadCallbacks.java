package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;

/**
 * The ends of a look download that a look item reports back to its adapter.
 */
final class DownloadCallbacks {
    private DownloadCallbacks() {
    }

    /**
     * Holds the adapter weakly (see {@link LookDownloadHelper.WeakDownloadCallback}): a finished
     * download refreshes the look's row, a failed one only takes it off the pending looks.
     */
    static final class WeakDownloadCallback extends LookDownloadHelper.WeakDownloadCallback {
        /**
         * A second weak hold on the adapter, used only on failure; it never keeps the adapter
         * alive.
         */
        private final java.lang.ref.Reference<LookEffectAdapter> adapterRef;

        WeakDownloadCallback(LookEffectAdapter adapter) {
            super(adapter);
            adapterRef = new java.lang.ref.WeakReference<>(adapter);
        }

        /**
         * Null metadata is ignored; otherwise completion goes to the parent's onDownloaded.
         */
        void onDownloadCompleted(MakeupItemMetadata metadata) {
            if (metadata != null) {
                onDownloaded(metadata);
            }
        }

        void onDownloadFailed(MakeupItemMetadata metadata) {
            // The adapter may be collected once its panel is gone; a failure is then dropped.
            final LookEffectAdapter adapter = adapterRef.get();
            if (adapter != null && metadata != null) {
                adapter.unmarkPending(metadata.getGuid());
                // Redraws the row so it stops showing download progress.
                adapter.notifyItemChanged(adapter.findPosition(metadata.getGuid()));
            }
        }
    }
}

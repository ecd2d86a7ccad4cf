/*
 * Wraps a cancellable runnable together with the SKU metadata it downloads and a priority, so a
 * queue can order tasks by priority while treating two tasks for the same GUID as equal. Running
 * or cancelling goes to the wrapped task, and withPriority rebuilds a task around the same
 * delegate and metadata when only its priority must change.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.strings.StringNormalizer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

final class SkuDownloadTask extends PrioritizedTask implements Runnable {
    private final CancellableTask delegate;
    private final SkuMetadata metadata;

    SkuDownloadTask(CancellableTask delegate, SkuMetadata metadata, NetworkTaskManager.TaskPriority priority) {
        super(priority);
        this.delegate = delegate;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        delegate.run();
    }

    SkuMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SkuDownloadTask)) {
            return false;
        }
        SkuDownloadTask target = (SkuDownloadTask) obj;
        // Equality and hashCode both use only the GUID, so a reprioritized copy equals its source
        // and hash-based lookups find either one.
        return TextUtils.equals(metadata.getGuid(), target.metadata.getGuid());
    }

    @Override
    public int hashCode() {
        return StringNormalizer.hash(metadata.getGuid());
    }

    void cancel() {
        // Any exception thrown while cancelling the delegate is swallowed, so cancel never throws
        // to its caller.
        try {
            delegate.cancel();
        } catch (Exception ignore) {
        }
    }

    static SkuDownloadTask withPriority(SkuDownloadTask source, NetworkTaskManager.TaskPriority newPriority) {
        return new SkuDownloadTask(source.delegate, source.metadata, newPriority);
    }

    static abstract class CancellableTask implements Cancellable, Runnable {
        /**
         * Volatile so that a cancel from one thread is seen by the worker that polls isCancelled.
         */
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

}

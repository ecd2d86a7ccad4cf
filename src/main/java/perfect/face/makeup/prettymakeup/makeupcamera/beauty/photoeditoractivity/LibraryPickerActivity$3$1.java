package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.AsyncTask;

import com.pf.common.utility.Log;

import io.reactivex.b_2;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;

/**
 * Download callback for the sample photos. Only completion signals the emitter; failure, cancel
 * and progress leave the stream pending.
 */
class LibraryPickerActivity$3$1 implements MediaUtils.DownloadCallback {
    final LibraryPickerActivity$3 outer;
    final b_2 emitter;

    LibraryPickerActivity$3$1(LibraryPickerActivity$3 outer, b_2 emitter) {
        this.outer = outer;
        this.emitter = emitter;
    }

    @Override
    public void onDownloadComplete() {
        // Loading samples reads the database, so it runs on the thread pool instead of the
        // download callback thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadAndComplete(this.emitter));
    }

    private void loadAndComplete(final b_2 emitter) {
        outer.loadSamples();
        emitter.a();
    }

    @Override
    public void onDownloadFailed(final String message) {
        // The emitter is never completed or errored here, so subscribers keep waiting after a
        // failed download.
        Log.e("activity.LibraryPickerActivity", "Sample photos download failed.");
    }

    @Override
    public void onDownloadCanceled() {
    }

    @Override
    public void onProgressUpdate(final int progress) {
    }

    @Override
    public void onItemCompleted(final int index) {
    }
}

/*
 * Loads an ImageStateChangedEvent from a SessionStatus on a worker thread, then reports it on the
 * main thread. onResult receives a non-null event, onError(null) signals null, and onCancel(null)
 * signals cancellation.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

import android.os.AsyncTask;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ResultCallback;

public class ImageStateLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final SessionStatus source;
    private final ResultCallback<ImageStateChangedEvent, Void, Void> callback;
    private ImageStateChangedEvent loadedState;

    public ImageStateLoadTask(final SessionStatus source, final ResultCallback<ImageStateChangedEvent, Void, Void> callback) {
        this.source = source;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The return value of loadState is discarded, so doInBackground always returns true, and
        // result carries no information.
        loadState(params);
        return true;
    }

    protected Boolean loadState(Void... params) {
        loadedState = source.loadImageStateChangedEvent();
        return true;
    }

    @Override
    public void onCancelled(Boolean result) {
        notifyCancelled(result);
    }

    public void notifyCancelled(Boolean result) {
        if (callback == null) {
            return;
        }
        this.callback.onCancel(null);
    }

    @Override
    public void onPostExecute(Boolean result) {
        notifyLoaded(result);
    }

    public void notifyLoaded(Boolean result) {
        if (callback == null) {
            return;
        }
        // This only runs when a callback is present, since the null check returns first. The key
        // is set even when the loaded state is null, before the callback is chosen.
        StatusManager.getCurrent().setKey(loadedState);
        if (loadedState != null) {
            callback.onResult(loadedState);
        } else {
            callback.onError(null);
        }
    }
}

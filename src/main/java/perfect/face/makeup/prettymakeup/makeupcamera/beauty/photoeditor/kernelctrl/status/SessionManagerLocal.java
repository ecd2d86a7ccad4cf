package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActionCallback;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolBar;

/**
 * The local sessions of one kind (such as fine tuning), one per image, beside the global ones
 * that StatusManager keeps. Their states are dumped to their own folder.
 */
public class SessionManagerLocal {

    /** The kinds of local session, each with its own folder. */
    public enum LocalSessionType {
        LOCAL("_local"),
        FINE_TUNE("_fine_tune");

        final String suffix;

        LocalSessionType(String suffix) {
            this.suffix = suffix;
        }
    }

    private final LocalSessionType type;
    private final Map<Long, SessionStatus> sessions = new ConcurrentHashMap<>();

    public SessionManagerLocal(LocalSessionType type) {
        this.type = type;
    }

    /** The image's local session; made when it has none. */
    public synchronized SessionStatus getStatus(long imageId) {
        // Synchronized so two threads cannot make two sessions for the same image. Lookups
        // elsewhere read the concurrent map without this lock.
        SessionStatus status = sessions.get(imageId);
        if (status == null) {
            // Every session of this manager shares the type's suffix, and with it one dump folder.
            status = new SessionStatus(imageId, type.suffix);
            sessions.put(imageId, status);
        }
        return status;
    }

    public boolean hasSession(long imageId) {
        SessionStatus status = sessions.get(imageId);
        // A session that was made but has no saved state counts as none.
        return status != null && status.isInitialized();
    }

    /** The information of the image's current local state, or null. */
    public ImageStateInfo getSessionInfo(long imageId) {
        SessionStatus status = sessions.get(imageId);
        return status == null ? null : status.getState();
    }

    public boolean saveState(ImageStateInfo state, EditDocument document, FineTuneToolBar.FineTuneTabType tabType) {
        // Makes the image's session when it has none.
        return getStatus(state.imageId).saveState(state, document, tabType);
    }

    /**
     * Saves on a worker thread, then calls onAction when saved, onSecondAction when not, and
     * onThirdAction when cancelled.
     */
    public void saveState(final ImageStateInfo state, final EditDocument document, final FineTuneToolBar.FineTuneTabType tabType,
                          final ActionCallback callback) {
        // The session is made on the calling thread. SERIAL_EXECUTOR runs these saves one at a
        // time, in the order they were submitted.
        new ImageStateApplyTask(getStatus(state.imageId), state, document, tabType, callback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Forgets every local session and its states. */
    public synchronized void clear() {
        // Each status is cleared first so its dump files are deleted before the map drops it.
        for (SessionStatus status : sessions.values()) {
            status.clear();
        }
        sessions.clear();
    }
}

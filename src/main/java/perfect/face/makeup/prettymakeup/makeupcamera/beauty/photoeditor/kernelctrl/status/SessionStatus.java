package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.ProjectInfo;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.BiFunction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolBar;

/**
 * The editing history of one image in one session: its saved states, oldest first, and which of
 * them is current. The first state is the image before editing, which the compare view shows.
 * Only the current state keeps its image in memory; the others are swapped out to dump files in
 * the session's folder.
 */
public class SessionStatus {
    private static final String TAG = "SessionStatus";

    private final long imageId;
    private final String sessionSuffix;
    private final List<SessionState> states = new ArrayList<>();
    /**
     * -1 while nothing is saved, else the index of the current state in states.
     */
    private int current = -1;
    /**
     * Volatile because isLocked reads it without the lock while a save runs on another thread.
     */
    private volatile boolean locked;
    private FaceContourPanel.ContourColorState contourColorState;

    /**
     * @param imageId       the image whose history this is
     * @param sessionSuffix names the session's folder, e.g. "_global" for "session_global"
     */
    public SessionStatus(long imageId, String sessionSuffix) {
        this.imageId = imageId;
        this.sessionSuffix = sessionSuffix;
    }

    private volatile ProjectInfo projectInfo;

    /** The project file saved for the session, or null when none was saved. */
    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public void setProjectInfo(ProjectInfo projectInfo) {
        this.projectInfo = projectInfo;
    }

    /** The folder the states' images are dumped to; it is created when missing. */
    public String getDumpFolder() {
        // For example, the suffix "_fine_tune" gives the folder session_fine_tune in the cache
        // folder.
        File folder = new File(Globals.getCacheFolder() + "/session" + sessionSuffix);
        // A failure is only logged; the path is returned anyway.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.error(TAG, "cannot create " + folder);
        }
        return folder.getAbsolutePath();
    }

    /** Saves the state as the new current one; see the five-argument form. */
    public boolean saveState(ImageStateInfo info, EditDocument document, FineTuneToolBar.FineTuneTabType tabType) {
        return saveState(info, document, tabType, null);
    }

    /**
     * Saves the state and its image as the new current state. The states after the current one
     * (those a redo would bring back) are dropped. When the predicate finds the new state the same
     * step as the current one (and that is not the first state), the new one takes its place
     * instead of being added. The state before is swapped out to its dump file.
     *
     * @return false when there is no image to save or the predicate fails
     */
    public synchronized boolean saveState(ImageStateInfo info, EditDocument document, FineTuneToolBar.FineTuneTabType tabType,
                                          BiFunction<ImageStateInfo, ImageStateInfo, Boolean> sameStep) {
        if (info == null || document == null) {
            return false;
        }
        // Set only after the null checks, and cleared in finally even when saving fails.
        locked = true;
        // The state keeps the fine-tune tab it was saved under, which face contour states compare.
        info.tabType = tabType;
        try {
            // The redo states go before anything else, so they stay dropped even when a later step
            // throws.
            dropAfter(current);
            SessionState previous = current >= 0 ? states.get(current) : null;
            // current > 0 keeps the first state, the image before editing, from ever being
            // replaced. With states [A, B] and B current, a matching step removes B and the new
            // state C takes index 1 with A as its previous.
            if (previous != null && current > 0 && sameStep != null
                    && Boolean.TRUE.equals(sameStep.apply(previous.getImageStateInfo(), info))) {
                states.remove(current);
                deleteDump(previous);
                current--;
                previous = current >= 0 ? states.get(current) : null;
            }
            SessionState state = SessionState.builder()
                    .setSessionKey(this)
                    .setCount(states.size())
                    .setImageStateInfo(info)
                    .setImageData(document)
                    .setPreviousState(previous)
                    .setTabType(tabType == null ? FineTuneToolBar.FineTuneTabType.NONE : tabType)
                    .build();
            // A failure here is only logged; the new state is still added.
            if (previous != null && !previous.ensureLoaded()) {
                Log.error(TAG, "cannot swap out state " + previous);
            }
            states.add(state);
            // The new state is always the last one.
            current = states.size() - 1;
            return true;
        } catch (Exception e) {
            Log.error(TAG, "saveState", e);
            return false;
        } finally {
            locked = false;
        }
    }

    /** Applies the state as the new current one; the same as saving it. */
    public boolean applyImageState(ImageStateInfo info, EditDocument document, FineTuneToolBar.FineTuneTabType tabType) {
        return saveState(info, document, tabType);
    }

    private void dropAfter(int index) {
        // An index of -1 drops everything. With 5 states and index 2, states 4 and 3 are removed,
        // last first.
        while (states.size() > index + 1) {
            deleteDump(states.remove(states.size() - 1));
        }
    }

    private static void deleteDump(SessionState state) {
        // Each dropped state's dump file is deleted with it.
        StreamUtils.delete(new File(state.getDumpFilePath()));
    }

    /** The event that makes the current state known, or null when there is none. */
    public synchronized ImageStateChangedEvent loadImageStateChangedEvent() {
        SessionState state = getSessionState();
        return state == null ? null
                : new ImageStateChangedEvent(imageId, state, null, state.getImageStateInfo(), ImageStateChangedEvent.ActionDirection.LOAD);
    }

    /** The current state, or null when nothing was saved. */
    public synchronized SessionState getSessionState() {
        return current >= 0 ? states.get(current) : null;
    }

    /** The information of the current state, or null when nothing was saved. */
    public synchronized ImageStateInfo getState() {
        SessionState state = getSessionState();
        return state == null ? null : state.getImageStateInfo();
    }

    /** Same as {@link #getState()}: the information of the current state, or null when nothing was saved. */
    public synchronized ImageStateInfo getImageStateInfo() {
        return getState();
    }

    /** The first state, the image before editing, or null when nothing was saved. */
    public synchronized SessionState getCompareState() {
        // Index 0 whichever state is current.
        return states.isEmpty() ? null : states.get(0);
    }

    /** The image of the current state with a reference for the caller to release, or null. */
    public synchronized EditDocument getCachedImage() {
        SessionState state = getSessionState();
        // The caller has to release the returned image.
        return state == null ? null : state.getImage();
    }

    public synchronized boolean isInitialized() {
        return !states.isEmpty();
    }

    /** The current state's image can be provided. */
    public synchronized boolean isBufferReady() {
        EditDocument image = getCachedImage();
        if (image == null) {
            return false;
        }
        // Releases the reference that getCachedImage handed out.
        image.release();
        return true;
    }

    /** A state is being saved. */
    public boolean isLocked() {
        return locked;
    }

    /** The current state has faces. */
    public synchronized boolean hasFace() {
        ImageStateInfo info = getState();
        // A state whose layer list is empty counts as having no face.
        return info != null && !info.getLayers().isEmpty();
    }

    /** Whether the look state saved with the current state has its flag on. */
    public synchronized boolean isFlagged() {
        ImageStateInfo info = getState();
        return info != null && info.isFlagged();
    }

    /** The current state has the alternate (tracked) face layers. */
    public synchronized boolean hasMotion() {
        ImageStateInfo info = getState();
        return info != null && !info.getAltLayers().isEmpty();
    }

    /** Keeps the face contour colour state of this session, made once. */
    public synchronized void initContourColorState() {
        if (contourColorState == null) {
            contourColorState = new FaceContourPanel.ContourColorState();
        }
    }

    public synchronized FaceContourPanel.ContourColorState getContourColorState() {
        // Makes the state on first use, so this never returns null.
        initContourColorState();
        return contourColorState;
    }

    /** Forgets every state and deletes their dump files. */
    public synchronized void clear() {
        // Dropping everything after index -1 removes every state and its dump file. The project
        // info is kept.
        dropAfter(-1);
        current = -1;
        // The next getContourColorState makes a fresh one.
        contourColorState = null;
    }

    @Override
    public synchronized String toString() {
        return "imageId=" + imageId + ", session=" + sessionSuffix + ", states=" + states.size() + ", current=" + current;
    }
}

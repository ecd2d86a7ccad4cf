/*
 * Records one step of an editing session: an ImageStateInfo, its tab type, and that step's
 * EditDocument, which SessionStateImpl moves between memory and a dump file. The dump path joins
 * the session's dump folder and the image id, with the step count or "_init" appended. Each state
 * also carries the selected face indexes that have edit data, taken from the previous state plus
 * this one. ensureLoaded frees memory, getImage or requestImage brings the document back
 * (reloading from the dump when needed), and getDumpFilePath hands off the file.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.NativeImage;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ResultCallback;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ProjectHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolBar;

final public class SessionState {
    /**
     * A HashSet, so an index seen in several steps is stored once. getSessionIds returns an
     * immutable copy.
     */
    private final Collection<Integer> sessionIds = new HashSet<>();
    private final int count;
    private final ImageStateInfo imageStateInfo;
    private final SessionStateImpl sessionStateImpl;
    private final FineTuneToolBar.FineTuneTabType tabType;

    /**
     * MEMORY means the document is held only in memory, and FILE means only in the dump file. BOTH
     * means memory and a written dump, and NONE means neither, so no image can be returned.
     */
    private enum SwapState {
        FILE,
        MEMORY,
        BOTH,
        NONE
    }

    public static SessionStateBuilder builder() {
        return new SessionStateBuilder();
    }

    private SessionState(SessionStateBuilder builder) {
        final SessionStatus sessionKey = builder.sessionKey;
        this.count = builder.count;
        this.imageStateInfo = builder.imageStateInfo;
        final EditDocument imageData = builder.imageData;
        final SessionState previousState = builder.previousState;
        // sessionKey and imageStateInfo must be set on the builder, and they are dereferenced
        // here. Example: with dump folder "/d" and imageId 42, count 3 gives "/d/42_3", the
        // builder's default count 0 gives "/d/42_0", and count -1 gives "/d/42_init".
        String path = sessionKey.getDumpFolder() + "/" + this.imageStateInfo.imageId;
        if (count >= 0) {
            path = path + "_" + count;
        } else {
            path = path + "_init";
        }
        this.sessionStateImpl = new SessionStateImpl(path, imageData);
        this.tabType = builder.tabType;
        collectSessionIds(imageStateInfo, previousState);
    }

    /**
     * Example: if the previous ids are {0} and this state has selectedIndex 1 with edit data, the
     * result is {0, 1}; without edit data it stays {0}. The index is added as it is, so -2 is
     * included when no face is selected but edit data exists.
     */
    private void collectSessionIds(final ImageStateInfo imageStateInfo, final SessionState previousState) {
        if (previousState != null) {
            sessionIds.addAll(previousState.sessionIds);
        }
        // An info with no DataEditor is treated as having no edit data, as in getDataEdit, which
        // falls back to an empty center.
        if (imageStateInfo.getDataEditor() != null && hasEditData(imageStateInfo.getDataEditor().getDataEditCenter())) {
            sessionIds.add(imageStateInfo.selectedIndex);
        }
    }

    private static boolean hasEditData(final DataEditCenter dataEditCenter) {
        return dataEditCenter.getEditData() != null;
    }

    public Set<Integer> getSessionIds() {
        return ImmutableSet.copyOf(sessionIds);
    }

    public FineTuneToolBar.FineTuneTabType getTabType() {
        return tabType;
    }

    public ImageStateInfo getImageStateInfo() {
        return imageStateInfo;
    }

    /** The image state this session state holds; same as {@link #getImageStateInfo()}. */
    public ImageStateInfo getCurrentState() {
        return getImageStateInfo();
    }

    /** The holder of the state's edit data (its makeup style), null when the state has none. */
    public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditor getStyleEditor() {
        return imageStateInfo.getDataEditor();
    }

    /**
     * When there is no DataEditor, this returns a new empty DataEditCenter on every call.
     */
    public DataEditCenter getDataEdit() {
        return this.imageStateInfo.getDataEditor() != null ? this.imageStateInfo.getDataEditor().getDataEditCenter() : new DataEditCenter();
    }

    /**
     * May reload the document from the dump file first. Unlike getImage, this passes the document
     * to the callback without retaining it.
     */
    public void requestImage(ResultCallback<EditDocument, Void, Void> callback) {
        sessionStateImpl.provideImage(callback);
    }

    /**
     * Returns null when the document cannot be restored. Otherwise each call retains the document
     * once more, so the caller holds a reference to release.
     */
    public EditDocument getImage() {
        return sessionStateImpl.acquireImage();
    }

    boolean ensureLoaded() {
        return sessionStateImpl.ensureInMemory();
    }

    /**
     * After this call the state is NONE, so getImage returns null and requestImage reports an
     * error.
     */
    public String getDumpFilePath() {
        return sessionStateImpl.releaseFile();
    }

    @Override
    public String toString() {
        return "count=" + count + ", imageStateInfo={ " + imageStateInfo + " }, sessionStateImpl={ " + sessionStateImpl + " }";
    }

    private static final class SessionStateImpl {
        private final String dumpFilePath;
        private EditDocument imageData;
        private SessionState.SwapState swapState;

        /**
         * imageData must not be null. The state takes its own reference through retain and starts
         * in MEMORY.
         */
        SessionStateImpl(final String dumpFilePath, EditDocument imageData) {
            this.dumpFilePath = dumpFilePath;
            this.imageData = imageData;
            this.imageData.retain();
            this.swapState = SwapState.MEMORY;
        }

        void provideImage(ResultCallback<EditDocument, Void, Void> callback) {
            if (restoreFromFile()) {
                callback.onResult(imageData);
            } else {
                callback.onError(null);
            }
        }

        public EditDocument acquireImage() {
            if (!restoreFromFile() || imageData == null) {
                return null;
            }
            imageData.retain();
            return imageData;
        }

        /**
         * Moves the document out of memory, writing the dump file first when memory is the only
         * copy. From MEMORY the state becomes BOTH and then FILE, and from BOTH it becomes FILE.
         * It returns false only for NONE, or when there is no document or native image to save.
         */
        boolean ensureInMemory() {
            if (swapState == SwapState.FILE) {
                // Has not load file yet.
                return true;
            }
            if (swapState == SwapState.BOTH) {
                // Has already dump file, swap out from memory.
                swapOut();
                return true;
            }
            if (swapState == SwapState.NONE) {
                return false;
            }
            // Need to dump file.
            if (imageData == null) {
                return false;
            }
            NativeImage nativeImage = imageData.getImage();
            if (nativeImage == null) {
                return false;
            }
            nativeImage.saveToFile(dumpFilePath);
            // Setting BOTH before swapOut makes swapOut land on FILE. From MEMORY it would land on
            // NONE and the image would be unrecoverable.
            swapState = SwapState.BOTH;
            swapOut();
            return true;
        }

        /**
         * Releases this object's reference to the document. The state goes from MEMORY to NONE or
         * from BOTH to FILE, and FILE and NONE stay as they are.
         */
        private void swapOut() {
            if (imageData != null) {
                imageData.release();
                imageData = null;
            }

            if (swapState == SwapState.MEMORY) {
                swapState = SwapState.NONE;
            } else if (swapState == SwapState.BOTH) {
                swapState = SwapState.FILE;
            }
        }

        private boolean restoreFromFile() {
            if (swapState == SwapState.MEMORY) {
                // Image is in memory.
                return true;
            }
            if (swapState == SwapState.BOTH) {
                // Image is in memory and also dumped to file.
                return true;
            }
            if (swapState == SwapState.NONE) {
                return false;
            }
            // Image is only in the dump file, load it back into memory.
            imageData = ProjectHelper.loadProject(dumpFilePath, true);
            if (imageData == null) {
                return false;
            }
            swapState = SwapState.MEMORY;
            return true;
        }

        /**
         * Any in-memory copy is released, and then the state is forced to NONE from every starting
         * state, including FILE. The path is returned without touching the file.
         */
        public String releaseFile() {
            if (swapState == SwapState.BOTH || swapState == SwapState.MEMORY) {
                swapOut();
            }
            swapState = SwapState.NONE;
            return dumpFilePath;
        }

        @Override
        public String toString() {
            return "swapState=" + swapState + ", dumpFilePath=" + dumpFilePath;
        }
    }

    /**
     * count defaults to 0 and tabType to NONE. sessionKey, imageStateInfo and a non-null imageData
     * must be set before build.
     */
    final public static class SessionStateBuilder {
        private SessionStatus sessionKey;
        private int count;
        private ImageStateInfo imageStateInfo;
        private EditDocument imageData;
        private SessionState previousState;
        private FineTuneToolBar.FineTuneTabType tabType = FineTuneToolBar.FineTuneTabType.NONE;

        public SessionStateBuilder() {
        }

        public SessionStateBuilder setSessionKey(SessionStatus sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        public SessionStateBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        public SessionStateBuilder setImageStateInfo(ImageStateInfo imageStateInfo) {
            this.imageStateInfo = imageStateInfo;
            return this;
        }

        public SessionStateBuilder setImageData(EditDocument imageData) {
            this.imageData = imageData;
            return this;
        }

        public SessionStateBuilder setPreviousState(SessionState previousState) {
            this.previousState = previousState;
            return this;
        }

        public SessionStateBuilder setTabType(FineTuneToolBar.FineTuneTabType tabType) {
            this.tabType = tabType;
            return this;
        }

        public SessionState build() {
            return new SessionState(this);
        }
    }
}

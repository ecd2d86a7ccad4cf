/*
 * Template for saving an edit as a new image state. commit looks up the current image id, its
 * document, the host activity and the shared look state. It then builds a new ImageStateInfo that
 * takes its size from the document and the rest of its fields from the subclass's current state,
 * and it hands that state to persist. Subclasses supply the current state, the persist step, the
 * beauty mode and whether the look flag may stay on. commit returns false without persisting when
 * the activity, the document, the image viewer or the current state is missing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import com.pf.common.base.StringNormalizer;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.LookState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.LookStateFlags;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;

public abstract class BaseDirtyWorkUnit {
    /**
     * Fragment that provides the edit activity; the constructor passes it through checkNotNull.
     */
    final EditViewActivity.EditToolbarFragment host;

    public BaseDirtyWorkUnit(EditViewActivity.EditToolbarFragment fragment) {
        this.host = StringNormalizer.checkNotNull(fragment);
    }

    public final boolean commit() {
        long imageId = StatusManager.getCurrent().getImageId();
        // The document is looked up by the current image id and may be null, which makes commit
        // return false.
        EditDocument document = ViewEngine.getInstance().getDocument(imageId);
        EditViewActivity activity = this.host.getEditViewActivity();
        if (activity != null && document != null) {
            if (activity.getImageViewer() == null) {
                return false;
            } else {
                ImageStateInfo curState = this.getCurrentState();
                LookState lookState = Stylist.getInstance().getLookState();
                LookStateFlags flags = lookState.getFlags();
                // Example: if isFlagEnabled() is false, the flag is cleared; if it is true, the
                // flag keeps its present value.
                flags.setFlagEnabled(this.isFlagEnabled() ? flags.isFlagEnabled() : false);
                // This only ever turns save-to-look on. Once true it stays true, and false becomes
                // true when the beauty mode says it should be saved to the look. Both flag updates
                // change the shared LookState before the null check below, so they remain even
                // when commit then returns false.
                flags.setSaveToLook(flags.isSaveToLook() || this.getBeautyMode().shouldBeSavedToLook());
                if (curState == null) {
                    Log.warn("BaseDirtyWorkUnit", "commit, curState is null", new NotAnError());
                    return false;
                } else {
                    // New state: current document size plus the rest copied from the current state
                    ImageStateInfo newState = ImageStateInfo.builder().imageId(imageId).width(document.getWidth()).height(document.getHeight()).orientation(curState.orientation).faceList(curState.getFaceList()).faceIndex(curState.getFaceIndex()).contourList(curState.getContourList()).contourIndex(curState.getContourIndex()).selectedIndex(curState.selectedIndex).featurePoints(curState.getFeaturePoints()).lookState(lookState).beautifyState(curState.getBeautifyState()).adjustState(curState.getAdjustState()).build();
                    // commit's result is whatever the subclass's persist returns.
                    return this.persist(document, newState);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * State whose orientation, faces, contours, features and beautify and adjust states are
     * carried into the new state; null makes commit return false.
     */
    protected abstract ImageStateInfo getCurrentState();

    /**
     * Stores the built state for the document and reports success.
     */
    protected abstract boolean persist(EditDocument document, ImageStateInfo state);

    /**
     * Its shouldBeSavedToLook decides whether commit turns on save-to-look.
     */
    protected abstract BeautyMode getBeautyMode();

    /**
     * When false, commit clears the look state's enabled flag.
     */
    protected abstract boolean isFlagEnabled();
}

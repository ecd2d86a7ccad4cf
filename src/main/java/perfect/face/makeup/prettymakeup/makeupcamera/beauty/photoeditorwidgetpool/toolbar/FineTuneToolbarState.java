/*
 * Supplies the fine-tune hooks of a dirty work unit. It reads and saves the edit state of
 * whichever image StatusManager currently points at. getCurrentState fetches the local session
 * info for the current image id. persist copies that info into a new ImageStateInfo of type
 * FINE_TUNE and saves it through the same image's status, returning the save's result. The unit
 * reports no beauty mode and keeps its flag on.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BaseDirtyWorkUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;

public final class FineTuneToolbarState extends BaseDirtyWorkUnit {
    public FineTuneToolbarState(EditViewActivity.EditToolbarFragment host) {
        super(host);
    }

    @Override
    protected ImageStateInfo getCurrentState() {
        return StatusManager.getCurrent().getLocalSessionInfo(StatusManager.getCurrent().getImageId());
    }

    @Override
    protected boolean persist(EditDocument doc, ImageStateInfo imageStateInfo) {
        // Rebuilding the info is what retags it as FINE_TUNE, and every other field is copied from
        // imageStateInfo. Saving is keyed by the current image id rather than
        // imageStateInfo.imageId, so both must refer to the same image.
        return StatusManager.getCurrent().getStatus(StatusManager.getCurrent().getImageId()).saveState(ImageStateInfo.builder().setImageId(imageStateInfo.imageId).setImageWidth(imageStateInfo.imageWidth).setImageHeight(imageStateInfo.imageHeight).setOrientation(imageStateInfo.orientation).setLayers(imageStateInfo.getLayers()).setAltLayers(imageStateInfo.getAltLayers()).setVenusData(imageStateInfo.getVenusData()).setVenusAltData(imageStateInfo.getVenusAltData()).setSelectedIndex(imageStateInfo.selectedIndex).setDataPath(imageStateInfo.getDataPath()).setDataEditor(imageStateInfo.getDataEditor()).setStyleName(imageStateInfo.getStyleName()).setType(ImageStateInfo.Type.FINE_TUNE).setKeepSession(imageStateInfo.isKeepSession()).build(), doc, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.SAME_STATE_PREDICATE);
    }

    @Override
    protected BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected boolean isFlagEnabled() {
        return true;
    }
}

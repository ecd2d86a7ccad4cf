package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BaseDirtyWorkUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;

/**
 * Work unit that commits the current image session as a FINE_TUNE state when the edit is
 * persisted.
 */
public final class FineTuneToolbarState extends BaseDirtyWorkUnit {
    FineTuneToolbarState(EditViewActivity.EditToolbarFragment host) {
        super(host);
    }

    @Override
    protected ImageStateInfo getCurrentState() {
        return StatusManager.getCurrent().getLocalSessionInfo(StatusManager.getCurrent().getImageId());
    }

    @Override
    protected boolean persist(EditDocument doc, ImageStateInfo imageStateInfo) {
        // Copies every field of the session into a new FINE_TUNE state; a field added to
        // ImageStateInfo but not copied here would be lost on commit.
        return StatusManager.getCurrent().getStatus(StatusManager.getCurrent().getImageId()).commit(ImageStateInfo.builder().imageId(imageStateInfo.imageId).imageWidth(imageStateInfo.imageWidth).imageHeight(imageStateInfo.imageHeight).orientation(imageStateInfo.orientation).layers(imageStateInfo.getLayers()).altLayers(imageStateInfo.getAltLayers()).venusData(imageStateInfo.getVenusData()).venusAltData(imageStateInfo.getVenusAltData()).selectedIndex(imageStateInfo.selectedIndex).dataPath(imageStateInfo.getDataPath()).dataEditor(imageStateInfo.getDataEditor()).styleName(imageStateInfo.getStyleName()).type(ImageStateInfo.Type.FINE_TUNE).keepSession(imageStateInfo.isKeepSession()).build(), doc, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.SAME_STATE_PREDICATE);
    }

    @Override
    protected BeautyMode getBeautyMode() {
        // UNDEFINED because this state covers fine-tuning in general, not one beauty mode.
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected boolean isFlagEnabled() {
        return true;
    }
}

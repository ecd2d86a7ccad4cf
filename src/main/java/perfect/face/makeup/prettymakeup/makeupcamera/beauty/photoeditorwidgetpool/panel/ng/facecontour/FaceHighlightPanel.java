package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.ItemSubType;

/**
 * The face contour panel opened for the highlight: the same panel, whose edits go to the
 * highlight and render with the highlight feature.
 */
public class FaceHighlightPanel extends FaceContourPanel {

    /**
     * Only the item subtype differs; all panel behaviour comes from FaceContourPanel.
     */
    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }
}

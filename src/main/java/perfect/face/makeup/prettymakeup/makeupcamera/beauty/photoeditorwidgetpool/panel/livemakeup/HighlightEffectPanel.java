/*
 * Highlight variant of the contour panel: it reports HIGHLIGHT as its item subtype and sends a
 * FaceHighlight page-view event on every resume.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

/**
 * For highlight
 */

public class HighlightEffectPanel extends ContourEffectPanel
{
    @Override
    public ItemSubType getItemSubType()
    {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;

/**
 * The skincare panel as the beauty advisor sees it in a video consultation: the same product lists,
 * with the advisor's add-to-cart button.
 */
public class SkincareBeautyAdvisorPanel extends SkincarePanel {

    @Override
    public String getScreenName() {
        // Differs from SkincarePanel's "Skincare" so the advisor's side has its own screen name.
        return "SkincareBeautyAdvisor";
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        // Besides the screen name, this is the only change from SkincarePanel.
        return VideoConsultationPanelButtonUnit.Type.ADD_TO_CART;
    }
}

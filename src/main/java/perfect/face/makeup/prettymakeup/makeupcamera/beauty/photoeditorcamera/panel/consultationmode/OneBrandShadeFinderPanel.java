package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

/**
 * Foundation shade finder of a one-brand consultation in compare mode: the brand's skin toner
 * shades, applied like in {@link SkinTonerConsultationPanel}, logged under its own screen name.
 */
public class OneBrandShadeFinderPanel extends SkinTonerConsultationPanel {

    /**
     * Only the screen name differs from the parent; the shades and how they are applied are
     * inherited unchanged.
     */
    @Override
    public String getScreenName() {
        return "OneBrandShadeFinder";
    }
}

/*
 * Builds the notice page-view event, which carries no parameters of its own.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

public class NoticePageView extends AnalyticsEvent {
    public NoticePageView() {
        super("YMK_PageView_Notice");
    }
}

/*
 * Builds a photo-detail event, version "1", from a builder holding a mail and a URL. It also adds
 * every entry of the GUID map that the current DataEditCenter builds for its current state with
 * the "_item_guid" suffix. The parameters go in through addParams, and forceSend returns true for
 * this event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public final class PhotoDetail extends AnalyticsEvent {
    private PhotoDetail(final PhotoDetailBuilder photoDetailBuilder) {
        super("YMK_Photo_Detail", "1");
        final Map<String, String> map = createParams();
        map.put("mail", photoDetailBuilder.mail);
        map.put("url", photoDetailBuilder.url);
        addItemGuid(map);
        addParams(map);
    }

    private static void addItemGuid(final Map<String, String> map) {
        // Needs an active DataEditCenter; a null returned here would throw on the next line.
        final DataEditCenter dataEditCenter = KernelFacade.getCurrentDataEditCenter();
        map.putAll(dataEditCenter.buildGuidMap(dataEditCenter.getCurrentState(), "_item_guid"));
    }

    @Override
    boolean forceSend() {
        return true;
    }

    public static final class PhotoDetailBuilder {
        private final String mail;
        private final String url;

        public PhotoDetailBuilder(String mail, String url) {
            this.mail = mail;
            this.url = url;
        }

        public void send() {
            new PhotoDetail(this).send();
        }
    }
}

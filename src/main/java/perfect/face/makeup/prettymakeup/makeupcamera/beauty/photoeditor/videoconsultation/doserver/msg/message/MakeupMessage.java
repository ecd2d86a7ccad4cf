/*
 * Message carrying a makeup try-on request: a TrySkuInfo naming the current type and a list of
 * SkuMakeup entries. Its reply reuses the same info and is marked with the CONTROL ack action.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message;

import com.pf.common.annotation.JsonKeep;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;

public class MakeupMessage extends BaseMessage {

    public TrySkuInfo info;

    @Override
    public BaseMessage createResponse(int errorCode) {
        final MakeupMessage response = new MakeupMessage();
        response.action = MessageHelper.Action.CONTROL.ack;
        // The reply holds the same TrySkuInfo reference as the request, so a change made through
        // either message shows in both.
        response.info = info;
        response.errorCode = errorCode;
        return response;
    }

    @JsonKeep
    public static class SkuMakeup {

        public String type; // type of SKU, deep link type string

        public String subtype;

        public String subPalette;

        public String skuGuid;

        public String skuItemGuid;

        public String patternGuid;
    }

    @JsonKeep
    public static class TrySkuInfo {

        public String currentType;

        /**
         * StateMessage builds these same SkuMakeup entries when it reports the applied makeup.
         */
        public List<SkuMakeup> makeups;
    }
}

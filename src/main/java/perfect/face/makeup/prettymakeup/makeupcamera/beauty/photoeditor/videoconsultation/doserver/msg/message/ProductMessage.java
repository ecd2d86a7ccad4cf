/*
 * Message naming a product by id; its reply echoes that id under the CONTROL ack action.
 * SkinCareInfo pairs a product id with a brand id and is reused by StateMessage for skin-care
 * state.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message;

import com.pf.common.annotation.JsonKeep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;

public class ProductMessage extends BaseMessage {

    public String prodId;

    @Override
    public BaseMessage createResponse(int errorCode) {
        final ProductMessage response = new ProductMessage();
        response.action = MessageHelper.Action.CONTROL.ack;
        response.prodId = prodId;
        response.errorCode = errorCode;
        return response;
    }

    @JsonKeep
    public static class SkinCareInfo {

        public String prodId;

        public String brandId;
    }
}

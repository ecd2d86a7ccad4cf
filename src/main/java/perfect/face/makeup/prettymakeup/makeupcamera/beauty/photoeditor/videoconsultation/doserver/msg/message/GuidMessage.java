/*
 * Message carrying a guid; its reply echoes that same guid back under the CONTROL ack action
 * together with the given error code.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;

public class GuidMessage extends BaseMessage {

    public String guid;

    @Override
    public BaseMessage createResponse(int errorCode) {
        final GuidMessage response = new GuidMessage();
        response.action = MessageHelper.Action.CONTROL.ack;
        response.guid = guid;
        response.errorCode = errorCode;
        return response;
    }
}

/*
 * Base type for socket messages: each carries an action string and an error code, subclasses build
 * their replies through createResponse, and toString serializes the whole object to JSON through
 * JsonHelper.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message;

import com.pf.common.annotation.JsonKeep;

import ycl.socket.msg.JsonHelper;

@JsonKeep
@SuppressWarnings("SameParameterValue")
public abstract class BaseMessage {

    public String action;

    public int errorCode;

    public abstract BaseMessage createResponse(int errorCode);

    @Override
    public final String toString() {
        return JsonHelper.INSTANCE.toJson(this);
    }
}

/*
 * Gson holder for a timestamped batch of socket data messages, parsed by fromJson and read back as
 * one Iterable of SocketMessage.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.IterableUtils;

import java.io.InvalidObjectException;
import java.util.Collections;
import java.util.List;

import ycl.socket.msg.JsonUtil;
import ycl.socket.msg.model.SocketMessage;

@JsonKeep
public final class MessagePack {
    // Boxed so the value is not inlined as a compile-time constant.
    @SerializedName("timestamp")
    public final long timeMs = Long.valueOf(Long.MIN_VALUE);

    /**
     * These defaults remain when the JSON omits a key, because Gson runs the private no-argument
     * constructor and then overwrites only the fields that are present.
     */
    private final List<SocketMessage.DataMessage> message = Collections.emptyList();

    private MessagePack() {
    }

    public static MessagePack fromJson(String json) throws InvalidObjectException {
        try {
            return JsonUtil.GSON.fromJson(json, MessagePack.class);
        } catch (JsonSyntaxException e) {
            // A syntax error becomes a checked InvalidObjectException, and the Gson exception is
            // not kept as its cause.
            throw new InvalidObjectException("invalid JSON");
        }
    }

    Iterable<? extends SocketMessage<?>> getMessages() {
        //noinspection unchecked
        return IterableUtils.cast(
                IterableUtils.concat(new Iterable[]{message})
        );
    }

    @Override
    public String toString() {
        return "\"MessagePack\":" + JsonUtil.GSON.toJson(this);
    }
}

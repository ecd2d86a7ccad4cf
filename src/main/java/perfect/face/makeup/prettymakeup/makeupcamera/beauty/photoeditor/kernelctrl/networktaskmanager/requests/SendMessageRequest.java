/*
 * Builds a send-message request from a sender, a set of receivers, a subject and a text, and
 * decodes the reply as a generic object. The lambda captures the arguments and builds the URL on
 * each get(). IdListUtils joins the receivers into one parameter.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlBuilderSupplier;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;

/**
 * API for sending a message.
 */
public final class SendMessageRequest {

    public static UrlBuilderSupplier createMessageBuilder(String sender, Collection<String> recievers, String subject, String text) {
        return () -> buildMessageRequest(sender, recievers, subject, text);
    }

    private static UrlBuilder buildMessageRequest(String sender, Collection recievers, String subject, String text) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSendMessageUrl());

        urlBuilder.addParameter("sender", sender);
        urlBuilder.addParameter("receviers", IdListUtils.join(recievers));
        urlBuilder.addParameter("subject", subject);
        urlBuilder.addParameter("text", text);

        return urlBuilder;
    }

    /**
     * The target type is Object with JsonHelper.GSON rather than a typed response with
     * BaseResponse.GSON. Callers therefore get the parsed JSON in Gson's generic maps, lists and
     * primitives and must inspect it themselves.
     */
    public static ResponseConverter<Object> createMessageConverter() {
        return new ResponseConverter.JsonConverter<>(
                JsonHelper.GSON,
                new TypeToken<Object>() {
                }
        );
    }

}

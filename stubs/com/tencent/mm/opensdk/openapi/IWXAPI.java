// Stand-in for the WeChat open SDK's IWXAPI (com.tencent.mm.opensdk), not served here: a share service that sends nothing.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

    /**
     * @return whether the app is registered with WeChat.
     */
    boolean registerApp(String appId);

    /**
     * @return whether the request was handed to WeChat.
     */
    boolean sendReq(SendMessageToWX.Req req);
}

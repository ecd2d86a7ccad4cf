// Stand-in for the WeChat open SDK's SendMessageToWX (com.tencent.mm.opensdk), not served here: only the members the project uses.
package com.tencent.mm.opensdk.modelmsg;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req {

        public String transaction;
        public WXMediaMessage message;
        /** 0: chat session, 1: timeline. */
        public int scene;
    }
}

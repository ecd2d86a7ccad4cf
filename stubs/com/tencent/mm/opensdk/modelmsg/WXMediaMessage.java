// Stand-in for the WeChat open SDK's WXMediaMessage (com.tencent.mm.opensdk), not served here: only the members the project uses.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {

    public final IMediaObject mediaObject;
    public byte[] thumbData;
    public String title;
    public String description;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** The content of a message: an image, a video or a web page. */
    public interface IMediaObject {
    }
}

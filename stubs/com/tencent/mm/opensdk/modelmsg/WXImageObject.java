// Stand-in for the WeChat open SDK's WXImageObject (com.tencent.mm.opensdk), not served here: only the members the project uses.
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}

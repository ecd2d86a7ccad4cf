// Stand-in for the WeChat open SDK's WXVideoObject (com.tencent.mm.opensdk), not served here: only the members the project uses.
package com.tencent.mm.opensdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {

    public String videoUrl;
}

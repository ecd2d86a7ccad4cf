// Stand-in for the WeChat open SDK's WXWebpageObject (com.tencent.mm.opensdk), not served here: only the members the project uses.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}

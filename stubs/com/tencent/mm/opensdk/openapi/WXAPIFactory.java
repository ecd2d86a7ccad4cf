// Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.opensdk), not served here: a share service that sends nothing.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    private WXAPIFactory() {
    }

    /**
     * An API object that registers nothing and sends nothing: both calls report failure.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // Unlike the WeChat SDK, nothing is registered or sent; both calls always return false.
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.w(TAG, "WeChat SDK not present: app not registered");
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Log.w(TAG, "WeChat SDK not present: request " + req.transaction + " not sent");
                return false;
            }
        };
    }
}

// Stand-in for the social (beauty circle) SDK DiscoverWebShopActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.util.Log;

public class DiscoverWebShopActivity extends BaseWebShopActivity {
    /** The service's screen is not here: the request is logged and the screen closes. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DiscoverWebShopActivity", "no service screen");
        finish();
    }
}

// Stand-in for the vendor service SDK WXEntryActivity (not rebuilt): only the members that the app calls.
package com.perfectcorp.beautycircle.wxapi;

import android.os.Bundle;
import android.util.Log;

import com.cyberlink.beautycircle.BaseActivity;

public class WXEntryActivity extends BaseActivity {
    /** The service's screen is not here: the request is logged and the screen closes. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WXEntryActivity", "no service screen");
        finish();
    }
}

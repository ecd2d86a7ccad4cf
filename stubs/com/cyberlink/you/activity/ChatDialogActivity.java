// Stand-in for the chat SDK ChatDialogActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.you.activity;

import android.os.Bundle;
import android.util.Log;

import com.cyberlink.beautycircle.BaseActivity;

public class ChatDialogActivity extends BaseActivity {
    /** The service's screen is not here: the request is logged and the screen closes. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChatDialogActivity", "no service screen");
        finish();
    }
}

// Stand-in for the social (beauty circle) SDK MainActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.util.Log;

import com.cyberlink.beautycircle.BaseActivity;

public class MainActivity extends BaseActivity {
    /** The main tabs, by their position in the tab bar. */
    public enum TabPage {
        INVALID(-1), DISCOVERY(0), SEARCH(1), ADD(3), ME(5);

        private final int index;

        TabPage(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /** The service's screen is not here: the request is logged and the screen closes. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "no service screen");
        finish();
    }
}

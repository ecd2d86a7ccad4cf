// Stand-in for the social (beauty circle) SDK ShareInActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.util.Log;

import com.cyberlink.beautycircle.BaseActivity;

import java.util.ArrayList;

public class ShareInActivity extends BaseActivity {
    /** What a shared-in post is made of. */
    public static class ShareInParam {
        public String title;
        public String description;
        public String imageUri;
        public ArrayList<String> subImageUriList;
        public String postType;
        public String extLookUrl;
        public String categoryType;
        public Long contestId;
        public Integer eventId;
        public Long lookTypeId;
        public ArrayList<String> keywords;
        public boolean noResizeSubPost;
        public boolean backToLauncher;
        public boolean showCreatedPost;
        public boolean premLook;
    }

    /** The service's screen is not here: the request is logged and the screen closes. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ShareInActivity", "no service screen");
        finish();
    }
}

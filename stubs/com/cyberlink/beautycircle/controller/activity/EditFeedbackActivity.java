// Stand-in for the social (beauty circle) SDK EditFeedbackActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

import android.net.Uri;
import android.util.Log;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {
    /** Opens the preview of the feedback; the subclass chooses the screen. */
    protected void startPreviewFeedback(int requestCode, NetworkFeedback.FeedbackConfig feedbackConfig, String feedbackDesc,
                                        String feedbackEmail, ArrayList<Uri> selectImages, int feedbackPreviewType,
                                        boolean isOneOnOne) {
        Log.d("EditFeedbackActivity", "no preview screen");
    }
}

// Stand-in for the social (beauty circle) SDK EditFeedbackActivity (not rebuilt): a plain form (text, email, send) whose
// send opens the preview the subclass chooses; a form without a text is not sent.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.ArrayList;

public class EditFeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NetworkFeedback.FeedbackConfig config =
                (NetworkFeedback.FeedbackConfig) getIntent().getSerializableExtra("FeedbackConfig");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText description = new EditText(this);
        description.setId(android.R.id.text1);
        description.setHint("Your feedback");
        final EditText email = new EditText(this);
        email.setId(android.R.id.text2);
        email.setHint("Email");
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(v -> {
            if (description.getText().toString().trim().isEmpty()) {
                description.setError("Please describe your feedback.");
                return;
            }
            startPreviewFeedback(0, config, description.getText().toString(), email.getText().toString(), null, 0, false);
        });
        form.addView(description);
        form.addView(email);
        form.addView(send);
        setContentView(form);
    }

    /** Opens the preview of the feedback; the subclass chooses the screen. */
    protected void startPreviewFeedback(int requestCode, NetworkFeedback.FeedbackConfig feedbackConfig, String feedbackDesc,
                                        String feedbackEmail, ArrayList<Uri> selectImages, int feedbackPreviewType,
                                        boolean isOneOnOne) {
        Log.d("EditFeedbackActivity", "no preview screen");
    }
}

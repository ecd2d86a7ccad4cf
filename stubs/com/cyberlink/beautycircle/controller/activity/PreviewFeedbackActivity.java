// Stand-in for the social (beauty circle) SDK PreviewFeedbackActivity (not rebuilt): shows the feedback text and a send
// button; send shows the progress and hands the feedback to the subclass.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;

public class PreviewFeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NetworkFeedback.FeedbackInfo feedback = new NetworkFeedback.FeedbackInfo();
        feedback.description = getIntent().getStringExtra("FeedbackDesc");
        feedback.email = getIntent().getStringExtra("FeedbackEmail");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(feedback.description);
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(v -> {
            showBusyIndicator();
            sendFeedback("sendFeedback", feedback);
        });
        page.addView(text);
        page.addView(send);
        setContentView(page);
    }

    /** What goes into a feedback report. */
    public static final class Options {
        final boolean includeAttachments;

        Options(Builder builder) {
            includeAttachments = builder.includeAttachments;
        }

        public static final class Builder {
            boolean includeAttachments;

            public Builder setIncludeAttachments(boolean include) {
                includeAttachments = include;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    /** Gathers a feedback report; the service's collectors are not here, so the report holds nothing. */
    public static NetworkFeedback.FeedbackData buildFeedback(Options options, NetworkFeedback.FeedbackConfig config) {
        return new NetworkFeedback.FeedbackData();
    }

    /** Ends the sending progress. */
    protected void dismissProgress() {
        hideBusyIndicator();
    }

    /** Sends the feedback; the subclass sends it. */
    protected void sendFeedback(String method, NetworkFeedback.FeedbackInfo feedback) {
        Log.d("PreviewFeedbackActivity", "no feedback service");
    }
}

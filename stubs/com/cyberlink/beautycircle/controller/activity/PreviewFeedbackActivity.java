// Stand-in for the social (beauty circle) SDK PreviewFeedbackActivity (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

import android.util.Log;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;

public class PreviewFeedbackActivity extends BaseActivity {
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

    /** Ends the sending progress; the stand-in shows none, so there is nothing to end. */
    protected void dismissProgress() {
    }

    /** Sends the feedback; the subclass sends it. */
    protected void sendFeedback(String method, NetworkFeedback.FeedbackInfo feedback) {
        Log.d("PreviewFeedbackActivity", "no feedback service");
    }
}

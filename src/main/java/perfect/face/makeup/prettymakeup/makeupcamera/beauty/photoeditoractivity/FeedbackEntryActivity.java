/*
 * Adds a second feedback listener on top of the base entry screen that opens
 * Y4BEditFeedbackActivity for a result instead of the base feedback activity. Attachment paths are
 * cleared on the config first, and a missing config shows a toast instead of ending silently.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.view.View;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.pf.common.utility.ToastUtils;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

abstract class FeedbackEntryActivity extends BaseFeedbackEntryActivity {

    final View.OnClickListener feedbackClickListener2 = v -> onY4BFeedbackClicked(v);

    private void onY4BFeedbackClicked(View v) {
        NetworkFeedback.FeedbackConfig feedbackConfig =  Globals.getFeedbackConfig();
        if (feedbackConfig == null) {
            ToastUtils.showText("Can't not get application context, failed to enter feedback page");
            return;
        }
        feedbackConfig.attachmentPath = Collections.emptyList();
        // The config travels as the FeedbackConfig extra, with request code 48159.
        startActivityForResult(new Intent().setClass(FeedbackEntryActivity.this, Y4BEditFeedbackActivity.class)
                .putExtra("FeedbackConfig", feedbackConfig), 48159);
    }
}

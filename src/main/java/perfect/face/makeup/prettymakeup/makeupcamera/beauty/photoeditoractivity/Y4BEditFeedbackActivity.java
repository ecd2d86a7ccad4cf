/*
 * Overrides the preview step of the inherited edit-feedback screen so it starts
 * Y4BPreviewFeedbackActivity for a result, with request code 48160. The config, description,
 * email, preview type and one-on-one flag travel as intent extras under fixed keys.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.controller.activity.EditFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class Y4BEditFeedbackActivity extends EditFeedbackActivity {

    @Override
    protected void startPreviewFeedback(int requestCode, NetworkFeedback.FeedbackConfig feedbackConfig, String feedbackDesc, String feedbackEmail, ArrayList<Uri> selectImages, int feedbackPreviewType, boolean isOneOnOne) {
        Intent intent = new Intent()
                .setClass(Y4BEditFeedbackActivity.this, Y4BPreviewFeedbackActivity.class)
                .putExtra("FeedbackConfig", feedbackConfig)
                .putExtra("FeedbackDesc", feedbackDesc)
                .putExtra("FeedbackEmail", feedbackEmail)
                .putExtra("feedbackPreviewRes", feedbackPreviewType)
                .putExtra("IsOneOnOne", isOneOnOne);
        // Selected images are sent as a JSON string from Model.toJson; when the list is null the
        // FeedbackImage extra is simply absent.
        if (selectImages != null) {
            intent.putExtra("FeedbackImage", Model.toJson(selectImages).toString());
        }
        startActivityForResult(intent, 48160);
    }
}

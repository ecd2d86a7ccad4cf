package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

/**
 * The settings menu of the launcher: country, notifications, privacy, feedback and about. The
 * launcher finishes when it opens this screen, so back starts it again.
 */
public class SettingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.settingBackButton).setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> performBackPressed()));
        bindRow(R.id.settingCountry, CountryPickerActivity.class);
        bindRow(R.id.settingNotifications, NotificationSettingsActivity.class);
        bindRow(R.id.settingPrivacy, PrivacySettingsActivity.class);
        findViewById(R.id.settingFeedback).setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> openFeedback()));
        bindRow(R.id.settingAbout, AboutActivity.class);
    }

    private void bindRow(int id, final Class<?> target) {
        View row = findViewById(id);
        row.setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> startActivity(new Intent(getApplicationContext(), target))));
    }

    /** The feedback page with the config the feedback entry pages send, attachments cleared; nothing without a config. */
    private void openFeedback() {
        NetworkFeedback.FeedbackConfig feedbackConfig = Globals.getFeedbackConfig();
        if (feedbackConfig != null) {
            feedbackConfig.attachmentPath = Collections.emptyList();
            startActivity(new Intent(getApplicationContext(), Y4BEditFeedbackActivity.class).putExtra("FeedbackConfig", feedbackConfig));
        }
    }

    /** The Country row names the app's current country, as the consultation settings do. */
    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.settingCountryName)).setText(CommonParams.getCountryName());
    }

    @Override
    public void performBackPressed() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}

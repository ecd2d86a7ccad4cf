package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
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
        // The back button goes through performBackPressed, so it also restarts the launcher.
        findViewById(R.id.settingBackButton).setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> performBackPressed()));
        bindRow(R.id.settingCountry, CountryPickerActivity.class);
        bindRow(R.id.settingNotifications, NotificationSettingsActivity.class);
        bindRow(R.id.settingPrivacy, PrivacySettingsActivity.class);
        bindRow(R.id.settingFeedback, ConsultationSettingActivity.class);
        bindRow(R.id.settingAbout, AboutActivity.class);
    }

    private void bindRow(int id, final Class<?> target) {
        View row = findViewById(id);
        // The application context only names the target. The start itself is made from this
        // activity, so it stays in this task.
        row.setOnClickListener(getCallbackSet().wrap((View.OnClickListener) v -> startActivity(new Intent(getApplicationContext(), target))));
    }

    /** The Country row names the app's current country, as the consultation settings do. */
    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.settingCountryName)).setText(CommonParams.getCountryName());
    }

    @Override
    public void performBackPressed() {
        // Back never falls through to the default, so it always ends here with the launcher.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}

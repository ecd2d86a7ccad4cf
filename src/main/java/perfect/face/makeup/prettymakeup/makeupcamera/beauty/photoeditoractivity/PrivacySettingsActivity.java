/*
 * Lets a signed-in user view and change two account privacy switches: auto-accepting message
 * requests and auto-following new followers. onCreate loads the current setting in a background
 * task. When that task finishes, the switches are added to the layout with their stored states,
 * and the message switch appears only when messaging is enabled. Each toggle at once sends just
 * that value through NetworkUser.updateSetting, with no confirmation or rollback.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.cyberlink.beautycircle.model.UserSetting;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

import ui.PreferenceView;

public class PrivacySettingsActivity extends BaseActivity {

    /**
     * Sends the message-request choice as the last argument, with null in the auto-follow
     * position. Nothing is sent when there is no account token.
     */
    final private CompoundButton.OnCheckedChangeListener messageListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
            String userId = AccountManager.getAccountToken();
            if (userId != null) {
                NetworkUser.updateSetting(userId, (Boolean) null, isChecked);
            }
        }
    };

    /**
     * Mirror of messageListener: the auto-follow value goes in the middle argument and null in the
     * last.
     */
    final private CompoundButton.OnCheckedChangeListener autoFollowListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
            String userId = AccountManager.getAccountToken();
            if (userId != null) {
                NetworkUser.updateSetting(userId, isChecked, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the notification settings layout; applySettings fills its
        // item_notify_linearLayout container.
        setContentView(R.layout.activity_notification_settings);
        setTopBarTitle(R.string.setting_privacy);

        loadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    protected void loadSettings() {
        // The busy indicator stays up until applySettings or onFailure hides it.
        showBusyIndicator();
        new PromisedTask<Void, Void, UserSetting>() {
            @Override
            protected UserSetting doInBackground(Void param) {
                // Stays null when there is no user ID or the blocking get fails. A null result
                // makes applySettings show both switches off.
                UserSetting tmpSetting = null;

                Long userId = AccountManager.getUserId();
                if (userId != null) {
                    try {
                        // Blocks on the network result inside the background task.
                        tmpSetting = NetworkUser.getUserSetting(userId).get();
                    }
                    catch (CancellationException | InterruptedException | ExecutionException e) {
                        hideBusyIndicator();
                        Log.e("PrivacySettingsActivity", "", e);
                    }
                }
                return tmpSetting;
            }
        }.execute(null)
        .then(new PromisedTask.ResultHandler<UserSetting>() {
            @Override
            protected void onSuccess(UserSetting result) {
                applySettings(result);
            }

            protected void applySettings(UserSetting settings) {
                boolean messageNotFollowed = false;
                boolean autoFollow = false;

                // A missing setting object or a missing field falls back to false. Example:
                // autoFollow true and messageNotFollowed null show auto-follow on and message
                // requests off.
                if (settings != null) {
                    if (settings.messageNotFollowed != null) {
                        messageNotFollowed = settings.messageNotFollowed;
                    }
                    if (settings.autoFollow != null) {
                        autoFollow = settings.autoFollow;
                    }
                }

                LinearLayout layout = (LinearLayout)findViewById(R.id.item_notify_linearLayout);

                // The message switch is added only when messaging is enabled; the auto-follow
                // switch is always added.
                if (BcLib.isMessagingEnabled()) {
                    layout.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                            .setTitle(R.string.privacy_auto_accept_message_request)
                            .setOnCheckedChangeListener(messageListener)
                            .setChecked(messageNotFollowed)
                            .build());
                }

                layout.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                        .setTitle(R.string.privacy_auto_follow_new_followers)
                        .setOnCheckedChangeListener(autoFollowListener)
                        .setChecked(autoFollow)
                        .build());

                hideBusyIndicator();
            }

            @Override
            protected void onFailure(int errorCode) {
                hideBusyIndicator();
                super.onFailure(errorCode);
            }
        });
    }

    @Override
    protected void setTopBarTitle(int resId) {
        TopBarFragment topBarFragment = getTopBarFragment();
        // The top bar mode is set only when a top bar fragment exists; the title is set either
        // way.
        if(topBarFragment != null) {
            topBarFragment.setTopBarMode(2);
        }
        super.setTopBarTitle(resId);
    }
}

/*
 * Adds a push-notification switch to the notification settings screen and saves a change only
 * after the request for it succeeds. addSettingItems builds the switch from the stored preference,
 * and checkListener handles each toggle. It sends the new value, or for the China store uses an
 * already-finished empty response, and turns an ERROR status into an exception. Back on the main
 * thread it either writes the value to three local settings or shows an error dialog and flips the
 * switch back. The disposable field holds the latest request so that onDestroy can dispose it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.cyberlink.beautycircle.controller.activity.EditNotificationActivity;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.perfectcorp.rulenotification.RuleNotificationHelper;
import com.pf.common.push.PushSettings;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;

import ui.PreferenceView;
import ui.dialogs.AlertDialog;

public class NotificationSettingsActivity extends EditNotificationActivity {
    /**
     * Starts out already disposed, so onDestroy can call dispose even if the switch was never
     * toggled.
     */
    private io.reactivex.disposables.Disposable disposable = io.reactivex.disposables.Disposables.disposed();
    private PreferenceView settingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the layout id is already in place while the base class
        // creates the screen.
        contentLayoutId = R.layout.activity_notification_settings;
        super.onCreate(savedInstanceState);
        showDefaultItems = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the page name that onPause records.
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void addSettingItems() {
        // The switch starts from the stored preference, and checkListener is attached here, so
        // every toggle goes through it.
        settingView = new PreferenceView.Builder(this)
                .setTitle(R.string.push_notifications_events_and_version_updates)
                .setOnCheckedChangeListener(checkListener).setChecked(PreferenceHelper.isPushNotificationEnabled()).build();
        itemContainer.addView(settingView);
        super.addSettingItems();
    }

    @Override
    protected void setTopBarTitle(int titleResId) {
        TopBarFragment fragment = getTopBarFragment();
        // The top bar mode is set only when a top bar fragment exists; the title is set either
        // way.
        if (fragment != null) {
            fragment.setTopBarMode(2);
        }
        super.setTopBarTitle(titleResId);
    }

    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
            // Only a real change is sent: if the switch already matches the stored preference,
            // nothing happens. If reverting the switch after an error fires this listener again,
            // this check finds the preference unchanged and sends no second request.
            if (isChanged(checked)) {
                disposable = requestPushSetting(checked)
                        .map(new Function<BaseResponse2, BaseResponse2>() {
                            @Override
                            public BaseResponse2 apply(BaseResponse2 responce2) throws Exception {
                                // A response with ERROR status is turned into a failure, so it
                                // reaches the error consumer instead of the success one and
                                // nothing is stored.
                                if (responce2.getStatus() == YMKNetworkAPI.ResponseStatus.ERROR) {
                                    throw new YMKNetworkAPI.StatusErrorException();
                                } else {
                                    return responce2;
                                }
                            }
                        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<BaseResponse2>() {
                            @Override
                            public void accept(BaseResponse2 response2) throws Exception {
                                onSettingSaved(response2);
                            }

                            // Runs on the main thread after success. The same value goes to the
                            // app preference, to rule notifications as an inverted disabled flag,
                            // and to push settings, so all three agree.
                            private void onSettingSaved(BaseResponse2 settingResponse) throws Exception {
                                PreferenceHelper.setPushNotificationEnabled(checked);
                                RuleNotificationHelper.setDisabled(!checked);
                                PushSettings.setEnabled(checked);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                onSaveError(throwable);
                            }

                            private void onSaveError(Throwable throwable) throws Exception {
                                // Every failure, including the StatusErrorException thrown above,
                                // shows the same dialog. The switch is then set back to its old
                                // value because nothing was stored.
                                new AlertDialog.Builder(NotificationSettingsActivity.this).applyDefaultStyle().setMessage(errorMessage(throwable))
                                        .setPositiveButton(R.string.dialog_Ok, null).create().show();
                                settingView.setChecked(!checked);
                            }

                            // Ignores the throwable and always returns the network-unavailable
                            // message.
                            private int errorMessage(Throwable throwable) {
                                return R.string.network_not_available;
                            }
                        });
            }
        }

        private boolean isChanged(boolean checked) {
            return PreferenceHelper.isPushNotificationEnabled() != checked;
        }

        private Single<BaseResponse2> requestPushSetting(boolean checked) {
            // For the China store no request is made: an already-finished Single holding a new
            // BaseResponse2 takes the place of the server reply.
            if (StoreProvider.CURRENT.isChina()) {
                return Single.just(new BaseResponse2());
            } else {
                // Otherwise the request built for the new value runs through the network task
                // manager on the io scheduler, and observeOn above moves the result to the main
                // thread.
                return RequestBuilderHelper.a(checked)
                        .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io());
            }
        }
    };
}

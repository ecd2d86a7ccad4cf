/*
 * Shows the app-upgrade dialog described by the upgrade info stored through setUpgradeInfo.
 * checkUpgrade waits for the init domain task and, on success, shows the dialog if the permission
 * check passes and shouldShowUpgrade allows it; showUpgradeDialog can also be called directly.
 * Each showing bumps a stored shown count and each dismissal stores the time, and
 * shouldShowUpgrade uses both. Show, upgrade and cancel events are sent with the page and that
 * count.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.PermissionChecker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKUpgradeNoticeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

import ui.dialogs.AlertDialog;

public final class UpgradeNoticeUnit {

    /**
     * Shared by all callers. showUpgradeDialog reads its fields, so setUpgradeInfo has to run
     * before it.
     */
    private static InitResponse.UpgradeInfo upgradeInfo;

    public static void checkUpgrade(final Activity activity) {
        // Held weakly so the pending callback doesn't keep a finished activity alive.
        final Reference<Activity> activityRef = new WeakReference<>(activity);
        CallbackBinder.addCallback(YMKNetworkAPI.getInitDomainTask(), new FutureCallback<String>() {
            @Override
            public void onSuccess(String json) {
                final Activity activity = activityRef.get();
                // Runs when the init domain task completes. Failures are ignored, so no dialog
                // appears.
                if (PermissionChecker.of(activity).pass() && shouldShowUpgrade()) {
                    showUpgradeDialog(activity, null, null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    public static AlertDialog showUpgradeDialog(final Activity activity, final Runnable dismissCallback, final Runnable cancelCallback) {
        final InitResponse.UpgradeInfo upgradeInfo = UpgradeNoticeUnit.upgradeInfo;
        // Incremented before it is read, so the first showing sends "1" with its events.
        PreferenceHelper.increaseUpgradeNoticeShownCount();
        final String symbol = Long.toString(PreferenceHelper.getUpgradeNoticeShownCount());
        // Events record whether the dialog opened from the launcher or elsewhere.
        final YMKUpgradeNoticeEvent.Page page = activity instanceof LauncherActivity ?
                YMKUpgradeNoticeEvent.Page.home : YMKUpgradeNoticeEvent.Page.others;

        // Empty server fields fall back to the app's built-in title, message and button text.
        final String title = TextUtils.isEmpty(upgradeInfo.title) ?
                activity.getString(R.string.dialog_update_title) : upgradeInfo.title;

        final String message = TextUtils.isEmpty(upgradeInfo.message) ?
                activity.getString(R.string.dialog_update_build_hint) : upgradeInfo.message;

        final String button = TextUtils.isEmpty(upgradeInfo.buttonText) ?
                activity.getString(R.string.dialog_update_btn) : upgradeInfo.buttonText;

        final AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(activity);
        builder.setContentLayout(R.layout.upgrade_promotion_dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new YMKUpgradeNoticeEvent(
                                page,
                                YMKUpgradeNoticeEvent.Operation.upgrade,
                                symbol
                        ).send();
                        Analytics.openAppStore(activity);
                    }
                });
        // A forced upgrade gets no cancel button and is made non-cancelable. Otherwise, the cancel
        // button sends its event and then runs cancelCallback.
        if (!upgradeInfo.forceUpgrade) {
            builder.setNegativeButton(R.string.star_dialog_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new YMKUpgradeNoticeEvent(
                            page,
                            YMKUpgradeNoticeEvent.Operation.cancel,
                            symbol
                    ).send();

                    if (cancelCallback != null) {
                        cancelCallback.run();
                    }
                }
            });
        } else {
            builder.setCancelable(false);
        }


        final AlertDialog dialog = builder.create();
        // Each dismissal stores the time used by the one-day wait in shouldShowUpgrade, then runs
        // dismissCallback if there is one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PreferenceHelper.setUpgradeNoticeLastTime(System.currentTimeMillis());
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
            }
        });
        dialog.setCancelable(!upgradeInfo.forceUpgrade);
        dialog.show();

        // Sent after the dialog is shown, with the same count that its later button clicks send.
        new YMKUpgradeNoticeEvent(
                page,
                YMKUpgradeNoticeEvent.Operation.show,
                symbol
        ).send();

        return dialog;
    }

    public static void setUpgradeInfo(InitResponse.UpgradeInfo info) {
        upgradeInfo = info;
    }

    private static boolean shouldShowUpgrade() {
        // Only Google store builds with available upgrade info qualify.
        if (StoreProvider.CURRENT != StoreProvider.Google || upgradeInfo == null || !upgradeInfo.isAvailable()) {
            return false;
        }

        // Forced upgrades skip the count and time limits.
        if (upgradeInfo.forceUpgrade) {
            return true;
        }

        long count = PreferenceHelper.getUpgradeNoticeShownCount();
        // An optional prompt shows at most twice in total.
        if (count >= 2) {
            return false;
        }

        long last = PreferenceHelper.getUpgradeNoticeLastTime();
        // Requires at least a day since the last dismissal. For example, a count of 1 with a
        // dismissal 25 hours ago gives true, while 23 hours ago gives false.
        return System.currentTimeMillis() - last >= TimeUnit.DAYS.toMillis(1);
    }
}

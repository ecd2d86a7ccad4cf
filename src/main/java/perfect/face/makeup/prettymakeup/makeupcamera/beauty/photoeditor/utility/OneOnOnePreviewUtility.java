/*
 * Lets a signed-in beauty advisor enter a preview video meeting. enterOneOnOnePreview checks the
 * current user, opens an empty session and asks the server whether the user is an advisor. It then
 * either starts a preview meeting carrying the advisor id or shows an error dialog whose
 * confirmation returns to the launcher. The session is closed once the check finishes, and after a
 * request error only if the activity passes the permission check. Meetings built here are preview
 * meetings of type 2.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;

public class OneOnOnePreviewUtility {
    /**
     * This method checks whether the current user is a beauty advisor and shows the video meeting page if the user is a beauty advisor.
     * @param activity The base fragment activity where this method is called
     */
    public static void enterOneOnOnePreview(final BaseFragmentActivity activity) {
        // Without a signed-in user, no session is opened and no request is made; only the error
        // dialog is shown.
        final UserInfo user = AccountManager.getCurrentUserInfo();
        if (user == null) {
            showPreviewModeError(activity);
            return;
        }
        final Session session = activity.openEmptySession();
        DoNetworkBA.isBA(user.id, true).done(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object r)
            {
                handleResult((DoNetworkBA.Result) r);
            }

            // The finally block closes the session whether the meeting starts, the error dialog is
            // shown or startMeetingWithDescription throws.
            protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                try {
                    if (result != null && (result.getResult() != null)) {
                        // The advisor id is turned into text and sent as the meeting description,
                        // and the calling activity finishes once the call is started.
                        startMeetingWithDescription(activity, String.valueOf(result.getResult().getBaId()));
                        activity.finish();
                    } else {
                        showPreviewModeError(activity);
                    }
                } finally {
                    session.close();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                // Logging runs first, and the finally block still schedules the exit even if
                // logging throws.
                try {
                    DoNetworkManager.getInstance().logError("OneOnOnePreviewUtility", "[onError]isBA:" + error);
                } finally {
                    if (PermissionChecker.of(activity).pass()) {
                        activity.runOnUiThread(() -> exitPreviewSession(activity, session));
                    }
                }
            }

            private void exitPreviewSession(BaseFragmentActivity activity, Session session) {
                // The permission check is repeated when the UI-thread action runs, not only when
                // it is scheduled. Only if it passes is the session closed, the launcher opened
                // and the activity finished.
                if (PermissionChecker.of(activity).pass()) {
                    session.close();
                    ActivityHelper.openLauncher((Context) activity);
                    activity.finish();
                }
            }
        });
    }

    private static void showPreviewModeError(final BaseFragmentActivity activity) {
        VideoConsultationUtility.showErrorDialog(
                activity,
                AppContext.get().getString(R.string.enter_preview_mode_error_message),
                (dlg, index) -> onPreviewErrorConfirmed(activity, dlg, index)
        );
    }

    /**
     * The dialog and button index are ignored, so any confirmation returns to the launcher and
     * finishes the activity.
     */
    private static void onPreviewErrorConfirmed(final BaseFragmentActivity activity, DialogInterface dlg, int index) {
        ActivityHelper.openLauncher((Context) activity);
        activity.finish();
    }

    private static void startMeetingWithDescription(Activity activity, String description) {
        MeetingInfo meetingInfo = new MeetingInfo.Builder()
                .setPreview(true)
                .setMeetingType(2)
                .setDescription(description)
                .build();
        VideoConsultationUtility.startVideoCall(activity, meetingInfo, true);
    }

    /**
     * Same as startMeetingWithDescription except that the text is set as the meeting title.
     */
    public static void startMeetingWithTitle(Activity activity, String title) {
        MeetingInfo meetingInfo = new MeetingInfo.Builder()
                .setPreview(true)
                .setMeetingType(2)
                .setTitle(title)
                .build();
        VideoConsultationUtility.startVideoCall(activity, meetingInfo, true);
    }
}

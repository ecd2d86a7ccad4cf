/*
 * Builds an AppSettingsDialog builder whose message comes from a caller-given string resource id
 * and whose buttons carry fixed go-to-app-setting and leave labels; createBuilder returns that
 * same builder for the caller to finish.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;

import com.pf.common.permission.AppSettingsDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public enum PermissionHelper {
    /**
     * No constants: the empty enum only holds static helpers and can never be instantiated.
     */
    ;

    public static AppSettingsDialog.Builder createPermissionDialog(Activity activity, int message) {
        return AppSettingsDialog.builder(activity)
                .message(activity.getString(message))
                .positiveButton(activity.getString(R.string.bc_button_go_to_app_setting))
                .negativeButton(activity.getString(R.string.bc_button_go_to_leave));
    }

    /** The permission request of {@link #createPermissionDialog}, to which the permissions are added. */
    public static AppSettingsDialog.Builder createBuilder(Activity activity, int message) {
        return createPermissionDialog(activity, message);
    }
}

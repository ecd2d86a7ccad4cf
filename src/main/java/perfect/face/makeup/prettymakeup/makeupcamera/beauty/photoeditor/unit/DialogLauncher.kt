/*
 * Shows a KissAndTryDialog from a static entry point, after the activity passes PermissionChecker,
 * with a subtitle chosen by whether a face was found.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit

import android.app.Activity

import com.pf.common.utility.PermissionChecker

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.KissAndTryDialog

class DialogLauncher {
    companion object {
        @JvmStatic
        fun showDialog(activity: Activity, hasFace: Boolean) {
            val permissionCheckResult = PermissionChecker.check(activity)
            // A failed check returns without creating any dialog.
            if (!permissionCheckResult.pass()) {
                return
            }

            val dialog = KissAndTryDialog(activity)
            dialog.updateSubtitle(hasFace)
            dialog.show()
        }
    }
}

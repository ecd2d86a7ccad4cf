/*
 * Routes lifecycle calls and login results for a page that shows a login dialog. A login result
 * with request code 48256 and a non-empty account token marks a redirect as pending, and
 * resumePendingRedirect later fires that redirect once by calling onRelease. Each lifecycle
 * callback dismisses the dialog, forwards the call to nextHandler and then drops that handler.
 * openUrl opens http(s) links in a web page titled for privacy or for terms.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility

import android.app.Activity
import android.text.TextUtils
import com.cyberlink.beautycircle.Intents
import com.cyberlink.beautycircle.utility.AccountManager
import com.pf.common.utility.Log
import com.pf.common.utility.ResUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DialogHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.FreeTrialLoginDialog

open class PrivacyRedirector : Lifecycle {
    private var nextHandler: Lifecycle? = null
    private var pendingRedirect = false
    private var dialog: FreeTrialLoginDialog? = null
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun onActivityResult(requestCode: Int) {
        // Any other request code, or a missing token, clears a redirect that was pending before.
        if (requestCode != 48256 || TextUtils.isEmpty(AccountManager.getAccountToken())) {
            pendingRedirect = false
            return
        }
        pendingRedirect = true
    }

    /** The page is loaded again, so a dialog shown for the old page goes away. */
    fun refresh() {
        dismissDialog()
    }

    fun resumePendingRedirect() {
        if (pendingRedirect) {
            // Cleared before onRelease, so a second call does nothing until another qualifying
            // result arrives.
            pendingRedirect = false
            onRelease()
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        // Runs even when no dialog was showing.
        DialogHelper.onDismiss()
    }

    override fun onStart() {
        dismissDialog()
        nextHandler?.onStart()
        // Nulled after forwarding, so only the first of onStart, onStop or onRelease reaches the
        // handler.
        nextHandler = null
    }

    override fun onStop() {
        dismissDialog()
        nextHandler?.onStop()
        nextHandler = null
    }

    override fun onRelease() {
        dismissDialog()
        nextHandler?.onRelease()
        nextHandler = null
    }

    fun openUrl(activity: Activity, url: String) {
        // Only URLs beginning with lowercase "http" pass; the rest are logged and dropped.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            Log.g("Redirect url error: $url")
            return
        }

        // The substring "privacy" anywhere in the URL, as in ".../privacy-policy", picks the
        // privacy title; every other URL gets the terms title.
        val title = if (url.contains("privacy")) {
            ResUtils.getString(R.string.bc_user_profile_privacy)
        } else {
            ResUtils.getString(R.string.bc_user_profile_terms)
        }

        Intents.openWebPage(activity, url, 0, 0L, title, false)
    }
}

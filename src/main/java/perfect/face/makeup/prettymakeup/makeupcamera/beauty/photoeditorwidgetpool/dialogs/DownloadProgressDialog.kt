/*
 * Shows a message and a progress bar whose maximum and value the caller sets, and can hide itself
 * when the bar reaches its maximum. The layout given as resId must contain the download_text and
 * progress_bar views, since both are looked up while the object is built.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

import ui.dialogs.BaseDialog

class DownloadProgressDialog constructor(activity: Activity, private val dismissOnComplete: Boolean, resId: Int) : BaseDialog(activity, resId) {
    private val messageView: TextView = findViewById(R.id.download_text)
    private val progressBar: ProgressBar = findViewById(com.facebook.R.id.progress_bar)

    /**
     * Consuming the Back key stops Back from closing the dialog.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }

    fun setMessage(resId: Int) {
        messageView.setText(resId)
    }

    fun updateProgress(progress: Int) {
        progressBar.progress = progress
        // This compares the argument, not the bar's clamped value: with max 100,
        // updateProgress(100) hides the dialog but updateProgress(120) does not, so setMaxProgress
        // should be called before any updates.
        if (dismissOnComplete && progress == progressBar.max) {
            // hide keeps the dialog instance, so it can be shown again later.
            this.hide()
        }
    }

    fun setMaxProgress(progressMax: Int) {
        progressBar.max = progressMax
    }
}

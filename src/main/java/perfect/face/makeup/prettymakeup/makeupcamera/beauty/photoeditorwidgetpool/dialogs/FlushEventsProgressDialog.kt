/*
 * Shows progress while pending analytics events are sent, then asks the user to confirm before
 * running doneAction. The init block builds a Countly.b_2 listener and passes it to Countly.a; its
 * one-argument callback turns each reported remaining queue size into a percentage, and its
 * no-argument callback dismisses the dialog one second later. show starts UMA.flushEvents when
 * Countly reports pending events; otherwise it shows 100% and dismisses after one second. Each
 * dismiss passes the listener to Countly.b and opens the completion prompt.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView

import com.cyberlink.uma.UMA
import com.cyberlink.uma.countly.Countly
import com.pf.common.AppContext
import com.pf.common.utility.Log

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

import ui.dialogs.AlertDialog
import ui.dialogs.BaseDialog

class FlushEventsProgressDialog(activity: Activity, private val doneAction: Runnable) : BaseDialog(activity, R.layout.flush_events_progress_dialog, 0) {
  /**
   * Running estimate of how many events the flush covers; 0 means no queue size has been reported
   * yet.
   */
  private var totalQueued = 0
  /**
   * Queue size from the previous report, used to detect growth.
   */
  private var lastRemaining = 0
  private val messageView: TextView = this.findViewById(R.id.download_text)
  private val progressBar: ProgressBar = this.findViewById(com.facebook.R.id.progress_bar)
  private val flushListener: Countly.b_2

  private fun updateMessage(progress: Int) {
    messageView.text = String.format(activity.resources.getString(R.string.data_sending), progress)
  }

  private fun showCompleteDialog() {
    // doneAction runs only when the user taps the positive button of this prompt.
    AlertDialog.AlertDialogBuilder(activity).applyDefaultStyle().setMessage(R.string.flush_events_complete_prompt).setPositiveButton(R.string.btn_yes, DialogInterface.OnClickListener { dialog, which -> doneAction.run() }).show()
  }

  public override fun show() {
    super.show()
    Log.d("FlushEventsProgressDialog", "Countly.hasPendingEvents(): " + Countly.hasPendingEvents())
    if (Countly.hasPendingEvents()) {
      UMA.flushEvents()
    } else {
      progressBar.progress = 100
      updateMessage(100)
      AppContext.postDelayed(Runnable(
        function = {
          this.dismiss()
        }
      ), 1000L)
    }
  }

  public override fun dismiss() {
    super.dismiss()
    Countly.b(this.flushListener)
    // Runs after every dismiss, including the delayed one from show when nothing was pending, so
    // the prompt appears on both paths.
    showCompleteDialog()
  }

  init {
    messageView.text = String.format(activity.resources.getString(R.string.data_sending), 0)
    progressBar.max = 100
    this.flushListener = object : Countly.b_2 {
      override fun a() {
        Log.d("FlushEventsProgressDialog", "onFlushDone")
        AppContext.postDelayed(Runnable(
          function = {
            dismiss()
          }
        ), 1000L)
      }

      override fun a(remainingQueueSize: Int) {
        // Grow the total when the queue gets larger than the last reported size
        totalQueued = if (totalQueued == 0) remainingQueueSize + 1 else if (remainingQueueSize < lastRemaining) totalQueued else totalQueued + (remainingQueueSize - lastRemaining + 1)
        // View changes are posted to the UI thread, and the runnable reads totalQueued as it
        // stands when it runs.
        AppContext.runOnUiThread(Runnable(
          function = {
            Log.d("FlushEventsProgressDialog", "remainingQueueSize: " + remainingQueueSize)
            progressBar.progress = (totalQueued - remainingQueueSize) * 100 / totalQueued
            updateMessage(progressBar.progress)
          }
        ))
        lastRemaining = remainingQueueSize
      }
    }
    Countly.a(this.flushListener)
  }
}

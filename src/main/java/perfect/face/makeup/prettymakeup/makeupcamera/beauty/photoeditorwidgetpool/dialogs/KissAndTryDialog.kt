/*
 * Shows a notice whose subtitle the caller switches between a new-look message and a new-color
 * message, and closes when its OK button is tapped.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

import ui.dialogs.BaseDialog

class KissAndTryDialog(activity: Activity) : BaseDialog(activity, R.layout.kiss_and_try_dialog) {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    findViewById<View>(R.id.kissAndTryOkButton).setOnClickListener { v: View? ->
      this.dismiss()
    }
  }

  /**
   * true selects the new-look text and false the new-color text; both are loaded through the
   * global context rather than the dialog's activity.
   */
  fun updateSubtitle(newLook: Boolean) {
    val subtitle = findViewById<TextView>(R.id.kissAndTrySubtitle)
    if (newLook) {
      subtitle.text = Globals.getContext().getText(R.string.kiss_n_try_new_look)
    } else {
      subtitle.text = Globals.getContext().getText(R.string.kiss_n_try_new_color)
    }
  }
}

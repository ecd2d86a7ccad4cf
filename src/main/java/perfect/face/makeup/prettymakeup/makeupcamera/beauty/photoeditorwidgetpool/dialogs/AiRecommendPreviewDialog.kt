/*
 * Shows a bitmap preview with OK and Cancel buttons and reports the choice through a
 * PreviewCallback. The caller registers the callback with setCallback and then calls showPreview;
 * either button notifies the callback and closes the dialog.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

import ui.dialogs.BaseDialog

class AiRecommendPreviewDialog(activity: Activity) : BaseDialog(activity, R.layout.ai_recommend_preview_dialog){

  private var callback: PreviewCallback? = null

  /**
   * Button handlers are bound here rather than at creation, so they exist only after showPreview
   * runs; with no callback set, a tap just closes the dialog.
   */
  fun showPreview(bmp: Bitmap?) {
    findViewById<ImageView>(R.id.previewOriginal).setImageBitmap(bmp)
    findViewById<View>(R.id.okButton).setOnClickListener {
      // The callback must run before dismiss, because dismiss sets this field to null.
      callback?.onConfirm()
      dismiss()
    }
    findViewById<View>(R.id.cancelButton).setOnClickListener {
      callback?.onCancel()
      dismiss()
    }
  }

  fun setCallback(callback: PreviewCallback) {
    this.callback = callback
  }

  override fun dismiss() {
    // Dropping the callback and the image stops the dismissed dialog from keeping references to
    // the caller and the bitmap.
    callback = null
    findViewById<ImageView>(R.id.previewOriginal).setImageBitmap(null)
    super.dismiss()
  }

  interface PreviewCallback {
    fun onConfirm()
    fun onCancel()
  }
}

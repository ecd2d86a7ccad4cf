/*
 * Shows a promotion message that names a collection, with sign-up and later buttons; each button
 * calls an optional listener and then closes the dialog. The message and the button handlers are
 * set up in onCreate from the collection name given to the constructor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.pf.common.utility.ResUtils

import java.util.Locale

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

import ui.dialogs.BaseDialog

class FreeTrialPromotionDialog(activity: Activity,private val collectionName: String) : BaseDialog(activity, R.layout.dialog_free_trial_promotion) {
  private var laterListener: View.OnClickListener? = null
  private var signUpListener: View.OnClickListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    showPromotionMessage(collectionName)
    bindButtons()
  }

  private fun showPromotionMessage(collectionName: String) {
    val view = this.contentView()
    val msgText = view.findViewById<TextView>(R.id.free_trial_promotion_message)
    // The collection name fills the template's placeholder, formatted with Locale.US.
    val content = String.format(Locale.US, ResUtils.getString(R.string.free_trial_subscribe_to_unlock), collectionName)
    msgText.text = content
  }

  private fun bindButtons() {
    val view = this.contentView()
    // The listener fields are read when a button is tapped, not when it is bound, so setters
    // called after onCreate still take effect.
    view.findViewById<TextView>(R.id.free_trial_promotion_sign_up).setOnClickListener(View.OnClickListener { v: View ->
      if (signUpListener != null) {
        signUpListener!!.onClick(v)
      }
      // The dialog closes whether or not a listener was set.
      dismiss()
    })
    view.findViewById<TextView>(R.id.free_trial_promotion_later).setOnClickListener(View.OnClickListener { v: View ->
      if (laterListener != null) {
        laterListener!!.onClick(v)
      }
      dismiss()
    })
  }

  fun setSignUpListener(laterClick: View.OnClickListener) {
    signUpListener = laterClick
  }

  fun setLaterListener(laterClick: View.OnClickListener) {
    laterListener = laterClick
  }
}

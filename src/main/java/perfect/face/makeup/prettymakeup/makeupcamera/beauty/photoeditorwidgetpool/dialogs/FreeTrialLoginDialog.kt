/*
 * Builds a free-trial sign-up screen with two feature lines drawn through a dimension span, login
 * buttons, back and start-trial controls, and terms and privacy links rendered from HTML. User
 * actions go out through a Lifecycle listener: the back icon and the Back key call onStop, and the
 * start-trial text calls onStart. onCreate wires everything from the content view and also sets a
 * static property on CreatePostUsage. dismiss clears the listener and releases the helper.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView
import com.pf.common.android.Releasable
import com.pf.common.utility.ResUtils

import java.util.Locale

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Lifecycle
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.DualDimensionSpan

import ui.AutoResizeTextView
import ui.dialogs.BaseDialog

class FreeTrialLoginDialog protected constructor() : BaseDialog(null as Activity?, 0) {

    /**
     * Root of the content view, assigned in onCreate; the binding helpers read it, so they must
     * run after that assignment.
     */
    private lateinit var mRoot: View
    var listener: Lifecycle? = null
        private set
    /**
     * Released in dismiss when one is set.
     */
    private var helper: Releasable? = null
    private var haveAccountClick: View.OnClickListener? = null
    private var emailLoginClick: View.OnClickListener? = null
    private var fbLoginClick: View.OnClickListener? = null
    private var moreLoginClick: View.OnClickListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRoot = this.contentView()

        setSpannedText(mRoot.findViewById(R.id.free_login_point_backup), R.string.free_trial_login_point_auto)
        setSpannedText(mRoot.findViewById(R.id.free_login_point_auto), R.string.free_trial_login_point_backup)

        bindLoginButtons()
        bindBackAndStartListeners()
        setupTerms()
        // Returning true consumes Back, so the default cancel does not happen; the dialog stays
        // open, and what follows is left to the listener's onStop.
        setOnKeyListener { dialog, keyCode, event ->
            if (keyCode === KeyEvent.KEYCODE_BACK) {
                listener?.onStop()
                true
            } else {
                false
            }
        }

        // Shared static state, written again every time this dialog is created.
        CreatePostUsage.sourceType = "free_trial"

    }


    private fun bindBackAndStartListeners(){
        mRoot.findViewById<ImageView>(R.id.free_login_back).setOnClickListener {
            listener?.onStop()
        }
        mRoot.findViewById<AutoResizeTextView>(R.id.free_login_start_trial).setOnClickListener {
            listener?.onStart()
        }
    }


    private fun setupTerms() {
        val linkTermOfUse = mRoot.findViewById<PostContentTextView>(R.id.free_login_term_use)
        val contentTermOfUse = formatTermsHtml(R.string.free_trial_user_profile_terms, R.string.bc_url_terms_of_service)
        linkTermOfUse.text = Html.fromHtml(contentTermOfUse)
        mRoot.findViewById<PostContentTextView>(R.id.free_login_term_use).setLinkBcSession(false)

        val linkPrivacyPolicy = mRoot.findViewById<PostContentTextView>(R.id.free_login_privacy_policy)
        val contentPrivacyPolicy = formatTermsHtml(R.string.free_trial_user_profile_privacy, R.string.bc_url_privacy_policy)
        linkPrivacyPolicy.text = Html.fromHtml(contentPrivacyPolicy)
        mRoot.findViewById<PostContentTextView>(R.id.free_login_privacy_policy).setLinkBcSession(false)
    }

    /**
     * Formats the URL resource first, then places it into the text template with Locale.US. The
     * result goes through Html.fromHtml, so the template can wrap the URL in markup such as a
     * link.
     */
    private fun formatTermsHtml(textFormatRes: Int, urlRes: Int): String {
        return String.format(Locale.US, ResUtils.getString(textFormatRes), String.format(ResUtils.getString(urlRes), Locale.US))
    }

    /**
     * Applies one DualDimensionSpan, built from the t2dp and t5dp dimensions, across the whole
     * text from index 0 to its length, with no span flags.
     */
    private fun setSpannedText(textView: TextView, res: Int) {
        val text = activity.getText(res)
        val spannable = SpannableString(text)
        val span = DualDimensionSpan(ResUtils.getDimension(R.dimen.t2dp), ResUtils.getDimension(R.dimen.t5dp))
        spannable.setSpan(span, 0, text.length, 0)
        textView.text = spannable
    }

    /**
     * Each view gets whatever listener its field holds when this runs. A null field leaves that
     * view without a handler, and assigning the field afterwards does not rebind it.
     */
    private fun bindLoginButtons() {
        this.findViewById<ImageView>(R.id.free_trial_login_more).setOnClickListener(this.moreLoginClick)
        this.findViewById<ImageView>(R.id.free_trial_fb_login).setOnClickListener(this.fbLoginClick)
        this.findViewById<ImageView>(R.id.free_trial_email_login).setOnClickListener(this.emailLoginClick)
        this.findViewById<TextView>(R.id.free_trial_have_an_account).setOnClickListener(this.haveAccountClick)
    }

    override fun dismiss() {
        // Clearing the listener first means later Back presses or taps on the back and start
        // controls reach nothing.
        this.listener = null
        this.helper?.release()
        super.dismiss()
    }

}

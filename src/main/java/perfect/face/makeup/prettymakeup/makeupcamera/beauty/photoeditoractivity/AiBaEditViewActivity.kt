/*
 * Shows the image named by the "imageURL" extra in a viewer that takes no touch input, and hosts a
 * try-look fragment that is passed an optional look id. When the consumer from
 * createTryLookConsumer is accepted, it closes both drawers, puts the fragment on screen and
 * switches the makeup mode to LOOKS. Back and save do nothing until the fragment reports a
 * selected look. Save loads a bitmap for the current look and then opens the share web page, or
 * shows a dialog if the load fails while the network is down.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.ymk.model.MakeupMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.AiBaTryLookFragment
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.WebPageDownloader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.ViewerWidget
import ui.dialogs.AlertDialog

class AiBaEditViewActivity : EditViewActivity() {

    /**
     * Created in initViews and read by isTryLookReady, so back or save before initViews has run
     * would throw because this lateinit is still unset.
     */
    private lateinit var aiBaTryLookFragment: AiBaTryLookFragment
    private lateinit var backButton: View
    private lateinit var saveButton: View

    override fun setLayout() {
        setContentView(R.layout.activity_edit_view_ai_ba)
    }

    override fun initListeners() {
        //do nothing
    }

    override fun initImageViewer() {
        val initParam = ImageViewer.InitParam()
        initParam.fitOption = ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
        widgetPool = ViewerWidget.WidgetPool(this, initParam)
    }

    override fun initViews() {
        // Mode stays UNDEFINED until the try-look consumer switches it to LOOKS.
        StatusManager.getCurrent().setMakeupMode(MakeupMode.UNDEFINED, true)
        backButton = findViewById(R.id.backButton)
        saveButton = findViewById(R.id.saveButton)
        aiBaTryLookFragment = AiBaTryLookFragment()
        val lookId = intent.getStringExtra("AI_BA_TRY_LOOK_ID")
        val args = Bundle()
        // A null or empty id is not forwarded, so the fragment then gets an empty arguments
        // bundle.
        if (!TextUtils.isEmpty(lookId)) {
            args.putString("AI_BA_TRY_LOOK_ID", lookId)
        }
        // Arguments go in now, before the consumer adds the fragment, because Android rejects
        // setArguments once a fragment's state is saved.
        aiBaTryLookFragment.setArguments(args)
        // Must follow the two findViewById calls, since the listeners are set on those lateinit
        // fields.
        setupButtons()
        disableViewer()
    }

    override fun disableViewer() {
        // Does nothing when panZoomViewer is null.
        panZoomViewer?.setEnabled(false)
    }

    override fun createTryLookConsumer(): Consumer<Any> {
        return object:Consumer<Any>{
            override fun accept(any: Any?) {
                drawers.secondDrawer.close()
                drawers.firstDrawer.close()
                supportFragmentManager.beginTransaction()
                        .replace(R.id.aiBaTryLookFragment, aiBaTryLookFragment)
                        .commitAllowingStateLoss()
                StatusManager.getCurrent().setMakeupMode(MakeupMode.LOOKS, true)
            }
        }

    }

    override fun releaseResources() {
        //do nothing
    }

    override fun getImageSource(): Any {
        // Throws NullPointerException if the launching intent has no "imageURL" extra.
        return intent.getStringExtra("imageURL")!!
    }

    override fun performBackPressed() {
        // Back presses are ignored until a look is selected in the fragment.
        if (!isTryLookReady()) {
            return
        }
        navigateBack()
    }

    private fun setupButtons() {
        backButton.setOnClickListener(callbacks.wrap(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Back is only handled when the permission check passes.
                if (PermissionChecker.check(this@AiBaEditViewActivity).pass()) {
                    performBackPressed()
                }
            }
        }))

        saveButton.setOnClickListener(callbacks.wrap(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isTryLookReady()) {
                    return
                }
                val lookId = AiBaUtils.getCurrentLookId()
                // Results come to the main thread because both callbacks start an activity or show
                // a dialog.
                AiBaUtils.loadBitmap(this@AiBaEditViewActivity, lookId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Bitmap> {
                            override fun accept(bitmap: Bitmap) {
                                // The loaded bitmap is not read here; its arrival only lets the
                                // share page open.
                                EventUnit.recordEvent()
                                val intent = Intent(this@AiBaEditViewActivity, SharePageWebViewActivity::class.java)
                                        .putExtra("HideTopBar", true)
                                        .putExtra("RedirectUrl", WebPageDownloader.getSharePageUrl())
                                        .putExtra("EVENT_PREFIX", "cosmetic")
                                startActivity(intent)
                            }
                        }, object:Consumer<Throwable>{
                            override fun accept(throwable: Throwable?) {
                                Log.e("AiBaEditViewActivity", "save image error" + throwable)
                                // Only a missing network gets a dialog; any other load error is
                                // just logged.
                                if (!YMKNetworkAPI.isNetworkAvailable()) {
                                    AlertDialog.AlertDialogBuilder(this@AiBaEditViewActivity)
                                            .setup()
                                            .setMessage(R.string.network_not_available)
                                            .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { dialog, _ ->
                                                dialog.dismiss()
                                            })
                                            .show()
                                }
                            }
                        })
            }
        }))
    }

    private fun isTryLookReady(): Boolean {
        return aiBaTryLookFragment.isLookSelected()
    }

    companion object
}

/*
 * Shows a list of recommended makeup looks and applies the one the user picks to the camera.
 * onCreateView binds the views, then onActivityCreated picks a disposable holder and starts
 * building the look items from the current recommendation response on an IO thread. When they
 * arrive on the main thread, the adapter is built, an initial look is selected, and the slide
 * animations and container click listener are wired up. Selecting a look downloads its package if
 * needed, then shows its image and applies it through the camera control. That control is set by
 * setCameraCtrl and must be set before any download succeeds.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.Callable
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.ResetIconCameraCtrl
import ui.dialogs.AlertDialog

open class AiBaTryLookFragment2 : Fragment() {
    private val LOG_TAG = "AiBaTryLookFragment"
    
    private lateinit var rootView: View
    /**
     * Bound in onCreateView; the adapter is only attached once the looks have loaded.
     */
    lateinit var aiBaTryLookRecyclerView: RecyclerView
    /**
     * Assigned only by setupAdapter after loading succeeds, so members that read it directly fail
     * with an uninitialized-property error if called earlier; isLookSelected checks this first.
     */
    lateinit var aiBaTryLookAdapter: AiBaTryLookAdapter
    /**
     * Used only when a downloaded look is applied, so it has to be assigned through setCameraCtrl
     * before then.
     */
    private lateinit var aiBaTryLookCameraCtrl : ResetIconCameraCtrl
    
    private lateinit var largeLookContainer : View
    private lateinit var largeLook : View
    
    lateinit var largeLookImage : ImageView
    private lateinit var openImageBtn : View
    private lateinit var closeImageBtn : View
    
    /**
     * Both animators are built in setupAnimations, which runs only after the looks load; the
     * container click listener that starts them is set at the same time.
     */
    private lateinit var openAnimation : ObjectAnimator
    private lateinit var closeAnimation : ObjectAnimator
    
    /**
     * Every Rx subscription of this fragment is handed to this holder through addDisposable.
     */
    lateinit var baseSupport: BaseFragmentActivity.Support
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        // Reuses the host activity's support when it is a BaseFragmentActivity, otherwise wraps
        // the activity in a new one; activity!! throws if the fragment is not attached.
        baseSupport = if (activity is BaseFragmentActivity) {
            (activity as BaseFragmentActivity).support
        } else {
            BaseFragmentActivity.Support(activity!!)
        }
        
        loadSimilarLooks()
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.ai_ba_try_look_fragment_layout, container, false)
        aiBaTryLookRecyclerView = rootView.findViewById(R.id.aiBaTryLookRecyclerView)
        largeLookContainer = rootView.findViewById(R.id.largeLookContainer)
        largeLook = rootView.findViewById(R.id.largeLook)
        largeLookImage = rootView.findViewById(R.id.largeLookImage)
        openImageBtn = rootView.findViewById(R.id.openImageBtn)
        closeImageBtn = rootView.findViewById(R.id.closeImageBtn)
        
        return rootView
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    private fun setupAnimations() {
        // Closing moves the container from its laid-out position to LARGE_LOOK_WIDTH pixels left;
        // the buttons swap only when the move ends.
        val closeMoveAnimator = ObjectAnimator.ofFloat(largeLookContainer, "translationX", 0f, -LARGE_LOOK_WIDTH.toFloat())
        closeAnimation = closeMoveAnimator.apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    openImageBtn.visibility = View.VISIBLE
                    closeImageBtn.visibility = View.INVISIBLE
                }
            })
            duration = 300
        }
        
        // Opening runs the reverse move, and the buttons swap as soon as it starts, so a quick
        // second tap sees the open button hidden and starts the close animation.
        val openMoveAnimator = ObjectAnimator.ofFloat(largeLookContainer, "translationX", -LARGE_LOOK_WIDTH.toFloat(), 0f)
        openAnimation = openMoveAnimator.apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation : Animator) {
                    openImageBtn.visibility = View.INVISIBLE
                    closeImageBtn.visibility = View.VISIBLE
                }
            })
            duration = 300
        }
    }
    
    fun setCameraCtrl(cameraCtrl: ResetIconCameraCtrl) {
        aiBaTryLookCameraCtrl = cameraCtrl
    }
    
    fun isCurrentLookSelected(): Boolean {
        // Compares the globally applied look with the adapter's selected item, so it is true only
        // when the picked look is the one in use.
        return AiBaUtils.getCurrentLookId() == aiBaTryLookAdapter.getSelectedItem().lookId
    }
    
    private fun loadSimilarLooks() {
        // Loading runs on the IO scheduler and results are handled on the main thread; on error
        // only a log is written, so no adapter, animations or click listener are set up.
        baseSupport.addDisposable(
            loadLooksSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { similarLooks ->
                        Log.debug(LOG_TAG, "prepare data success: $similarLooks")
                        
                        setupAdapter(similarLooks)
                        
                        // Must follow setupAdapter, since selecting reads and updates the adapter.
                        selectLookFromArguments()
                        
                        setupAnimations()
                        
                        // The visibility of the open button is the panel's state: visible means
                        // closed, so a tap opens, otherwise it closes.
                        largeLookContainer.setOnClickListener {
                            if (openImageBtn.visibility == View.VISIBLE) {
                                openAnimation.start()
                            } else {
                                closeAnimation.start()
                            }
                        }
                    },
                    {
                        Log.e(LOG_TAG, "prepare data error: ", it)
                    }
                )
        )
    }
    
    open fun setupAdapter(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        if (activity != null) {
            // Skipped when the fragment is detached, which leaves the adapter unassigned.
            aiBaTryLookAdapter = AiBaTryLookAdapter(activity!!, similarLooks)
            aiBaTryLookAdapter.setTriggerListener { trigger ->
                val pos = aiBaTryLookAdapter.getSelectedPosition()
                
                // Tapping the item that is already selected does nothing, so no second download or
                // apply starts; the listener returns true in both cases.
                if (pos != trigger.position) {
                    selectLook(trigger.position)
                }
                true
            }
            
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }
    
    private fun selectLookFromArguments() {
        // Defaults to the first item when the argument is missing or null, or when indexOfLook
        // gives a negative index; for example, a lookId not found at -1 keeps position 0.
        var initialPosition = 0
        arguments?.let { args ->
            if (args.containsKey("AI_BA_TRY_LOOK_ID")) {
                args.getString("AI_BA_TRY_LOOK_ID")?.let { lookId ->
                    val position = aiBaTryLookAdapter.indexOfLook(lookId)
                    if (position >= 0) {
                        initialPosition = position
                    }
                }
            }
        }
        
        selectLook(initialPosition)
    }
    
    open fun selectLook(position: Int) {
        // The selection, scroll and debug label change at once, before the download, so the list
        // shows the new pick even if downloading later fails.
        aiBaTryLookAdapter.selectItem(position)
        val selectedItem = aiBaTryLookAdapter.getSelectedItem()
        
        RecyclerViewHelper.scrollToPosition(aiBaTryLookRecyclerView, position)
        
        showDebugLookId(selectedItem.lookId)
        
        // The progress listener holds the list only weakly, so a pending download does not keep
        // the view alive.
        val progressIndicatorWeakRef = WeakReference<RecyclerView>(aiBaTryLookRecyclerView)
        
        baseSupport.addDisposable(
            aiBaTryLookAdapter.downloadLookIfNeeded(
                activity!!,
                selectedItem.lookId,
                selectedItem.zipUrl,
                aiBaTryLookAdapter.WeakProgressListener(progressIndicatorWeakRef, selectedItem.lookId)
            )
                .subscribe(
                    { lookId ->
                        if (!TextUtils.isEmpty(lookId)) {
                            // An empty lookId from the download is ignored: neither the large
                            // image nor the look changes.
                            GlideApp.with(activity!!)
                                .load(selectedItem.imageUrl)
                                .transition(DrawableTransitionOptions().crossFade())
                                .into(largeLookImage)
                            
                            Log.debug(LOG_TAG, "use look with lookId: $lookId")
                            
                            // Applies the id returned by the download rather than
                            // selectedItem.lookId.
                            this@AiBaTryLookFragment2.aiBaTryLookAdapter.applyLook(
                                activity!!,
                                aiBaTryLookCameraCtrl,
                                lookId!!
                            )
                        }
                    },
                    {
                        // When the network is available the error is only logged and the list
                        // keeps the failed pick selected.
                        Log.e(LOG_TAG, "use look error: ", it)
                        
                        // Offline: fall back to the look that is currently applied
                        if (!YMKNetworkAPI.isNetworkAvailable()) {
                            // Moves the list selection back to the index of the look in use, so
                            // the list matches what the camera shows.
                            val currentPosition = aiBaTryLookAdapter.indexOfLook(AiBaUtils.getCurrentLookId())
                            aiBaTryLookAdapter.selectItem(currentPosition)
                            
                            AlertDialog.AlertDialogBuilder(activity!!).withDefaults()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok, { dialog: DialogInterface, which: Int ->
                                    dialog.dismiss()
                                })
                                .show()
                        }
                    }
                )
        )
    }
    
    fun showDebugLookId(lookId: String) {
        // Shown only when the test configuration enables SKU debug info; nothing here hides the
        // label again.
        if (TestConfigHelper.getInstance().isShowSkuDebugInfo()) {
            rootView.findViewById<TextView>(R.id.debugMessage).apply {
                visibility = View.VISIBLE
                text = "Look id: $lookId"
            }
        }
    }
    
    // Builds the look items from the current recommendation response, unless it is the default one
    private fun loadLooksSingle(): Single<List<AiBaTryLookAdapter.LookItem>> {
        return Single.fromCallable<List<AiBaTryLookAdapter.LookItem>>(Callable {
            val similarLooks = ArrayList<AiBaTryLookAdapter.LookItem>()
            // With the default response the list stays empty and is still handed to the adapter.
            if (AiBaUtils.getCurrentResponse() != AiBaUtils.getDefaultResponse()) {
                val currentResponse = AiBaUtils.getCurrentResponse()
                
                val basePath = currentResponse.basePath
                for (look in currentResponse.recommendations) {
                    val lookId = look.id.toString()
                    // Similarity is truncated, not rounded, to a whole percent: 0.876 gives 87.6,
                    // which becomes 87.
                    val percent = (look.similarity.toFloat() * 100).toInt()
                    // Thumbnail and zip paths are joined to the base path with plain string
                    // concatenation; base "b/" and thumbnail "t.jpg" give "b/t.jpg".
                    val thumb = basePath + look.smallThumbnail
                    val zipUrl = basePath + look.zipUrl
                    
                    similarLooks.add(
                        AiBaTryLookAdapter.LookItem(lookId, thumb, percent, zipUrl)
                    )
                }
            }
            
            similarLooks
        })
    }
    
    /** Whether a look of the list is selected; before the list is set up none is. */
    fun isLookSelected(): Boolean {
        return ::aiBaTryLookAdapter.isInitialized && aiBaTryLookAdapter.selectedPosition != RecyclerView.NO_POSITION
    }

    companion object {
        
        /**
         * Pixel size of the dimension resource, read once when the companion object is first
         * initialized and then shared by both slide animations.
         */
        private val LARGE_LOOK_WIDTH = ResourceUtils.getDimensionPixelSize(R.dimen.t95dp)
    }
}

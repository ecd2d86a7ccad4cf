/*
 * Builds the edit-mode try-look list and reacts to selection. Tapping a different item selects it
 * and scrolls to it. It also starts a download of that look if needed. Once a non-empty id comes
 * back, the large image is loaded and the look is applied through AiBaTryLookEditAdapter. When the
 * download fails while offline, the selection reverts to the last applied look and an alert is
 * shown.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.text.TextUtils
import com.pf.common.glide.module.GlideLoader
import com.pf.common.utility.Log
import java.lang.ref.WeakReference
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter
import ui.dialogs.AlertDialog

class AiBaTryLookFragment : AiBaTryLookFragment2() {

    /**
     * Does nothing while the fragment is detached. The adapter must be an AiBaTryLookEditAdapter
     * because selectLook casts it.
     */
    override fun setupAdapter(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        if (activity != null) {
            val activity = activity!!
            aiBaTryLookAdapter = AiBaTryLookEditAdapter(activity, similarLooks)
            aiBaTryLookAdapter.setTriggerListener(object : BaseRecyclerAdapter.TriggerListener {
                override fun onTrigger(sender: BaseRecyclerAdapter.BaseViewHolder?): Boolean {
                    val selectedPosition = aiBaTryLookAdapter.selectedPosition
                    // Tapping the already selected item starts no new download.
                    if (selectedPosition != sender!!.position) {
                        selectLook(sender.position)
                    }
                    return true
                }
            })
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    override fun selectLook(position: Int) {
        // The position is set first so selectedItem reflects it.
        aiBaTryLookAdapter.selectedPosition = position
        val selectedLook = aiBaTryLookAdapter.selectedItem
        RecyclerViewHelper.scrollToPosition(aiBaTryLookRecyclerView, position)
        showDebugLookId(selectedLook.lookId)
        // The subscription is tied to baseSupport's disposables. The progress listener holds the
        // recycler view only weakly.
        baseSupport.addDisposable((aiBaTryLookAdapter as AiBaTryLookEditAdapter)
            .downloadLookIfNeeded(activity!!, selectedLook.lookId, selectedLook.zipUrl, aiBaTryLookAdapter.WeakProgressListener(
                WeakReference(aiBaTryLookRecyclerView), selectedLook.lookId))
            .subscribe(io.reactivex.functions.Consumer<String> { downloadedLookId ->
                if (!TextUtils.isEmpty(downloadedLookId)) {

                    // An empty id means no look is ready, so the image and the current look stay
                    // unchanged.
                    GlideLoader.with(activity!!)
                        .load(selectedLook.imageUrl)
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .into(largeLookImage)

                    Log.d("AiBaTryLookFragment", "use look with lookId: $downloadedLookId")
                    (aiBaTryLookAdapter as AiBaTryLookEditAdapter).applyLook(activity!!, downloadedLookId!!)
                }
            }, io.reactivex.functions.Consumer<Throwable> { throwable ->
                Log.e("AiBaTryLookFragment", "use look error: ", throwable)
                // Only offline failures restore the previous selection and alert. Other errors are
                // just logged.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    val lastPosition = aiBaTryLookAdapter.indexOfLook(AiBaUtils.getCurrentLookId())
                    aiBaTryLookAdapter.selectedPosition = lastPosition
                    AlertDialog.AlertDialogBuilder(activity!!)
                        .applyDefaults()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, DismissClickListener)
                        .show()
                }
            }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

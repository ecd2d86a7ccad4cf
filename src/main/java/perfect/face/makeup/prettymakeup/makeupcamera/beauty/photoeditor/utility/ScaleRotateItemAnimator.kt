/*
 * Animates RecyclerView items on top of FlexibleItemAnimator. Added items grow from scale 0 to 1
 * and removed items shrink to 0, both using the given interpolator and a start delay that grows
 * with the item's index. If a rotation source is set, items also take its rotation before add,
 * remove and move. Holders passed in must be non-null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility

import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.animation.Interpolator

import com.pf.common.utility.RotationProvider

class ScaleRotateItemAnimator(interpolator: Interpolator) : eu.davidea.flexibleadapter.common.FlexibleItemAnimator() {

    private var rotationSource: RotationProvider? = null

    init {
        // This is an inherited field, read by both the add and the remove animations.
        mInterpolator = interpolator
    }

    fun addListener(listener: RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) {
        // isRunning registers the listener, which runs once no item animations remain, or at once
        // if none are running.
        this.isRunning(listener)
    }

    override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder?): Boolean {
        if (rotationSource != null) holder!!.itemView.setRotation(rotationSource!!.getRotation())
        return true
    }

    override fun onAddStarting(holder: RecyclerView.ViewHolder?) {
        if (rotationSource != null) holder!!.itemView.setRotation(rotationSource!!.getRotation())
    }

    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder?, index: Int) {
        // Removals are staggered by 10 ms per index, so index 4 starts after 40 ms.
        ViewCompat.animate(holder!!.itemView)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setStartDelay(index.toLong() * 10)
                .setListener(eu.davidea.flexibleadapter.common.FlexibleItemAnimator.DefaultRemoveVpaListener(holder))
                .start()
    }

    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder?): Boolean {
        // Starting at scale 0 keeps the item hidden until animateAddImpl grows it, staggered by 50
        // ms per index (index 3 waits 150 ms).
        holder!!.itemView.setScaleX(0f)
        holder!!.itemView.setScaleY(0f)
        if (rotationSource != null) holder!!.itemView.setRotation(rotationSource!!.getRotation())
        return true
    }

    override fun animateAddImpl(holder: RecyclerView.ViewHolder?, index: Int) {
        ViewCompat.animate(holder!!.itemView)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setStartDelay(index.toLong() * 50)
                .setListener(eu.davidea.flexibleadapter.common.FlexibleItemAnimator.DefaultAddVpaListener(holder))
                .start()
    }

    override fun onMoveStarting(holder: RecyclerView.ViewHolder?) {
        if (rotationSource != null) holder!!.itemView.setRotation(rotationSource!!.getRotation())
    }
}

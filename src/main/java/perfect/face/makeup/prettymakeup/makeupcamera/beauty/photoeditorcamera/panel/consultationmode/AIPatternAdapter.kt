/*
 * A list adapter that shows pattern thumbnails in a single view type. Items are set at
 * construction; each bind marks the selected position and loads the pattern's thumbnail with
 * Glide, either from the app assets through a file-scheme URI or from a file on disk keyed by its
 * modification time. isDownloaded lets callers check, by position, whether a pattern exists
 * locally before using it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.signature.ObjectKey
import com.pf.common.glide.module.GlideApp
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.pf.common.utility.AssetUtils
import com.pf.common.utility.ViewGroupHelper
import com.pf.ymk.model.YMKPrimitiveData
import java.io.File
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.BaseViewHolder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter

class AIPatternAdapter(activity: Activity, items: List<AIPatternAdapter.AIPatternItem>)
    : ListAdapter<AIPatternAdapter.AIPatternItem, AIPatternAdapter.AIPatternViewHolder>(activity, listOf(*AIPatternAdapter.ViewType.values())) {

    /**
     * Items are loaded at construction so the adapter has content before the first layout.
     */
    init {
        replaceItems(items)
    }

    /**
     * Every position uses the one PATTERN type, matching the single entry passed to the base
     * constructor.
     */
    override fun getItemViewType(position: Int): Int {
        return ViewType.PATTERN.ordinal
    }

    override fun onBindViewHolder(holder: AIPatternViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Activated and selected are both set from the same check, so a selector keyed on either
        // state reflects the current selection.
        holder.itemView.isActivated = isSelectedPosition(position)
        holder.itemView.isSelected = isSelectedPosition(position)
        val item = getItem(position)
        holder.bind(item as AIPatternItem)
    }

    /**
     * Whether the pattern at the position is available on the device, so an effect can be built
     * from it: the position is valid and the pattern was found in the local data.
     */
    fun isDownloaded(position: Int): Boolean {
        // Out-of-range positions, such as -1 or position equal to itemCount, count as not
        // downloaded.
        if (position < 0 || position >= itemCount) return false
        val pattern = getItem(position).pattern
        // A pattern is unavailable if it is the NONE instance or its id is null or empty.
        return pattern !== YMKPrimitiveData.Pattern.NONE && !pattern.patternId.isNullOrEmpty()
    }

    enum class ViewType : ViewTypeFactory<AIPatternViewHolder> {
        PATTERN {
            override fun createViewHolder(inflater: LayoutInflater, group: ViewGroup) = createPatternViewHolder(inflater, group)

            private fun createPatternViewHolder(inflater: LayoutInflater, parent: ViewGroup): AIPatternViewHolder {
                // The parent's context is used and the passed inflater is ignored; attachToRoot is
                // false because the RecyclerView attaches the view itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pattern, parent, false)
                return AIPatternViewHolder(view)
            }
        }
    }

    class AIPatternViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val templateImage: ImageView = itemView.findViewById(R.id.panel_beautify_template_button_image)
        private val newIconImage: ImageView = itemView.findViewById(R.id.panel_beautify_template_new_icon)
        private val closeIconImage: ImageView = itemView.findViewById(R.id.panel_beautify_template_close_icon)
        private val buttonContainer: View = itemView.findViewById(R.id.item_button_container)

        fun bind(item: AIPatternItem) {
            // The extra icons and button container are hidden on every bind because recycled
            // holders may carry earlier state.
            ViewGroupHelper.of(newIconImage, closeIconImage, buttonContainer).setVisibility(View.GONE)
            val requestManager = GlideApp.with(this.itemView)

            val imageFilePath = item.pattern.thumbnail
            // Asset paths are rewritten to a file-scheme URI before loading.
            val glideRequest : RequestBuilder<Drawable> = if(AssetUtils.isAssetsPath(imageFilePath)) {
                requestManager.load(Uri.parse(AssetUtils.assetsToFileScheme(imageFilePath)))
            }
            else {
                val file = File(imageFilePath)
                requestManager.load(file)
                        .apply(RequestOptions.signatureOf(ObjectKey(file.lastModified())))
            }
            glideRequest.into(templateImage)

        }
    }

    /**
     * Wraps a single pattern as a list item.
     */
    class AIPatternItem(val pattern: YMKPrimitiveData.Pattern): ListAdapter.ListItem
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter

/**
 * Grid of the looks recommended for the user's photo: each row shows the look thumbnail and how
 * similar it is, in percent. Items are numbered from 1 in list order (their unique id), and one
 * item at a time is selected.
 */
class AiResultPageAdapter(activity: Activity, items: List<Item>)
    : ListAdapter<AiResultPageAdapter.Item, AiResultPageAdapter.ViewHolder>(activity, ViewType.values().toList()) {

    init {
        // Ids are set before the items are handed on; three items get 1, 2 and 3. An item put in
        // another adapter gets a new id.
        items.forEachIndexed { index, item -> item.uniqueId = index + 1 }
        replaceItems(items)
    }

    /**
     * The only view type; its ordinal matches its place in ViewType.values(), the list given to
     * the base class.
     */
    override fun getItemViewType(position: Int): Int = ViewType.SIMILAR_LOOK.ordinal

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = getItem(position)
        holder.itemView.isSelected = position == selectedPosition
        // Both states are set so the layout's selectors can use either one.
        holder.itemView.isActivated = position == selectedPosition
        holder.bind(item)
    }

    /** Selects the item with the unique id; ids out of range clear the selection. */
    fun selectItemById(uniqueId: Int) {
        // Ids start at 1, so id 1 is position 0; id 0 or an id above itemCount clears the
        // selection.
        val position = uniqueId - 1
        if (position in 0 until itemCount) {
            setSelectedPosition(position)
        } else {
            clearSelection()
        }
    }

    /** The selected item, or null when nothing is selected. */
    fun getSelectedItemOrNull(): Item? = if (selectedPosition in 0 until itemCount) getItem(selectedPosition) else null

    /** One recommended look: the look id, its similarity in percent, its thumbnail and post. */
    class ItemData(val lookId: String, val similarity: Int, val thumbnailUrl: String, val postId: String) {
        override fun toString(): String = "ItemData(lookId=$lookId, similarity=$similarity, thumbnailUrl=$thumbnailUrl, postId=$postId)"
    }

    class Item(val data: ItemData) : ListAdapter.ListItem {
        /** 1-based position in the adapter; 0 until the item is put in an adapter. */
        var uniqueId: Int = 0
            /**
             * Set only inside this module, as the init block does.
             */
            internal set

        override fun toString(): String = "Item(uniqueId=$uniqueId, data=$data)"
    }

    enum class ViewType : BaseRecyclerAdapter.ViewTypeFactory<ViewHolder> {
        SIMILAR_LOOK {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
                return ViewHolder(inflater.inflate(R.layout.item_ai_ba_try_look, parent, false))
            }
        }
    }

    class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView, false) {
        private val imageView: ImageView = itemView.findViewById(R.id.similarLookImage)
        private val percentText: TextView = itemView.findViewById(R.id.similarPercentText)
        private val progressContainer: View = itemView.findViewById(R.id.progressBarContainer)

        /** The unique id of the bound item, or 0 when nothing is bound. */
        var uniqueId: Int = 0
            /**
             * Set only by bind.
             */
            private set

        fun bind(item: Item) {
            uniqueId = item.uniqueId
            // Result rows never download anything, so the progress part stays hidden.
            progressContainer.visibility = View.GONE
            // Loading into an ImageView replaces that view's earlier request, so a recycled row
            // does not show the old thumbnail. The placeholder shows until the thumbnail arrives.
            Glide.with(imageView).load(item.data.thumbnailUrl)
                    .apply(RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView)
            // The similarity is shown as is: 87 becomes "87%".
            percentText.text = "${item.data.similarity}%"
        }
    }
}

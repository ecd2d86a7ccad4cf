/*
 * Shows a RecyclerView list with one row per palette id, each row giving the brand, product and
 * item names of the SKU that palette belongs to. The unit finds the list in the given root view
 * and gives it an adapter built from the beauty mode and the ids. The adapter wraps each id in a
 * PaletteItem that starts with a shared empty sentinel. On the first bind, the row is hidden and
 * its info is built on an IO thread by the companion helpers. The result is stored in the item on
 * the main thread and the row is rebound, which then shows its texts.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pf.common.rx.RxObservers
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter

class MultiProductItemInfoUnit(activity: Activity, beautyMode: BeautyMode, root: View?,
                               paletteIds: List<String>, showBrand: Boolean) {
    /**
     * root must not be null, or this throws a NullPointerException; a root without the
     * productItemsInfo view gives a null list, which init, show and hide then skip.
     */
    private val recyclerView = root!!.findViewById<RecyclerView>(R.id.productItemsInfo)

    init {
        recyclerView?.adapter = MultiProductItemInfoAdapter(activity, beautyMode, paletteIds, showBrand)
    }

    fun show() {
        recyclerView?.visibility = View.VISIBLE
    }

    fun hide() {
        // INVISIBLE, unlike GONE, keeps the list's space in the layout.
        recyclerView?.visibility = View.INVISIBLE
    }

    class MultiProductItemInfoAdapter(activity: Activity,
                                      private val beautyMode: BeautyMode,
                                      paletteIds: Collection<String>,
                                      private val showBrand: Boolean) : ListAdapter<MultiProductItemInfoAdapter.PaletteItem, MultiProductItemInfoAdapter.ProductItemViewHolder>(activity, ViewType.values().toList()) {
        init {
            loadItems(paletteIds)
        }

        private fun loadItems(paletteIds: Collection<String>) {
            val paletteItems = ArrayList<PaletteItem>()
            // An empty id list gives no rows; each id, duplicates included, becomes its own row.
            if (!CollectionUtils.isEmpty(paletteIds)) {
                for (paletteId in paletteIds) {
                    paletteItems.add(PaletteItem(paletteId, beautyMode))
                }
            }
            replaceItems(paletteItems)
        }

        override fun onBindViewHolder(holder: ProductItemViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)

            val item = getItem(position)

            bindItem(holder, item, position)
        }

        fun bindItem(holder: ProductItemViewHolder, item: PaletteItem, position: Int) {
            // The check below is by reference, since ProductItemInfo defines no equals: only the
            // shared sentinel starts a load, so a built info whose strings are all empty still
            // counts as loaded and is not fetched again.
            val itemInfo = item.itemInfo
            // Product info is loaded in the background the first time the item is bound.
            if (itemInfo == ProductItemInfo.emptyInfo) {
                // The cast requires the activity to be a BaseFragmentActivity, or it throws
                // ClassCastException; the session opened here is closed in doFinally whether the
                // load succeeds or fails.
                val session = (activity as BaseFragmentActivity).openEmptySession()

                // The row stays hidden while loading, so a recycled holder's old texts are not
                // shown in the meantime.
                holder.itemView.visibility = View.INVISIBLE

                // buildItemInfo runs its database and SKU lookups on the IO scheduler; the result
                // is delivered on the main thread, where the item and adapter are updated.
                Single.fromCallable(Callable { buildItemInfo(item.beautyMode, item.paletteId) })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(Action { session.close() })
                        .subscribe(RxObservers.fromConsumer(
                                object : Consumer<ProductItemInfo> {
                                    override fun accept(productInfo: ProductItemInfo) {
                                        // The info is stored before notifying, so the rebind at
                                        // this position takes the else branch and makes the row
                                        // visible.
                                        item.itemInfo = productInfo

                                        notifyItemChanged(position)
                                    }

                                }
                        ))
            } else {
                holder.itemView.visibility = View.VISIBLE

                bindTexts(holder, itemInfo)
            }
        }

        private fun bindTexts(holder: ProductItemViewHolder, itemInfo: ProductItemInfo) {
            // The brand shows only when the unit was created with showBrand and the name is not
            // empty; each empty line is set to GONE so the remaining lines close up.
            if (showBrand && !TextUtils.isEmpty(itemInfo.brandName)) {
                holder.brandNameView.text = itemInfo.brandName
                holder.brandNameView.visibility = View.VISIBLE
            } else {
                holder.brandNameView.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(itemInfo.productName)) {
                holder.productNameView.text = itemInfo.productName
                holder.productNameView.visibility = View.VISIBLE
            } else {
                holder.productNameView.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(itemInfo.itemName)) {
                holder.itemNameView.text = itemInfo.itemName
                holder.itemNameView.visibility = View.VISIBLE
            } else {
                holder.itemNameView.visibility = View.GONE
            }
        }

        /**
         * Every row uses the single PRODUCT_ITEM type.
         */
        override fun getItemViewType(position: Int): Int {
            return ViewType.PRODUCT_ITEM.ordinal
        }

        enum class ViewType : BaseRecyclerAdapter.ViewTypeFactory<ProductItemViewHolder> {
            PRODUCT_ITEM {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductItemViewHolder {
                    return inflateHolder(inflater, parent)
                }

                fun inflateHolder(inflater: LayoutInflater, parent: ViewGroup): ProductItemViewHolder {
                    // attachToRoot is false because RecyclerView adds the row view itself; parent
                    // only supplies the layout params.
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.unit_multi_product_item_info, parent, false)
                    return ProductItemViewHolder(itemView)
                }
            }
        }

        class PaletteItem(val paletteId: String, val beautyMode: BeautyMode) : ListAdapter.ListItem {
            /**
             * Holds the shared sentinel until the built info replaces it on the main thread.
             */
            var itemInfo: ProductItemInfo = ProductItemInfo.emptyInfo
                set(itemInfo) {
                    field = itemInfo
                }
        }

        class ProductItemViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView, false) {
            /**
             * The three text views are looked up once per holder and reused on every bind.
             */
            val brandNameView: TextView = findView(R.id.productBrandName)
            val productNameView: TextView = findView(R.id.productName)
            val itemNameView: TextView = findView(R.id.productItemName)
        }
    }

    class ProductItemInfo(private val metadata: SkuMetadata,
                          val itemName: String,
                          val productName: String,
                          val brandName: String,
                          private val featureType: String) {
        companion object {
            /**
             * A single shared instance that bindItem compares by reference to mean the info is not
             * loaded yet.
             */
            private val EMPTY: ProductItemInfo = ProductItemInfo(SkuManager2.PERFECT_SKU, "", "", "", "")

            val emptyInfo: ProductItemInfo
                get() = EMPTY
        }
    }

    companion object {

        /**
         * Runs off the main thread. With guid "Perfect", or an empty guid or paletteId, all three
         * names come back empty. Otherwise the item name comes from the data handler, or from
         * resolveLabel when that name is empty. The product name is the SKU's long name or,
         * failing that, its short name, and the brand is the vendor.
         */
        private fun buildItemInfo(beautyMode: BeautyMode, paletteId: String): ProductItemInfo {
            val featureType = beautyMode.featureType.toString()
            val metadata = SkuManager2.getDataHandler().getSkuMetadata(featureType, paletteId, SkuController.skuWhiteListIds())
            val skuGuid = metadata.guid

            var mFeatureType = ""
            var itemName = ""
            var productName = ""
            var brandName = ""
            if ("Perfect" == skuGuid || TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(paletteId)) {
                // The built-in SKU and blank ids carry no product details.
            } else {
                mFeatureType = beautyMode.featureType.toString()
                itemName = SkuManager2.getDataHandler().getItemName(skuGuid, paletteId, SkuController.isInWhiteList(skuGuid))
                if (TextUtils.isEmpty(itemName)) {
                    itemName = resolveLabel(beautyMode, skuGuid, paletteId)
                }

                productName = skuDisplayName(metadata)
                brandName = metadata.vendor
            }

            return ProductItemInfo(metadata, itemName, productName, brandName, mFeatureType)
        }

        /**
         * Picks the label source by beauty mode. Color modes use the palette's color number, and
         * accessory modes use the localized pattern name. FACE_CONTOUR, EYE_SHADOW, EYE_CONTACT
         * and every other mode use the data handler's palette display name. For example, LIP_STICK
         * with no palette row gives an empty string.
         */
        private fun resolveLabel(beautyMode: BeautyMode, skuGuid: String, paletteId: String): String {
            return when (beautyMode) {
                BeautyMode.BLUSH,
                BeautyMode.SKIN_TONER,
                BeautyMode.EYE_LINES,
                BeautyMode.EYE_LASHES,
                BeautyMode.EYE_BROW,
                BeautyMode.LIP_STICK,
                BeautyMode.HAIR_DYE -> colorNumberOf(paletteId)
                BeautyMode.WIG,
                BeautyMode.EYE_WEAR,
                BeautyMode.HAIR_BAND,
                BeautyMode.NECKLACE,
                BeautyMode.EARRINGS,
                BeautyMode.HAT -> localizedNameOf(paletteId)
                BeautyMode.FACE_CONTOUR,
                BeautyMode.EYE_SHADOW,
                BeautyMode.EYE_CONTACT -> SkuManager2.getDataHandler().getPaletteDisplayName(skuGuid, paletteId, SkuController.isInWhiteList(skuGuid))
                else -> SkuManager2.getDataHandler().getPaletteDisplayName(skuGuid, paletteId, SkuController.isInWhiteList(skuGuid))
            }
        }

        private fun skuDisplayName(metadata: SkuMetadata): String {
            var productName = metadata.longName
            // Example: longName "" and name "Matte Red" give "Matte Red"; if both are empty the
            // result is empty and bindTexts hides the product line.
            if (TextUtils.isEmpty(productName)) {
                productName = metadata.name
            }
            return productName
        }

        private fun colorNumberOf(paletteId: String): String {
            // A missing palette row yields an empty label rather than null.
            val paletteInfo = PaletteInfoDao.query(AppContextHolder.getReadableDatabase(), paletteId)
            return if (null == paletteInfo) "" else paletteInfo.colorNumber
        }

        private fun localizedNameOf(paletteId: String): String {
            val patternInfo = PatternInfoDao.query(AppContextHolder.getReadableDatabase(), paletteId)
            return if (null != patternInfo) {
                // The pattern's stored name is wrapped in LocalizedText and its localeText is
                // returned; no pattern row gives an empty string.
                PanelDataCenter.LocalizedText(patternInfo.name).localeText
            } else ""
        }
    }
}

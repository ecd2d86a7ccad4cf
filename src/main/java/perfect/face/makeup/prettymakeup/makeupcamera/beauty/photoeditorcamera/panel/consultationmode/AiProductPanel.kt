package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.text.TextUtils
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter

/**
 * Consultation panel that shows every AI product together; triggering any item selects and applies
 * all of them.
 */
class AiProductPanel : AIProductBasePanel() {

    private var mViewCache: HashMap<*, *>? = null


    /**
     * Replaces the single-item selection with an all-or-nothing rule on the product adapter.
     */
    override fun setupProductSelection() {
        productAdapter?.setTriggerListener(object : BaseRecyclerAdapter.TriggerListener {
            override fun onTrigger(vh: BaseRecyclerAdapter.BaseViewHolder): Boolean {
                val selectedItems = productAdapter?.getSelectedPositions()
                val selectedCount = selectedItems?.size
                val totalCount = productAdapter?.getItemCount()

                // 如果已选中的数量等于总数量，则返回 true，不继续执行后续操作
                // Return true and stop further actions if the number of selected items equals the total number of items
                if (selectedCount == totalCount) {
                    // Everything is already selected, so the trigger is consumed without
                    // reapplying effects.
                    return true
                }

                // 用于存储受影响的位置
                // Used to store affected positions
                val clickedPos = ArrayList<Int>()

                // 遍历所有产品并添加到已应用的产品列表中
                // Iterate through all products and add them to the list of applied products
                for (i in 0..<productAdapter!!.getItemCount()) {
                    clickedPos.add(i)
                    val productID = productAdapter?.getItem(i)?.paletteId ?: ""
                    // Empty palette ids are skipped and duplicates are not added again, so
                    // repeated triggers leave appliedProducts unchanged.
                    if (!TextUtils.isEmpty(productID) && !appliedProducts.contains(productID)) {
                        appliedProducts.add(productID)
                    }
                }

                // 如果已选中的项列表为空或已选中的项数量小于总数，则全部选中并应用效果
                // If the selected items list is empty or the number of selected items is less than the total number,
                // select all and apply effects
                if (CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions()) || productAdapter!!.getSelectedPositions().size < clickedPos.size) {
                    productAdapter!!.selectPositions(clickedPos)
                    applyEffects(true)

                    // Applying the whole set moves selection away from any single pattern, so the
                    // pattern button is cleared.
                    setPatternButtonSelected(false)
                }

                // 返回 true 表示事件已处理
                // Return true to indicate the event has been handled
                return true
            }

        })
    }

    override fun getFilteredProducts(): List<AIProductAdapter.ProductItem> {
        val order = arrayOf(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH)
        // The cast assumes the shared list is mutable; sorting happens in place on that list.
        val mutableList = AIProductBasePanel.getRecommendedProducts() as MutableList<AIProductAdapter.ProductItem>
        // Eye shadow first, then lipstick, then blush; any other mode gets index -1 and sorts
        // ahead of all three.
        mutableList.sortWith(ProductOrderComparator(order))

        return mutableList
    }


    /**
     * 重写方法，控制子菜单显示
     * @return 返回 false，不显示子菜单
     */
    override fun isSubMenuVisible(): Boolean {
        return false
    }

    /**
     * Orders products by the position of their beauty mode in the given array; equal modes keep a
     * result of 0.
     */
    class ProductOrderComparator(private val order: Array<BeautyMode>) : Comparator<AIProductAdapter.ProductItem> {
        override fun compare(o1: AIProductAdapter.ProductItem, o2: AIProductAdapter.ProductItem): Int {
            // 获取第一个产品的索引
            // Get the index of the first product
            val index1 = order.indexOf(o1.beautyMode)
            // 获取第二个产品的索引
            // Get the index of the second product
            val index2 = order.indexOf(o2.beautyMode)

            return if (index1 > index2) {
                // 如果第一个产品的索引大于第二个，返回 1
                // If the first product's index is greater, return 1
                1
            } else if (index1 < index2) {
                // 如果第一个产品的索引小于第二个，返回 -1
                // If the first product's index is less, return -1
                -1
            } else {
                // 如果索引相同，返回 0
                // If the indices are the same, return 0
                0
            }
        }

    }

    override fun clearViewCache() {
        mViewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}

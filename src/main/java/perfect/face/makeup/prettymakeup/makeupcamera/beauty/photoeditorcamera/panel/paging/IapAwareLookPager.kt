/*
 * Produces the ordered list of look GUIDs for the live camera's look panel, taking one of two
 * paths depending on whether the IAP purchase is active. Without a purchase it lists promoted
 * collections. With one it merges downloadable collections, premium looks and favorites from
 * several sources. Both load paths add collection payloads to the shared `panelState`, and only
 * the purchased path clears it and fills its premium and favorite lists. `checkItemsChanged` later
 * compares a fresh count of the expected IDs with the enabled items already in the panel, to
 * decide whether a reload is needed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.LookType
import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.functions.Function4
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.CollectionDownloader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPPromotionHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapManager
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapCollectionHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapCollectionHelper.CollectionPayload
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView
import java.util.Comparator

class IapAwareLookPager(panel: LookPanelState, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.LookItem>(panel, cameraCtrl) {

    override fun loadLooks(): Single<List<String>> {
        if (!IAPInfo.getInstance().isPurchased) {
            // Errors from the IAP refresh are turned into completion, so a failed refresh still
            // emits the promoted items instead of failing the whole load.
            return IapManager.getInstance().refresh().onErrorComplete().andThen(Single.just(IAPPromotionHelper.getPromotedItems()))
                    .flatMap { collectionData ->
                        panelState.collectionPayloads.addAll(collectionData)
                        // GUIDs keep the order of the promoted items, and no divider or premium
                        // looks are added on this path.
                        val allGUIDs = ArrayList<String>()
                        collectionData.forEach { b -> allGUIDs.add(b.payload.collectionGUID) }
                        Single.just(allGUIDs)
                    }
        }
        // The four sources are combined only when all of them succeed; if any one fails, the whole
        // load fails.
        return Single.zip(
                IapCollectionHelper.getCollections(),
                Single.just(PreferenceHelper.getInplacePromoteCollection()),
                IapCollectionHelper.getCollectionGuids(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                PanelDataCenter.getFavoriteLooks(getSourceTypeNames()),
                Function4<Collection<CollectionPayload>, List<String>, Collection<String>, List<String>, List<String>>
                { collectionData, inplacePromoteCollection, premiumLooks, favoriteLooks ->
                    panelState.clear()

                    val allGUIDs = ArrayList<String>()
                    (collectionData as MutableList<CollectionPayload>).sortWith(InplaceOrderComparator(inplacePromoteCollection))
                    collectionData.forEach { b ->
                                panelState.collectionPayloads.add(b)
                                allGUIDs.add(b.payload.collectionGUID)
                            }

                    if (!CollectionUtils.isEmpty(premiumLooks) && !CollectionUtils.isEmpty(collectionData)) {
                        // The divider marker is added only when both collections and premium looks
                        // exist, so it always sits between the two groups and never at either end.
                        allGUIDs.add("collection_divider")
                    }
                    panelState.premiumLooks.addAll(premiumLooks)
                    panelState.favoriteLooks.addAll(favoriteLooks)
                    allGUIDs.addAll(premiumLooks)
                    allGUIDs
                }
        )
    }

    /**
     * Blocks on `collectEnabledIds` and the premium GUID lookup, then compares the two totals with
     * the enabled panel count; for example, 3 enabled collections plus 2 premium GUIDs against 5
     * enabled items gives false.
     */
    override fun checkItemsChanged(): Single<Boolean> {
        val ids = ArrayList<Any>()
        ids.addAll(collectEnabledIds())
        ids.addAll(IapCollectionHelper.getCollectionGuids(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)).blockingGet())
        return Single.just(ids.size != cleanupDivider())
    }

    /**
     * Blocks on collection and download queries, so it should not run on the main thread.
     */
    override fun collectEnabledIds():List<String> {
        val ret = ArrayList<String>()
        if (IAPInfo.getInstance().isPurchased) {
            val collections = IapCollectionHelper.getCollections().blockingGet()
            val show = PreferenceHelper.getInplacePromoteCollection()
            for (data in collections) {
                val guid = data.payload.collectionGUID
                val downloaded = CollectionDownloader.isCollectionDownloaded(guid).blockingGet()
                // A collection missing from the in-place promote list is always enabled, while one
                // listed there counts only once it has been downloaded.
                if (!show.contains(guid)) {
                    ret.add(guid)
                } else if (downloaded) {
                    ret.add(guid)
                }
            }
        } else {
            val collections = IAPPromotionHelper.getPromotedItems()
            for (data in collections) {
                ret.add(data.payload.collectionGUID)
            }
        }
        return ret
    }

    // Counts the enabled collection and downloaded looks currently in the panel.
    private fun cleanupDivider(): Int {
        var count = 0
        for (i in 0 until panelSize) {
            val lookItem = getLookItem(i)
            // The safe call makes a null item fail both type checks, so the non-null `isEnabled`
            // access below only runs for non-null items.
            if (lookItem?.lookType == LookType.MAKEUP_COLLECTION || lookItem?.lookType == LookType.DOWNLOADED) {
                if (lookItem.isEnabled) {
                    count++
                }
            }
        }
        return count
    }

    override fun getSourceTypeNames(): List<String> {
        return Lists.newArrayList(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name,
                YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name)
    }

    override fun isDeleteMode(): Boolean {
        return true
    }

    /**
     * `indexOf` returns -1 for a GUID that is not in the list, so unlisted collections sort ahead
     * of listed ones. For example, with the list [A, B], the order is C, A, B.
     */
    class InplaceOrderComparator(private val inplacePromoteCollection: List<String>) : Comparator<CollectionPayload> {
        override fun compare(o1: CollectionPayload, o2: CollectionPayload): Int {
            return compareByInplaceOrder(o1,o2)
        }
        fun compareByInplaceOrder(o1: CollectionPayload, o2: CollectionPayload): Int {
            return if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) < inplacePromoteCollection.indexOf(o2.payload.collectionGUID)) {
                -1
            } else if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) > inplacePromoteCollection.indexOf(o2.payload.collectionGUID)) {
                1
            } else {
                0
            }
        }
    }
}

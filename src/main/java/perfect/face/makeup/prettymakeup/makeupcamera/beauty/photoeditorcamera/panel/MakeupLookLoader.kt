/*
 * Supplies the favorite looks to a look adapter. Favorite GUIDs from PanelDataCenter are mapped,
 * newest-last list reversed, into look items: cloud looks become shop items when their metadata is
 * available, and all other GUIDs become plain look items. Items from this loader may be deleted.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel

import io.reactivex.functions.Function
import io.reactivex.Single
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView

internal class MakeupLookLoader constructor(panel: LookEffectPanel, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.LookItem>(panel, cameraCtrl) {

    override fun loadLooks(): Single<List<LookEffectItem.LookItem>> = PanelDataCenter.getMakeupCamFavoriteLookGuids().map(LookGuidMapper)

    override fun canDelete(): Boolean = true

    private object LookGuidMapper : Function<List<String>, ArrayList<LookEffectItem.LookItem>> {
        override fun apply(lookGUIDs: List<String>): ArrayList<LookEffectItem.LookItem> {
            // Reverses the emitted list in place, so the caller's list changes too; e.g. [a, b, c]
            // is walked as c, b, a.
            java.util.Collections.reverse(lookGUIDs)
            val result = ArrayList<LookEffectItem.LookItem>()
            // Read once per mapping, so every GUID in one batch sees the same flag.
            val isCloudEnabled = CloudLookUnit.isEnabled()
            for (lookGUID in lookGUIDs) {
                // The `and` is not short-circuit, so isCloudLook is evaluated even when cloud
                // looks are disabled.
                if (isCloudEnabled and CloudLookUnit.isCloudLook(lookGUID)) {
                    val metadata = CloudLookUnit.getMetadata(lookGUID, MakeupItemMetadata.EMPTY)
                    // skip cloud looks whose metadata is not available
                    if (MakeupItemMetadata.EMPTY === metadata) {
                        continue
                    }
                    result.add(LookEffectItem.ShopLookItem(metadata))
                } else {
                    result.add(LookEffectItem.LookEffectItemBuilder(lookGUID))
                }
            }
            return result
        }
    }
}

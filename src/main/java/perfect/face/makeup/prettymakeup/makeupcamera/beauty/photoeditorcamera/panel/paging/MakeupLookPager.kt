/*
 * Supplies the makeup look GUIDs from `PanelDataCenter` to the look panel in reverse order, with
 * delete mode turned on.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging

import io.reactivex.Single
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView

class MakeupLookPager(panel: LookPanelState, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.LookItem>(panel, cameraCtrl) {

    override fun loadLooks(): Single<List<String>> {
        return PanelDataCenter.getMakeupLookGuids().map(LookGuidFilter::filterGuids)
    }

    private object LookGuidFilter {
        fun filterGuids(lookGUIDs: List<String>): List<String> {
            // Reverses the emitted list in place and returns the same instance. If the source list
            // is unmodifiable, `Collections.reverse` throws `UnsupportedOperationException`.
            java.util.Collections.reverse(lookGUIDs)
            return lookGUIDs
        }
    }

    override fun isDeleteMode(): Boolean {
        return true
    }
}

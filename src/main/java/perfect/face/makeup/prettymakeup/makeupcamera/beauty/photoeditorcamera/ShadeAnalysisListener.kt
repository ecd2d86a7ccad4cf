/*
 * Turns each shade report into analysis data for the callback. It copies the report and the check
 * result, then posts a block through AppContext. That block logs the colors, builds a quality
 * check from the copied result and calls onAnalyze.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.ShadeAnalysisData
import com.pf.makeupcam.camera.ShadeFinderQualityCheck
import com.pf.makeupcam.camera.ShadeReport
import com.pf.makeupcam.camera.SkinCare

internal class ShadeAnalysisListener(
    private val callback: ShadeFinderCameraCtrl.ShadeAnalysisCallback?
) : ShadeReport.ReportListener {
    override fun onReport(report: ShadeReport, result: SkinCare.SkinCareCheckResult, frame: LiveMakeupCtrl.PreviewFrame) {
        val copyReport = ShadeReport(report)
        val copyResult = SkinCare.SkinCareCheckResult(result)
        AppContext.post(java.lang.Runnable {
            // Masking keeps the low 24 bits, and %02X pads to only two digits, so 0xFF00000A
            // prints as "0A" and 0xFFAABBCC prints as "AABBCC".
            val skin = String.format("%1\$02X", copyReport.skin_color and 0xFFFFFF)
            val pantone = String.format("%1\$02X", copyReport.pantone_color and 0xFFFFFF)
            Log.debug("ShadeFinderCameraCtrl", "skin_color=$skin, pantone_color=$pantone, imatch_color_name_1st=${copyReport.imatch_color_name_1st}, imatch_color_name_2nd=${copyReport.imatch_color_name_2nd}")
            val quality = ShadeFinderQualityCheck(copyResult, true)
            // The frame is passed on as received, not copied; a null callback throws a
            // NullPointerException here when the posted block runs.
            callback!!.onAnalyze(ShadeAnalysisData(copyReport, quality), quality, frame)
        })
    }
}

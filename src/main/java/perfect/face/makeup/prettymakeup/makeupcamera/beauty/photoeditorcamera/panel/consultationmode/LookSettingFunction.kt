/*
 * Turns a look into a future of its prepared original setting, so it can serve as a transformAsync
 * stage. Both methods pass the look's guid, or null when the look is null, to LookApplyHelper and
 * return its future unchanged.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.pf.ymk.model.YMKPrimitiveData
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LookApplyHelper

class LookSettingFunction : AsyncFunction<YMKPrimitiveData.Look, DataEditCenter> {
    override fun apply(input: YMKPrimitiveData.Look?): ListenableFuture<DataEditCenter> {
        return prepareLookSetting(input)
    }

    fun prepareLookSetting(input: YMKPrimitiveData.Look?): ListenableFuture<DataEditCenter> {
        return LookApplyHelper.prepareOriginalLookSettingAsync(input?.guid)
    }
}

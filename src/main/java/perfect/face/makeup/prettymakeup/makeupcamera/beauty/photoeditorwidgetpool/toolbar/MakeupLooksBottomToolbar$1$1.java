/*
 * Turns the original, unadjusted look setting resolved by a slider commit into a render request
 * for the new intensity. The result is first stored as toolbar.originalSetting. Only when that
 * setting's look GUID matches the adapter's selected look, ignoring case, is it converted to a
 * LookParam, rescaled by the slider progress, and wrapped in a StylistTask. That task then runs on
 * the toolbar executor inside a runnable guarded by the same permission token that guarded this
 * callback.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.cyberlink.youcammakeup.jniproxy.LookParam;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

class MakeupLooksBottomToolbar$1$1 extends CallbackAdapter<DataEditCenter>
{
    final PromisedTaskUtils.TokenTask val$fetchLookTask;
    final boolean val$fromUser;
    final int val$progress;
    final MakeupLooksBottomToolbar$1 this$1;
    
    MakeupLooksBottomToolbar$1$1(final MakeupLooksBottomToolbar$1 this$1, final int val$progress, final boolean val$fromUser, final PromisedTaskUtils.TokenTask val$fetchLookTask) {
        this.this$1 = this$1;
        this.val$progress = val$progress;
        this.val$fromUser = val$fromUser;
        this.val$fetchLookTask = val$fetchLookTask;
    }
    
    @Override
    public void onSuccess(final DataEditCenter dataEditCenter) {
        this.this$1.toolbar.originalSetting = dataEditCenter;
        final DataEditCenter originalSetting = this.this$1.toolbar.originalSetting;
        // A null GUID, no selected look, or a different selected look skips the render entirely,
        // so a setting that resolves after the selection has moved on draws nothing.
        if (originalSetting.getLookGuid() != null && this.this$1.toolbar.getLooksAdapter().getSelectedLook() != null && originalSetting.getLookGuid().equalsIgnoreCase(this.this$1.toolbar.getLooksAdapter().getSelectedLook().getGuid())) {
            final LookParam lookParam = VenusHelper.toLookParam(originalSetting);
            final DataEditCenter adjustedSetting = VenusHelper.applyLookParam(originalSetting, VenusHelper.getInstance().adjustIntensity(lookParam, this.val$progress));
            // The intensity is written onto the adjusted copy, so once that copy becomes the
            // current setting it carries the slider value.
            adjustedSetting.setIntensity(this.val$progress);
            BeautifierTaskInfo beautifierTaskInfo;
            // fromUser here receives the caller's !isTracking value: a released slider asks for
            // final quality, while changes made mid-drag render only the look.
            if (this.val$fromUser) {
                beautifierTaskInfo = BeautifierTaskInfo.builder().withFinalQuality().withLook().build();
            }
            else {
                beautifierTaskInfo = BeautifierTaskInfo.builder().withLook().build();
            }
            final Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(adjustedSetting, beautifierTaskInfo).build();
            this.this$1.toolbar.getExecutor().execute(PermissionChecker.wrapRunnable(this.val$fetchLookTask, new MakeupLooksBottomToolbar$1$1$1(this, stylistTask, adjustedSetting)));
        }
    }
    
    @Override
    public void onFailure(final Throwable t) {
        // Failing to resolve the look setting is treated as impossible and is rethrown as an
        // AssertionError.
        throw new AssertionError(t);
    }
}

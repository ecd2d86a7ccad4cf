/*
 * Completion callback for the stylist task that renders an intensity-adjusted look. On success it
 * stores the DataEditCenter captured by this$3 as the toolbar's current setting, passes that
 * setting's extra data to the data receiver when there is any, and publishes the setting to
 * KernelFacade.statusManager, all before the LookCallback base handling runs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;

class MakeupLooksBottomToolbar$1$1$1$1 extends MakeupLooksBottomToolbar.LookCallback
{
    final MakeupLooksBottomToolbar$1$1$1 this$3;
    
    MakeupLooksBottomToolbar$1$1$1$1(final MakeupLooksBottomToolbar$1$1$1 this$3) {
        this$3.this$2.this$1.toolbar.super();
        this.this$3 = this$3;
    }
    
    @Override
    public void onSuccess(final BeautifierTaskInfo beautifierTaskInfo) {
        // The adjusted setting becomes current only here, once rendering has succeeded, so a
        // failed task leaves the previous current setting in place.
        this.this$3.this$2.this$1.toolbar.currentSetting = this.this$3.val$testEditCenter;
        if (this.this$3.this$2.this$1.toolbar.currentSetting.getExtraData() != null) {
            this.this$3.this$2.this$1.toolbar.getDataReceiver().setData(this.this$3.this$2.this$1.toolbar.currentSetting.getExtraData());
        }
        KernelFacade.statusManager.setCurrentSetting(this.this$3.this$2.this$1.toolbar.currentSetting);
        // The base onSuccess runs last, so by the time it runs the new current setting is already
        // stored everywhere.
        super.onSuccess(beautifierTaskInfo);
    }
}

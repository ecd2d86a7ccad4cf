/*
 * Runnable run on the toolbar executor once the adjusted look setting and its StylistTask are
 * built. It calls access$4600 on the toolbar with true, then submits the task to the Stylist
 * singleton.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.common.concurrent.CallbackBinder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

class MakeupLooksBottomToolbar$1$1$1 implements Runnable
{
    final MakeupLooksBottomToolbar$1$1 this$2;
    final Stylist.StylistTask val$stylistTask;
    final DataEditCenter val$testEditCenter;
    
    MakeupLooksBottomToolbar$1$1$1(final MakeupLooksBottomToolbar$1$1 this$2, final Stylist.StylistTask val$stylistTask, final DataEditCenter val$testEditCenter) {
        this.this$2 = this$2;
        this.val$stylistTask = val$stylistTask;
        this.val$testEditCenter = val$testEditCenter;
    }
    
    @Override
    public void run() {
        MakeupLooksBottomToolbar.access$4600(this.this$2.this$1.toolbar, true);
        // The completion callback is bound to the future returned by apply, so the toolbar's
        // current setting changes only after this particular task finishes successfully.
        CallbackBinder.addCallback(Stylist.getInstance().apply(this.val$stylistTask), new MakeupLooksBottomToolbar$1$1$1$1(this));
    }
}

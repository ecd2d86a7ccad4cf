/*
 * Looks intensity slider for MakeupLooksBottomToolbar. When the user commits a value,
 * commitProgress picks the original look setting the intensity applies to, loading it
 * asynchronously if needed, and hands it to MakeupLooksBottomToolbar$1$1. That handoff happens
 * under a permission token built from both the fragment and its activity. isBusy reports the
 * toolbar's processing state to the base seek-bar unit.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LookApplyHelper;

class MakeupLooksBottomToolbar$1 extends SeekBarUnit.LooksSeekBarUnit
{
    final MakeupLooksBottomToolbar toolbar;
    
    MakeupLooksBottomToolbar$1(final MakeupLooksBottomToolbar toolbar, final View view) {
        super(view);
        this.toolbar = toolbar;
    }
    
    private void commitProgress(final int progress, final boolean fromUser) {
        MakeupLooksBottomToolbar.access$4100(this.toolbar, true);
        final String lookGuid = this.toolbar.currentSetting.getLookGuid();
        ListenableFuture<DataEditCenter> listenableFuture;
        // There are three cases. If the current look differs from the cached original, its
        // original setting is loaded. If no original is cached but an initial look GUID exists,
        // that look is loaded. Otherwise the cached originalSetting is reused as an already
        // completed future. For example, when the current GUID equals originalSetting's GUID,
        // nothing is loaded.
        if (!TextUtils.isEmpty(lookGuid) && !lookGuid.equals(this.toolbar.originalSetting.getLookGuid())) {
            listenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(lookGuid);
        }
        else if (!TextUtils.isEmpty(this.toolbar.initialLookGuid) && TextUtils.isEmpty(this.toolbar.originalSetting.getLookGuid())) {
            listenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(this.toolbar.initialLookGuid);
        }
        else {
            listenableFuture = Futures.immediateFuture(this.toolbar.originalSetting);
        }
        // The same token wraps this callback and, later, the render runnable built in
        // MakeupLooksBottomToolbar$1$1.
        final PromisedTaskUtils.TokenTask token = PermissionChecker.combine(PermissionChecker.forFragment(this.toolbar), PermissionChecker.forActivity(this.toolbar.getActivity()));
        CallbackBinder.addCallback(listenableFuture, PermissionChecker.wrapCallback(token, new MakeupLooksBottomToolbar$1$1(this, progress, fromUser, token)));
    }
    
    @Override
    protected boolean isBusy() {
        return this.toolbar.isProcessing();
    }
    
    @Override
    protected void onProgressCommitted(final int progress, final boolean fromUser, final boolean isTracking) {
        // Commits that are not from the user are ignored. For user commits, !isTracking is passed
        // on, so a value counts as final only once the drag has ended.
        if (fromUser) {
            YMKApplyBaseEvent.markIntensityAdjusted();
            this.commitProgress(progress, !isTracking);
        }
    }
}

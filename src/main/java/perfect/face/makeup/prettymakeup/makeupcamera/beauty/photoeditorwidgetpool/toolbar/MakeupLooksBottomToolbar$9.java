/*
 * Callback that, once a look task succeeds, starts an asynchronous load of the look's data and
 * then sets up the editing state before calling the base callback. Loaded data arrives on the
 * Android main thread. Null data is dropped; other data is queued through Globals.post, converted
 * by PanelDataCenter.convertLook and passed to the toolbar.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.common.rx.RxUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LookApplyHelper;

class MakeupLooksBottomToolbar$9 extends MakeupLooksBottomToolbar.LookCallback {
    final MakeupLooksBottomToolbar this$0;
    final DataEditCenter val$dataEdit;
    final String val$lookKey;

    MakeupLooksBottomToolbar$9(MakeupLooksBottomToolbar makeupLooksBottomToolbar, DataEditCenter dataEditCenter, String str) {
        makeupLooksBottomToolbar.super();
        this.this$0 = makeupLooksBottomToolbar;
        this.val$dataEdit = dataEditCenter;
        this.val$lookKey = str;
    }

    @Override
    public void onSuccess(Object beautifierTaskInfo) {
        // The argument is cast to BeautifierTaskInfo, so any other type throws ClassCastException
        // here.
        applyLook4((BeautifierTaskInfo) beautifierTaskInfo);
    }

    @Override
    public void applyLook4(BeautifierTaskInfo beautifierTaskInfo) {
        DebugTrace.TraceSpan begin = DebugTrace.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
        // This only starts the load; the data is applied later and asynchronously, so the steps
        // below do not wait for it.
        loadLookData();
        LookApplyHelper.applyDefaultLookValues(this.val$dataEdit);
        Stylist.getInstance().refresh();
        // The status key and the toolbar's dataEditCenter are both set from val$dataEdit, so both
        // refer to the same edit center.
        StatusManager.getCurrent().setKey(this.val$dataEdit);
        this.this$0.dataEditCenter = this.val$dataEdit;
        // The base handling runs only after defaults, stylist refresh and current edit center are
        // in place.
        super.applyLook4(beautifierTaskInfo);
        begin.close();
    }

    // Loads the look's primitive data and hands the subscription to the toolbar.
    private void loadLookData() {
        // Emissions are observed on the main thread; load errors go to RxUtils.ERROR_CONSUMER and
        // never reach onLookDataLoaded.
        MakeupLooksBottomToolbar.access$3400(this.this$0, PanelDataCenter.getLookData(this.val$lookKey).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<YMKPrimitiveData.LookData>() {
            @Override
            public void accept(YMKPrimitiveData.LookData lookData) throws Exception {
                onLookDataLoaded(lookData);
            }
        }, RxUtils.ERROR_CONSUMER));
    }

    private void onLookDataLoaded(YMKPrimitiveData.LookData lookData) throws Exception {
        // A null result ends quietly, leaving the toolbar unchanged.
        if (lookData == null) {
            return;
        }
        // Application is queued through Globals.post rather than run inline within the subscriber.
        Globals.post(new Runnable() {
            @Override
            public void run() {
                applyLookData(lookData);
            }
        });
    }

    private void applyLookData(YMKPrimitiveData.LookData lookData) {
        // Raw look data is converted to panel form before the toolbar receives it.
        MakeupLooksBottomToolbar.access$3500(this.this$0, PanelDataCenter.convertLook(lookData));
    }
}

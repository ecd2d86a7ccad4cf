/*
 * Builds the editing state for a look and applies looks to the current photo through the Stylist
 * and VenusHelper engines. prepareOriginalLookSettingAsync chains three steps into one future: a
 * background lookup of the look, a download of any missing components, and buildLookState.
 * createOriginalLooksTask runs that future for the fixed guid "default_original_looks", then
 * applies default smoothing, runs a Stylist task and commits. buildLookState and
 * applyLookAndStylize read and write the shared StatusManager state, and buildLookState also
 * switches the global watermark toolbar state. applyLookToImage does nothing unless the Stylist
 * reports itself initialized.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.os.AsyncTask;

import com.cyberlink.youcammakeup.jniproxy.SkinSmoothParams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.utility.task.TokenTask;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.WatermarkToolbar;

import ui.dialogs.BusyIndicatorDialog;

public class LookApplyHelper {

    /**
     * Returns a future of the finished look state. The trace span opened here is closed only in
     * the last stage, so it covers lookup, download and state building together.
     */
    public static ListenableFuture<DataEditCenter> prepareOriginalLookSettingAsync(String guid) {
        final DebugTrace.TraceSpan getCustomizedLookSpan = DebugTrace.begin("LookApplyHelper", "prepareOriginalLookSettingAsync");
        final DebugTrace.TraceSpan getLookSpan = DebugTrace.begin("LookApplyHelper", "TemplateUtils::getLook");
        // The lookup is wrapped in a ListenableFutureTask so it can be chained before it runs. It
        // does nothing until the execute call below hands it to the AsyncTask thread pool; without
        // that call the chain never completes.
        ListenableFutureTask<YMKPrimitiveData.LookData> preparedLookFuture = ListenableFutureTask.create(() -> {
            YMKPrimitiveData.LookData lookData = PanelDataCenter.getLook(guid);
            getLookSpan.close();
            return lookData;
        });

        AsyncTask.THREAD_POOL_EXECUTOR.execute(preparedLookFuture);
        return FluentFuture2.from(preparedLookFuture)
                .transformAsync((YMKPrimitiveData.LookData lookData) -> {
                    final DebugTrace.TraceSpan checkLookAndDownloadMissingComponentSpan =
                            DebugTrace.begin("LookApplyHelper", "DownloadMakeupHelper::checkLookAndDownloadMissingComponent");
                    ListenableFuture<YMKPrimitiveData.LookData> downloadLookFuture = MakeupDownloader.checkLookAndDownloadMissingComponent(lookData);
                    CallbackBinder.addCallback(downloadLookFuture, new CallbackAdapter<YMKPrimitiveData.LookData>() {
                        @Override
                        public void onComplete() {
                            checkLookAndDownloadMissingComponentSpan.close();
                        }
                    });
                    return downloadLookFuture;
                })
                .transform((YMKPrimitiveData.LookData lookData) -> {
                    final DebugTrace.TraceSpan prepareOriginalLookSettingSpan =
                            DebugTrace.begin("LookApplyHelper", "prepareOriginalLookSettingAsync::prepareOriginalLookSetting");
                    DataEditCenter imageSetting = buildLookState(lookData);
                    prepareOriginalLookSettingSpan.close();
                    getCustomizedLookSpan.close();
                    return imageSetting;
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the look's DataEditCenter on top of the current image's setting. It then carries
     * selected parts of the current edit state over, and sets the watermark toggle as a side
     * effect.
     */
    private static DataEditCenter buildLookState(YMKPrimitiveData.LookData lookData) {
        final DebugTrace.TraceSpan getEffectsSpan = DebugTrace.begin("LookApplyHelper", "PanelDataCenter::getEffectsOfLook");
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffectsOfLook(lookData);
        getEffectsSpan.close();

        long currentImageId = StatusManager.getCurrent().getImageId();
        ImageStateInfo imageStateInfo = StatusManager.getCurrent().getStatusInfo(currentImageId);
        // Null when there is no state info or no data editor for the current image; that null is
        // then passed to DataEditCenter.getLook as the base setting.
        DataEditCenter currentImageSetting = null != imageStateInfo && null != imageStateInfo.getDataEditor() ? imageStateInfo.getDataEditor().getDataEditCenter() : null;
        final DebugTrace.TraceSpan getMakeupStateSpan = DebugTrace.begin("LookApplyHelper", "MakeupState::getLook");
        DataEditCenter lookState = DataEditCenter.getLook(lookData, currentImageSetting);
        getMakeupStateSpan.close();
        boolean isAutoSmooth = false;
        boolean isAutoEye = false;
        //for auto smooth.
        for (YMKPrimitiveData.Effect effect : effects) {
            switch (effect.getEffectType()) {
                case SKIN_SMOOTHER:
                    isAutoSmooth = true;
                    break;
                case DOUBLE_EYELID:
                    isAutoEye = true;
                    break;
            }
        }

        // Falls back to an empty DataEditCenter when the status manager has no edit state, so
        // copySpecificSetting always gets a non-null source.
        DataEditCenter currentImageState = (null != KernelFacade.statusManager.getDataEdit()) ? KernelFacade.statusManager.getDataEdit() : new DataEditCenter();
        final DebugTrace.TraceSpan copySpecificSettingSpan = DebugTrace.begin("LookApplyHelper", "MakeupState::copySpecificSetting");
        // The flags are passed inverted. The smoothing argument is true only when the look has no
        // SKIN_SMOOTHER effect, and the eye argument is true only when it has no DOUBLE_EYELID
        // effect.
        lookState.copySpecificSetting(currentImageState, !isAutoSmooth, !isAutoEye);
        copySpecificSettingSpan.close();

        DebugTrace.TraceSpan getLookTypeSpan = DebugTrace.begin("LookApplyHelper", "PanelDataCenter::getLookType");
        PanelDataCenter.LookType lookType = PanelDataCenter.getLookType(lookData.getGuid());
        getLookTypeSpan.close();
        // The watermark is enabled only for COSTUME looks when consultation mode is off and the
        // watermark preference is on. Every other case disables it, so each call overwrites the
        // previous setting.
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && PreferenceHelper.isWatermarkEnabled()
                && lookType == PanelDataCenter.LookType.COSTUME) {
            WatermarkToolbar.WatermarkToolbarState.setEnabled(true);
        } else {
            WatermarkToolbar.WatermarkToolbarState.setEnabled(false);
        }
        return lookState;
    }

    /**
     * Runs the quick smooth at strength 80 on the smoothing parameters taken from memory and
     * writes the result back through applySmoothResult. It records 80 as the skin smooth value and
     * clears the modified flag on the result, which is what callers must use.
     */
    public static DataEditCenter applyDefaultSmoothing(DataEditCenter memory) {
        // apply the default quick smooth value to the makeup state
        SkinSmoothParams makeupItemType = VenusHelper.getSmoothParams(memory);
        DataEditCenter newMemory = VenusHelper.applySmoothResult(memory, VenusHelper.getInstance().computeQuickSmooth(makeupItemType, 80));
        newMemory.setSkinSmooth(80);
        newMemory.setModified(false);
        return newMemory;
    }

    /**
     * The preparation future is turned into a Single delivered on the main thread. flatMap starts
     * applyLookAndStylize only once that state is ready.
     */
    public static Single<BeautifierTaskInfo> createOriginalLooksTask() {
        return com.pf.common.rx.RxFutures.fromFuture(LookApplyHelper.prepareOriginalLookSettingAsync("default_original_looks"), CallingThread.MAIN)
                .flatMap((DataEditCenter lookState) -> LookApplyHelper.applyLookAndStylize(lookState));
    }

    /**
     * Smooths the state and runs it through the Stylist as a look task with smoothing. After the
     * result arrives on the main thread, it sets accessory positions, commits the Stylist and
     * stores the state as the current edit state.
     */
    private static SingleSource<BeautifierTaskInfo> applyLookAndStylize(DataEditCenter lookState) throws Exception {
        final DataEditCenter newLookState = applyDefaultSmoothing(lookState);
        BeautifierTaskInfo beautifierTaskInfo = BeautifierTaskInfo.builder()
                .withLook()
                .lookGuid("default_original_looks")
                .applySmooth()
                .build();
        Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(newLookState, beautifierTaskInfo).build();
        // The map step runs only after Stylist.apply completes, so positions are read and the
        // commit happens after the stylist task. The task info is passed through unchanged.
        return com.pf.common.rx.RxFutures.fromFuture(Stylist.getInstance().apply(stylistTask), CallingThread.MAIN)
                .map(taskInfo -> {
                    applyDefaultLookValues(newLookState);
                    Stylist.getInstance().commit();
                    StatusManager.getCurrent().setDataEdit(newLookState);
                    return taskInfo;
                });
    }

    /**
     * The setting of a look made ready for the photo: the default skin smoothing, and the
     * accessories at the positions the engine found. Callers should use the returned object.
     */
    public static DataEditCenter generateNewSetting(DataEditCenter lookSetting) {
        DataEditCenter newSetting = applyDefaultSmoothing(lookSetting);
        applyDefaultLookValues(newSetting);
        return newSetting;
    }

    /**
     * Copies engine-provided positions into each accessory state that exists: eyewear, hair band,
     * necklace, earrings and hat. Absent states are skipped, so a look without accessories is left
     * as it was. Earrings take separate left and right positions.
     */
    public static void applyDefaultLookValues(DataEditCenter newLookState) {
        if (null != newLookState.getEyeWearState()) {
            newLookState.getEyeWearState().setPosition(VenusHelper.getInstance().getEyeWearData());
        }

        if (null != newLookState.getHairBandState()) {
            newLookState.getHairBandState().setPosition(VenusHelper.getInstance().getHairBandData());
        }

        if (null != newLookState.getNecklaceState()) {
            newLookState.getNecklaceState().setPosition(VenusHelper.getInstance().getNecklaceData());
        }

        if (null != newLookState.getEarringsState()) {
            newLookState.getEarringsState().setLeftPosition(VenusHelper.getInstance().getLeftEarringData());
            newLookState.getEarringsState().setRightPosition(VenusHelper.getInstance().getRightEarringData());
        }

        if (null != newLookState.getHatState()) {
            newLookState.getHatState().setPosition(VenusHelper.getInstance().getHatData());
        }
    }

    /**
     * Resolves to false at once when the Stylist is not initialized. Otherwise, a state whose
     * intensity passes hasValidIntensity is applied as an intensity-only task. Any other state,
     * including null, goes through VenusHelper.applyToImage with tokenTask.
     */
    public static Single<Boolean> applyLookToImage(DataEditCenter memory, TokenTask tokenTask, boolean isPushToQueue) {
        if (Stylist.getInstance().isInitialized()) {
            if (hasValidIntensity(memory)) {
                return applyOriginalLook(memory.getIntensity(), isPushToQueue);
            } else {
                return VenusHelper.getInstance().applyToImage(tokenTask, isPushToQueue);
            }
        } else {
            return Single.just(false);
        }
    }

    /**
     * Builds a fresh DataEditCenter holding only the intensity and runs it as a Stylist task with
     * the busy indicator shown. The task result is then applied through VenusHelper.
     */
    private static Single<Boolean> applyOriginalLook(int intensity, boolean isPushToQueue) {
        BeautifierTaskInfo beautifierTaskInfo = BeautifierTaskInfo.builder()
                .applyIntensity()
                .build();
        DataEditCenter memory = new DataEditCenter();
        memory.setIntensity(intensity);
        Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(memory, beautifierTaskInfo)
                .setShowBusy(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build();

        // Single.fromFuture blocks while waiting, and subscribeOn moves that wait and the
        // follow-up onto the io scheduler. The value from applyTaskResult is dropped and the
        // Single emits true.
        return Single.fromFuture(Stylist.getInstance().apply(stylistTask))
                .flatMap((beautifierTaskInfoResult) -> VenusHelper.getInstance().applyTaskResult(beautifierTaskInfoResult, isPushToQueue))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(_1 -> true);
    }

    /**
     * A null memory counts as having no valid intensity. An intensity equal to NO_INTENSITY also
     * fails, since the test is strictly greater.
     */
    private static boolean hasValidIntensity(DataEditCenter memory) {
        // valid intensities are above -1000
        return null != memory && memory.getIntensity() > DataEditCenter.NO_INTENSITY;
    }
}

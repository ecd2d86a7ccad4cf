/*
 * Tracks whether this installation is still bound to the configured consultation store, and
 * publishes the answer on statusSubject. checkDeviceStatus fetches the store's device details and
 * turns them into a Boolean by looking for this installation's UMA id among the bound devices. It
 * saves that answer in preferences and emits it, or on failure emits the last saved answer. Two
 * static flags coordinate the flow: isInquiring lets only one request run at a time, and isIdling
 * suppresses checks from the moment the reselect prompt is shown until a delayed recheck clears
 * it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

import ui.dialogs.AlertDialog;

public class ConsultationStatusMonitor {
    /**
     * True while the reselect prompt is showing or its delayed recheck is still pending;
     * checkDeviceStatus does nothing while it is set.
     */
    private static final AtomicBoolean isIdling = new AtomicBoolean(false);
    /**
     * Set by compareAndSet before fetching and cleared in doFinally, so overlapping calls to
     * checkDeviceStatus start at most one request.
     */
    private static final AtomicBoolean isInquiring = new AtomicBoolean(false);

    /**
     * Emits the bound-or-not answer of each finished check; as a PublishSubject it replays
     * nothing, so only subscribers present at emission time see a value.
     */
    public static final io.reactivex.subjects.Subject<Boolean> statusSubject = PublishSubject.create();

    public static void resetIdle() {
        Log.d("StatusMonitor", "Set IS_IDLING to false");
        isIdling.set(false);
    }

    public static void checkDeviceStatus() {
        Log.d("StatusMonitor", "Begin checkDeviceStatus");
        String storeId = ConsultationModeUnit.getStoreId();
        String deviceId = ConsultationModeUnit.getDeviceId();
        // A check needs both ids; an empty storeId or deviceId, or an idle period after the
        // prompt, skips it without emitting anything.
        if (isIdling.get() || TextUtils.isEmpty(storeId) || TextUtils.isEmpty(deviceId)) {
            Log.d("StatusMonitor", "checkDeviceStatus early return, IS_IDLING: " + isIdling +
                    "\nstoreId: " + storeId + ", deviceId:" + deviceId);
            return;
        }
        if (isInquiring.compareAndSet(false, true)) {
            Log.d("StatusMonitor", "Begin to call getDeviceInfo api, set IS_INQUIRING to true");
            // doFinally clears isInquiring after success and error alike, so a failed request does
            // not block later checks.
            new NetworkApi.FetchDetailTask(storeId).fetch()
                    .map(deviceInfoResponse -> isDeviceBound(deviceInfoResponse))
                    .doFinally(() -> clearInquiring())
                    .subscribe(status -> onStatusChecked(status), error -> onStatusCheckError(error));
        }
    }

    /**
     * Returns false for a null response or an empty bind list; otherwise true only if this
     * installation's UMA id equals one of the bound device ids, e.g. bound ids [a, b] with UMA id
     * b gives true.
     */
    private static Boolean isDeviceBound(DeviceInfoResponse deviceInfoResponse) throws Exception {
        Collection<String> bindDeviceIds = new ArrayList<>();
        if (deviceInfoResponse == null) {
            Log.d("StatusMonitor", "getDeviceInfoResponse is null");
            return false;
        }
        List<DeviceInfoResponse.BindDevice> bindDevices = deviceInfoResponse.getResult().getBindDevices();
        if (CollectionUtils.isEmpty(bindDevices)) {
            Log.d("StatusMonitor", "bindDevices is empty");
            return false;
        }
        for (DeviceInfoResponse.BindDevice bindDevice : bindDevices) {
            Log.d("StatusMonitor", "bindDevice.getId(): " + bindDevice.getId() +
                    "\nbindDevice.getDeviceName(): " + bindDevice.getDeviceName() +
                    "\nbindDevice.getDeviceId(): " + bindDevice.getDeviceId());
            bindDeviceIds.add(bindDevice.getDeviceId());
        }
        String deviceUMAID = UMAUniqueID.getId(AppContext.getContext());
        Log.d("StatusMonitor", "deviceUMAID: " + deviceUMAID);
        return bindDeviceIds.contains(deviceUMAID);
    }

    private static void clearInquiring() throws Exception {
        Log.d("StatusMonitor", "DoFinally, set IS_INQUIRING to false");
        isInquiring.set(false);
    }

    private static void onStatusChecked(Boolean isCMDeviceStatusCorrect) throws Exception {
        Log.d("StatusMonitor", "onSuccess, set IS_CM_DEVICE_STATUS_CORRECT and " +
                "call SHOW_STATUS_CHANGING_SUBJECT onNext, isCMDeviceStatusCorrect: " + isCMDeviceStatusCorrect);
        PreferenceHelper.setCMDeviceStatusCorrect(isCMDeviceStatusCorrect);
        statusSubject.onNext(isCMDeviceStatusCorrect);
    }

    private static void onStatusCheckError(Throwable error) throws Exception {
        Log.d("StatusMonitor", "onError, Something wrong when device's status checking", error);
        // Falls back to the last stored status so subscribers still receive a value when the
        // request fails.
        statusSubject.onNext(PreferenceHelper.isCMDeviceStatusCorrect());
    }

    public static void showReselectPrompt(Activity activity) {
        Log.d("StatusMonitor", "Enter showReselectStoreAndDevicePrompt(), activity: " + activity +
                "\nHangUp.filter(activity):" + PermissionChecker.filter(activity).pass());
        // compareAndSet stops a second call from stacking another dialog while one is shown, and
        // the idle flag it sets also pauses status checks.
        if (PermissionChecker.filter(activity).pass() && isIdling.compareAndSet(false, true)) {
            Log.d("StatusMonitor", "Show ReselectStoreAndDevicePrompt, set IS_IDLING to true");
            new AlertDialog.AlertDialogBuilder(activity)
                    .hideTitle()
                    .setMessage(R.string.consultation_reselect_store_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onPromptDismissed(dialog, which))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The recheck waits the configured interval in minutes, e.g. an interval of 5 schedules it
     * 300000 ms later; isIdling stays true until then.
     */
    private static void onPromptDismissed(DialogInterface dialog, int which) {
        Log.d("StatusMonitor", "ReselectStoreAndDevicePrompt dialog dismiss");
        AppContext.postDelayed(() -> {
                    recheckDeviceStatus();
                },
                TimeUnit.MINUTES.toMillis(Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval())));
    }

    private static void recheckDeviceStatus() {
        Log.d("StatusMonitor", "CheckDeviceStatus after postDelayed");
        // Idle must be cleared first, or checkDeviceStatus would return early.
        resetIdle();
        checkDeviceStatus();
    }
}

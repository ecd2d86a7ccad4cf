/*
 * Shows a live camera preview and, on a shutter tap, turns the captured JPEG into a small rotated
 * bitmap, exports it to a file and uploads it to look up a matching look or SKU. A match
 * relaunches the camera with the result, and a failure shows a dialog that restarts the preview
 * when dismissed. uploadSubscription is the shared state that marks an upload in progress;
 * onResume and goBack check it before touching the preview. retryCount is shared by the two
 * preview-start paths to limit how often a failed camera open is retried. onActivityCreated must
 * read the intent extras and bind the views before onResume starts the preview.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.TextureViewCamera;
import com.pf.cameraview.utils.CameraUtils;
import com.pf.cameraview.utils.PictureCallback;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupHelper;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DeepLinkRouter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAiCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LookMatchResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExceptionHandlerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;

public class AiCamFragment extends Fragment {
    private static final String TAG = "AiCamFragment";
    /**
     * Target length of the shorter side of the bitmap sent for matching; decodeSampledBitmap uses
     * both values for sampling and final scaling.
     */
    private static final int targetBitmapWidth = 256, targetBitmapHeight = 256;
    /**
     * Camera-open attempts left for startPreviewWithRetry; only onResume and a successful
     * live-view start reset it to 3.
     */
    private int retryCount = 3;

    private BaseCamera.CameraLiveViewEventsListener cameraListener;
    private View rootView, shotButton, backButton, shadowView, transferingText, snapHintText;
    private String cId, rev, classRev;
    private TextView topBarTitle;
    private OverlayController progressOverlay;
    private BaseCamera cameraView;
    private PhotoEditorHost editorActivity;
    private boolean preview;
    /**
     * Subscription of the current capture-to-upload chain; isUploading reads it to tell whether a
     * capture is still being processed.
     */
    private Disposable uploadSubscription;

    private @Nullable
    ExceptionHandlerActivity.CleanupHandler pendingTask;

    /**
     * Clears any handler already held before wrapping the new task, so the fragment holds at most
     * one pending cleanup handler.
     */
    private final void setPendingTask(@NonNull final Runnable task) {
        releasePendingTask();
        pendingTask = new ExceptionHandlerActivity.CleanupHandler(task);
    }

    /**
     * Called from onDestroy; a null pendingTask (setPendingTask never ran) is skipped.
     */
    private final void releasePendingTask() {
        if (pendingTask != null) {
            pendingTask.clear();
        }
    }

    /**
     * Receives the shutter result; only onPictureTaken does any work, and both other callbacks are
     * empty.
     */
    private PictureCallback captureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] jpegData) {
            // A capture that arrives after the activity is gone is dropped before any decoding or
            // upload starts.
            if (!PromisedTaskUtils.isActivityValid(getActivity())) {
                return;
            }
            // The decode, rotate and export steps run on the thread that calls onPictureTaken,
            // because the chain has no subscribeOn; execute gets the IO scheduler for the network
            // part, and observeOn moves the result handlers to the main thread. doFinally closes
            // the progress overlay on success, on error and on disposal from goBack.
            uploadSubscription = Single.fromCallable((Callable<Bitmap>) () -> createRotatedBitmap(jpegData))
                    .map(bitmap -> toPairWithOptions(bitmap))
                    .map(Globals.getInstance().getExporter().exportToFile)
                    .flatMap((Function) (Function<File, SingleSource>) file -> uploadFile(file))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> closeOverlay())
                    .subscribe((Consumer<LookMatchResponse>) this::handleResult, (Consumer<Throwable>) this::handleError);
            // Registering with the host ties the chain to the activity's disposables as well as to
            // this fragment.
            editorActivity.addDisposable(uploadSubscription);
        }

        // Worked case: a 4000x3000 JPEG is decoded and scaled to 341x256 by decodeSampledBitmap,
        // then rotated to a 256x341 portrait bitmap.
        private Bitmap createRotatedBitmap(final byte[] jpegData) throws Exception {
            Bitmap bitmap = decodeSampledBitmap(jpegData);
            Matrix matrix = new Matrix();
            // A positive angle turns the image clockwise in Android's y-down coordinates; the
            // JPEG's own orientation tag is not read.
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return bitmap;
        }

        // Pairs the bitmap with default export options, the input the exporter's exportToFile
        // function expects in the next map step.
        private Pair<Bitmap, Exporter.ExportOptions> toPairWithOptions(Bitmap bitmap) throws Exception {
            return Pair.create(bitmap, Exporter.ExportOptions.DEFAULT);
        }

        // Returns a raw SingleSource so flatMap can splice the network result into the chain; the
        // raw casts at the call site match this signature.
        private SingleSource uploadFile(File exportFile) throws Exception {
            // Live view is stopped before the upload, so every path that ends the upload
            // (handleError, showErrorDialog, goBack) has to start the preview again.
            cameraView.stopLiveView();
            NetworkFile.UploadInfo networkFile = NetworkFile.createUploadInfo(exportFile.getAbsolutePath(), (FileMetadata)null);
            // A null upload info turns into an error Single, which reaches handleError and the
            // retry dialog instead of throwing here.
            if (networkFile == null) {
                return Single.error(new IOException("Prepare file for uploading failed!"));
            }
            // The exported file is deleted once the request finishes, fails or is disposed; the
            // null-info branch above returns before this is set up.
            final Action cleanupTask = () -> deleteFile(exportFile);
            // The cId, rev and classRev read from the launching intent go with the upload; null
            // values are passed through as they are.
            return RequestBuilderHelper.a(cId, rev, classRev, networkFile)
                    .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                    .doFinally(cleanupTask);
        }

        // Failures are swallowed so that cleanup never replaces the request's own result or error;
        // the exporter is told only after a successful delete.
        private void deleteFile(File exportFile) throws Exception {
            try {
                String path = exportFile.getAbsolutePath();
                if (exportFile.delete()) {
                    Exporter.notifyFileDeleted(path);
                }
            } catch (Throwable e) {
                // Ignore cleanup failures
            }
        }

        // Guarded because progressOverlay is set only when startTransfer passed the permission
        // check.
        private void closeOverlay() throws Exception {
            if (progressOverlay != null)
                progressOverlay.close();
        }

        // When the permission check fails, nothing is launched and no dialog is shown; the overlay
        // has already been closed by doFinally.
        private void handleResult(LookMatchResponse result) throws Exception {
            if(PermissionChecker.from(getActivity()).pass()) {
                PreferenceHelper.setAiCamFirstTime(false);

                // The inner intent relaunches this same activity class with the original extras
                // and is wrapped as the back target, so leaving the camera returns to this AI
                // camera screen with its ids.
                Intent intent = new Intent(AppContext.get(), AiCamFragment.this.getActivity().getClass());
                intent.putExtra("preview", preview);
                intent.putExtra("c_id", cId);
                intent.putExtra("rev", rev);
                intent.putExtra("classRev", classRev);

                Intent backTargetIntent = new Intent();
                backTargetIntent.putExtra(getString(R.string.BACK_TARGET_INTENT), intent);
                // A look GUID takes priority; the SKU branch needs both skuType and skuGuid, and a
                // response with neither goes to the retry dialog.
                if (!TextUtils.isEmpty(result.lookGuid)) {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                    backTargetIntent.putExtra("Guid", result.lookGuid);
                    ActivityHelper.launchCamera(getActivity(), backTargetIntent);
                    getActivity().overridePendingTransition(0, 0);
                } else if (!TextUtils.isEmpty(result.skuType) && !TextUtils.isEmpty(result.skuGuid)) {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                    backTargetIntent.putExtra("SkuType", result.skuType);
                    backTargetIntent.putExtra("SkuGuid", result.skuGuid);
                    backTargetIntent.putExtra("SkuItemGuid", result.skuItemGuid);
                    backTargetIntent.putExtra("PatternGuid", result.patternId);
                    SkuController.markSkuUsed(result.skuGuid);
                    ActivityHelper.launchCamera(getActivity(), backTargetIntent);
                    getActivity().overridePendingTransition(0, 0);
                } else {
                    // An empty match is treated like a failed request, and dismissing the dialog
                    // restarts the preview.
                    showErrorDialog(R.string.please_try_again);
                }
            }
        }

        // The dialog text is chosen from the network state when the error arrives: connected gives
        // please_try_again, offline gives network_not_available.
        private void handleError(Throwable e) throws Exception {
            Log.warn(TAG, "", e);
            showErrorDialog(YMKNetworkAPI.isNetworkAvailable() ? R.string.please_try_again : R.string.network_not_available);
        }

        @Override
        public void onShutter() {

        }

        @Override
        public void onRawPictureTaken(final byte[] jpegData) {

        }
    };

    /**
     * Only inflates the layout; views are bound in onActivityCreated, after the activity intent
     * can be read.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.debug(TAG, getClass().getName() + " Lifecycle: onCreateView");
        rootView = inflater.inflate(R.layout.fragment_ai_cam, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // editorActivity stays null for other host activities, but startTransfer and the capture
        // chain call it without a check.
        if (getActivity() instanceof PhotoEditorHost)
            editorActivity = (PhotoEditorHost)getActivity();
        // Must run before bindViews, which uses the preview flag to show or hide the preview
        // label.
        readIntentExtras();
        bindViews();
        // The cleanup handler is given a task that stops live view, so the camera can be released
        // through it as well as through the lifecycle methods.
        setPendingTask(() -> stopCamera());
    }

    private void stopCamera() {
        if (cameraView != null) {
            cameraView.stopLiveView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While an upload is still running, the overlay and the transfer UI are left alone, so
        // resuming does not hide the progress or re-enable the shot button.
        if (!isUploading()) {
            if (progressOverlay != null)
                progressOverlay.close();
            startPreview();
            new YMKAiCamEvent(YMKAiCamEvent.Operation.SHOW).send();
        }
        // Each resume allows a fresh set of three camera-open retries.
        retryCount = 3;
    }

    @Override
    public void onPause() {
        // Live view is stopped on every pause; onResume starts it again through startPreview
        // unless an upload is running.
        super.onPause();
        if (cameraView != null) {
            cameraView.stopLiveView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cameraView != null) {
            cameraView.stopLiveView();
        }
    }

    @Override
    public void onDestroy() {
        releasePendingTask();
        super.onDestroy();
    }

    /**
     * False before the first capture; the subscription counts as disposed once the chain has
     * finished or was disposed, so a completed upload does not block the preview.
     */
    private boolean isUploading() {
        return uploadSubscription != null && !uploadSubscription.isDisposed();
    }

    /**
     * Back navigation first cancels a running upload and stays on this screen; only when nothing
     * is uploading does it leave the activity.
     */
    public void goBack() {
        // Disposing triggers both doFinally steps, closing the overlay and deleting any exported
        // file already handed to the upload.
        if (isUploading()) {
            uploadSubscription.dispose();
            startPreview();
            if (progressOverlay != null)
                progressOverlay.close();
            return;
        }
        // Back targets are checked in this order: a finish flag, an explicit back class,
        // ActivityHelper's own target handling, then a pending deep link or the launcher.
        if (!PromisedTaskUtils.isActivityValid(getActivity())) {
            return;
        }
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra(
                    getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                getActivity().finish();
                return;
            }
            // The extra holds a Class object; an extra of another type would fail this cast when
            // it is read.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> backTarget = (Class<? extends Activity>) intent.getSerializableExtra(
                    getResources().getString(R.string.BACK_TARGET_CLASS));
            if (backTarget != null) {
                startActivity(new Intent()
                        .setClass(Globals.getInstance().getApplicationContext(), backTarget));
                getActivity().finish();
                return;
            } else if(ActivityHelper.handleBackTarget(getActivity())) {
                return;
            }
        }
        // Fallback when the intent is missing or names no usable back target.
        if (DeepLinkRouter.hasPendingDeepLink(getActivity())) {
            startActivity(DeepLinkRouter.buildIntent(getActivity()));
        } else {
            startActivity(new Intent()
                    .setClass(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
        }
        getActivity().finish();
    }

    /**
     * Puts the UI into its uploading state before takePicture; the shot button is dimmed and made
     * unclickable so a second capture cannot start.
     */
    private void startTransfer() {
        if(PermissionChecker.from(getActivity()).pass()) {
            // The overlay is opened through the host session; its back press runs goBack and
            // returns false.
            progressOverlay = (OverlayController) editorActivity.openSession(0L, 0);
            progressOverlay.setVisible(true);
            progressOverlay.setViews(ViewGroupHelper.findViews(getActivity(), R.id.cameraBackButton));
            progressOverlay.setDialog(new BackPressListener() {
                @Override
                public boolean onBackPressed() {
                    goBack();
                    return false;
                }
            });
        }
        // These view changes run even without permission; startPreview's final stopTransfer call
        // reverses them.
        shadowView.setVisibility(View.VISIBLE);
        showTransferingText();
        shotButton.setClickable(false);
        shotButton.setAlpha(0.5f);
    }

    /**
     * Reverses startTransfer and also makes the back button visible again.
     */
    private void stopTransfer() {
        shadowView.setVisibility(View.GONE);
        hideTransferingText();
        backButton.setVisibility(View.VISIBLE);
        shotButton.setClickable(true);
        shotButton.setAlpha(1.0f);
    }

    /**
     * Shared by capture failures, upload errors and empty matches; does nothing when the activity
     * is no longer valid.
     */
    private void showErrorDialog(int msgRef) {
        if (!PromisedTaskUtils.isActivityValid(getActivity())) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                .setDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setMessage(msgRef)
                .build();
        // Dismissing the dialog restarts the preview, which also calls stopTransfer and so
        // re-enables the shot button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startPreview();
            }
        });
        dialog.show();
    }

    /**
     * Missing extras leave the ids null and the preview flag false.
     */
    private void readIntentExtras() {
        if (!PromisedTaskUtils.isActivityValid(getActivity())) {
            return;
        }
        Intent intent = getActivity().getIntent();
        cId = intent.getStringExtra("c_id");
        rev = intent.getStringExtra("rev");
        classRev = intent.getStringExtra("classRev");
        preview = intent.getBooleanExtra("preview", false);
    }

    /**
     * Needs rootView from onCreateView; the ids found here must exist in fragment_ai_cam or later
     * calls on these views would fail.
     */
    private void bindViews() {
        cameraView = (BaseCamera) rootView.findViewById(R.id.ai_cam_camera_view);
        shotButton = rootView.findViewById(R.id.ai_cam_shot_button);
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored until the camera view has a controller.
                if (cameraView != null && cameraView.getController() != null) {
                    startTransfer();
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SNAP_POSTER).send();
                    // A synchronous takePicture failure leaves no subscription, so the overlay is
                    // closed here and the dialog's dismiss restarts the preview.
                    try {
                        cameraView.getController().takePicture(captureCallback);
                    } catch (Throwable t) {
                        Log.debug(TAG, "", t);
                        if (progressOverlay != null)
                            progressOverlay.close();
                        showErrorDialog(R.string.please_try_again);
                    }
                }
            }
        });
        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        shadowView = rootView.findViewById(R.id.ai_cam_shadow_view);
        transferingText = rootView.findViewById(R.id.ai_cam_transfering_text);
        snapHintText = rootView.findViewById(R.id.ai_cam_snap_hint_text);
        topBarTitle = (TextView)rootView.findViewById(R.id.ai_cam_top_bar_title);
        // Uses the preview flag read from the intent, which is why readIntentExtras runs first.
        rootView.findViewById(R.id.ai_cam_preview_text).setVisibility(preview ? View.VISIBLE : View.GONE);
    }

    /**
     * First attempt to open the camera; its error handler does not count down retryCount and hands
     * over to startPreviewWithRetry after one second.
     */
    private void startPreview() {
        if (!PermissionChecker.from(getActivity()).pass()) {
            return;
        }
        if (cameraView != null) {
            // A new listener replaces any earlier one each time, so only the path that started the
            // latest attempt handles its errors.
            cameraListener = new BaseCamera.CameraLiveViewEventsListener() {
                @Override
                public void onLiveViewStarted(BaseCamera camera) {
                    retryCount = 3;
                }

                @Override
                public void onError(Throwable t) {
                    // Errors from the camera and from the catch block below both arrive here.
                    Log.debug(TAG, "", t);
                    if (cameraView != null) {
                        cameraView.stopLiveView();
                    }
                    // Try to reopen the camera after a short delay
                    AppContext.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPreviewWithRetry();
                        }
                    }, 1000L);
                }

                @Override
                public void onLiveViewStopped(BaseCamera camera) {
                }
            };
            ((TextureViewCamera)cameraView).setCameraLiveViewEventsListener(cameraListener);
            // Unlike the retry path, start is skipped when live view is already running.
            try {
                if (!cameraView.isLiveViewStarted()) {
                    cameraView.startLiveView(CameraUtils.getCameraParams(getActivity()));
                }
            } catch (Throwable t) {
                Log.debug(TAG, "", t);
                if (cameraListener != null) {
                    cameraListener.onError(t);
                }
            }
        }
        // Runs after every start attempt that passed the permission check, so the shot button
        // becomes usable even if the camera is still opening or retrying.
        stopTransfer();
    }

    /**
     * Retry path with a one-second spacing: with retryCount at 3, failures count it down to 2 and
     * 1 with a new attempt each time, and the third failure reaches 0 and shows the timeout
     * dialog.
     */
    private void startPreviewWithRetry() {
        if (!PermissionChecker.from(getActivity()).pass()) {
            return;
        }
        if (cameraView != null) {
            cameraListener = new BaseCamera.CameraLiveViewEventsListener() {
                @Override
                public void onLiveViewStarted(BaseCamera camera) {
                    retryCount = 3;
                }

                @Override
                public void onError(Throwable t) {
                    // Live view is stopped before retrying so the next startLiveView starts from a
                    // stopped camera.
                    Log.debug(TAG, "", t);
                    if (cameraView != null) {
                        cameraView.stopLiveView();
                    }
                    // Because only onResume or a started live view resets the counter, a later
                    // failure after the timeout dialog finds it at 0 or below and shows the dialog
                    // again without retrying.
                    retryCount--;
                    if (retryCount > 0) {
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPreviewWithRetry();
                            }
                        }, 1000L);
                    } else {
                        // After the last retry the dialog is shown only if the activity is still
                        // valid; otherwise the attempts end silently.
                        if (!PromisedTaskUtils.isActivityValid(getActivity())) {
                            return;
                        }
                        final AlertDialog dialog = new AlertDialog.AlertDialogBuilder(getActivity())
                                .setDefaultStyle()
                                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setMessage(R.string.camera_take_picture_time_out)
                                .build();
                        // Dismissal starts a fresh cycle through startPreview.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                startPreview();
                            }
                        });
                        dialog.show();
                    }
                }

                @Override
                public void onLiveViewStopped(BaseCamera camera) {
                }
            };
            ((TextureViewCamera)cameraView).setCameraLiveViewEventsListener(cameraListener);
            // Starts live view without checking isLiveViewStarted, since the error handler stopped
            // it first.
            try {
                cameraView.startLiveView(CameraUtils.getCameraParams(getActivity()));
            } catch (Throwable t) {
                Log.debug(TAG, "", t);
                if (cameraListener != null) {
                    cameraListener.onError(t);
                }
            }
        }
    }

    /**
     * Decodes the JPEG in two passes: a bounds-only pass for the size, then a sampled decode, then
     * an exact scale so the shorter side becomes 256.
     */
    private Bitmap decodeSampledBitmap(byte[] jpegData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Worked case for a 4000x3000 JPEG: halving gives 2000x1500, 1000x750 and 500x375
        // (inSampleSize 8), and the next halving (250) is under 256, so the loop stops.
        int inSampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Largest power-of-two sample size that keeps both sides at or above the target size
        while (true) {
            if (width / 2 >= targetBitmapWidth && height / 2 >= targetBitmapHeight) {
                width /= 2;
                height /= 2;
                inSampleSize *= 2;
            } else {
                break;
            }
        }
        // A mutable ARGB_8888 result gives the later scale and rotate steps full-colour pixels.
        bitmapOptions.inMutable = true;
        bitmapOptions.inSampleSize = inSampleSize;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapOptions);
        int bitmapWidth, bitmapHeight;
        // Landscape images fix the height at 256 and scale the width to match; for 4000x3000 that
        // is 4000 * 256 / 3000 = 341 after integer division, giving 341x256.
        if (options.outWidth > options.outHeight) {
            bitmapHeight = targetBitmapHeight;
            bitmapWidth = options.outWidth * targetBitmapHeight / options.outHeight;
        } else {
            bitmapWidth = targetBitmapWidth;
            bitmapHeight = options.outHeight * targetBitmapWidth / options.outWidth;
        }
        // Scaling from the sampled bitmap (about 500x375 in the example) down to the exact target
        // keeps the aspect ratio from the first pass.
        return Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
    }

    /**
     * Swaps the snap hint for the fading-in transfer text while an upload runs.
     */
    private void showTransferingText() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        transferingText.startAnimation(animation);
        transferingText.setVisibility(View.VISIBLE);
        snapHintText.setVisibility(View.GONE);
    }

    /**
     * The reverse swap: the transfer text hides at once and the snap hint fades back in with the
     * same animation.
     */
    private void hideTransferingText() {
        transferingText.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        snapHintText.startAnimation(animation);
        snapHintText.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows a captured camera photo with its makeup effect and wires save, share, retake, edit-makeup,
 * frame and register actions. Save and share both call exportAndSave, which saves looks on a
 * background thread, exports the image, shows a saved overlay for about a second on the main
 * thread and caches the result. The returned future is kept in pendingSave so that dismiss can
 * cancel it. A long press on the preview shows the original bitmap until release. The statics
 * isHairCam, showCount and ShareActionProvider.lookBuilder are shared by all instances, and
 * showCount decides when the register view appears.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.ActivityLifecycleObserver;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.functions.Consumer;

import java.util.Set;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseDialogFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Meri_Add_Wali_Class;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamPreviewpage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamPreviewpage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKResultPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSaveEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKShareToEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LookSaveHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.TemplateUpdateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CloudAlbumFullNotifier;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit.PreviewExporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.ShareDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import ui.dialogs.BaseDialog;

/**
 * The constructor is private, so instances come only from Builder.build.
 */
final public class SharePhotoDialog extends BaseDialog {
    final private Bitmap originalBitmap;
    final private Bitmap effectBitmap;
    /**
     * Read by the makeup handler to decide whether a new EditDocument is built from
     * LiveMakeupCtrl's captured image before the editor starts.
     */
    final private boolean effectFlattened;
    /**
     * Package-visible so the save and register callbacks can report onSaved or onFailed; Builder
     * defaults it to ShareDialogCallback.EMPTY.
     */
    final ShareDialogCallback callback;
    final private Runnable collageAction;
    final private boolean showFrame;

    Meri_Add_Wali_Class meraAD;
    private View previewArea;
    private ImageView previewOriginal;
    private ImageView previewEffect;
    private View shareButton;
    private View retakeButton;
    private View frameButton;
    private View makeupButton;
    private View saveButton;
    /**
     * Only the makeup handler sets this; after that, the save, share, retake, collage, makeup and
     * register handlers all return at once.
     */
    boolean busy;
    private View registerBenefits;
    /**
     * Set by RegisterSaveCallback after a successful export, so the register view then opens login
     * without exporting again.
     */
    boolean saved;
    private ActivityLifecycleObserver orientationHelper;
    /**
     * Set by openAccountLogin and cleared by the next resume seen by orientationHelper, which then
     * skips counting that resume.
     */
    private boolean suppressLayout;

    /**
     * Latest future from exportAndSave, written by the save, share and register handlers; dismiss
     * cancels it unless it is already cancelled.
     */
    ListenableFuture<Exporter.ExportResult> pendingSave;

    /**
     * With showCount the register view shows only on the 1st, 5th and 10th count, and only while
     * there is no account token.
     */
    final private static Set<Integer> registerBenefitCounts = ImmutableSet.of(1, 5, 10);
    /**
     * Static, so the count carries across dialogs for the life of the process; bindViews and each
     * resume that is not suppressed add one.
     */
    private static int showCount = 0;

    /**
     * Overwritten by each constructor from the activity's intent; SaveClickListener and
     * RegisterBenefitsClickListener read it to choose hair-cam or live-cam events.
     */
    static boolean isHairCam = false;

    private final View.OnClickListener saveClickListener = new SaveClickListener(this);
    private final View.OnClickListener makeupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            busy = true;
            if (isHairCam) {
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.HAIR_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
            }
            else {
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.LIVE_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
            }


            // A flattened effect needs a document: the captured image is loaded, registered under
            // image id -7L in both StatusManager and ViewEngine and marked mirrored, and
            // IS_EFFECT_FLATTENED is added to the intent.
            if (effectFlattened) {
                final EditDocument doc = new EditDocument();
                doc.loadBitmap(LiveMakeupCtrl.getCapturedImage());

                StatusManager.getCurrent().setImageId(-7L, (UUID) null);
                ViewEngine.getInstance().putDocument(-7L, doc);
                KernelFacade.statusManager.setState(KernelFacade.statusManager.getState());
                StatusManager.getCurrent().setAborted(false);
                StatusManager.getCurrent().setMirrored(true);
                // The camera intent's extras are copied, and NEW_TASK with CLEAR_TASK makes the
                // editor the root of a fresh task, clearing the activities of the old one.
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("IS_EFFECT_FLATTENED", true)
                        .putExtra(
                                Globals.getInstance().getString(R.string.BACK_TARGET_FINISH),
                                false
                        );
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(
                                Globals.getInstance().getString(R.string.BACK_TARGET_FINISH),
                                false
                        );
                getActivity().startActivity(intent);
            }
        }
    };
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            if (isHairCam) {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.HAIR_CAM_PREVIEW);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHARE).send();
            }
            else {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.LIVE_CAM_PREVIEW);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHARE).send();
            }
            // Share reuses the save pipeline; if an export has already succeeded, its cached
            // result comes back at once and the share dialog opens without saving again.
            pendingSave = exportAndSave(YMKSaveEvent.SaveButton.SHARE);

            CallbackBinder.bind(pendingSave, new CallbackAdapter<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    // The URI is read back from the database; null means no saved image row was
                    // found, and getShareUri has already shown a toast before onFailed is
                    // reported.
                    final Parcelable uri = getShareUri();
                    if (uri == null) {
                        callback.onFailed();
                        return;
                    }

                    final Bundle params = new Bundle();
                    params.putString("BUNDLE_KEY_TITLE", ShareDialog.Config.Title.DEFAULT);
                    params.putString("BUNDLE_KEY_MESSAGE", null);
                    params.putParcelable("BUNDLE_KEY_URI", uri);

                    final ShareDialog shareDialog = new ShareDialog();
                    shareDialog.setArguments(params);
                    showDialog(getActivity(), shareDialog, "ShareDialog");
                    callback.onSaved();

                    // The config check runs after the share dialog is shown; a true result
                    // refreshes that dialog, and an error clears the stored template update info.
                    TemplateUpdateRequest.checkAndUpdateConfig().subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) throws Exception {
                            if (result) {
                                shareDialog.refresh();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            e.printStackTrace();
                            PreferenceHelper.setTemplateUpdateInfo("");
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onFailed();
                }

                private void showDialog(Activity activity, BaseDialogFragment dialog, String tag) {
                    // The share dialog shows only when the permission check passes and the
                    // activity offers a support FragmentManager that is not destroyed.
                    if (PermissionChecker.check(activity).pass() && activity instanceof FragmentActivity) {
                        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                        if (fragmentManager == null || fragmentManager.isDestroyed()) {
                            return;
                        }
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // A fragment already under the same tag is removed in the same
                        // transaction, so the new dialog replaces it.
                        Fragment previous = fragmentManager.findFragmentByTag(tag);
                        if (previous != null) {
                            transaction.remove(previous);
                        }
                        // Committing after the state has been saved would throw
                        // IllegalStateException, so in that case the transaction is dropped, the
                        // removal included, and nothing is shown.
                        if (!fragmentManager.isStateSaved()) {
                            transaction.addToBackStack(null);
                            dialog.show(transaction, tag);
                        }
                    }
                }
            });
        }
    };
    private final View.OnClickListener registerClickListener = new RegisterBenefitsClickListener(this);
    private Exporter.ExportResult exportResult;

    /**
     * Besides copying the builder values, it sets two statics shared by every instance: a new
     * lookBuilder for the share source, and isHairCam taken from the activity's intent.
     */
    private SharePhotoDialog(final SharePhotoDialog.Builder builder) {
        super(builder.activity, R.layout.dialog_share_photo);
        originalBitmap = builder.originalBitmap;
        effectBitmap = builder.effectBitmap;
        effectFlattened = builder.effectFlattened;
        callback = builder.callback;
        collageAction = builder.collageAction;
        showFrame = builder.showFrame;
        ShareActionProvider.lookBuilder = new ShareActionProvider.ShareLookInfo.ShareLookInfoBuilder(builder.shareSource);
        isHairCam = CameraCtrl.isHairCam(builder.activity.getIntent());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must come first: bindTouchAndClicks and updateRegisterVisibility use the views
        // it finds.
        bindViews();
        bindTouchAndClicks();
        applyPanelColor();
        setupLayoutWatcher();

        // SaveCallback calls meraAD after a successful save.
        meraAD = new Meri_Add_Wali_Class(getContext());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Passing true interrupts an export that is still running.
        if (pendingSave != null && !pendingSave.isCancelled()) {
            pendingSave.cancel(true);
        }

        // orientationHelper is created in setupLayoutWatcher from onCreate, so this relies on
        // onCreate having run.
        orientationHelper.release();
        // Clearing the static makes the onSuccess in exportAndSave skip setLook for an export that
        // finishes after dismissal.
        ShareActionProvider.lookBuilder = null;
    }

    private void setupLayoutWatcher() {
        // The show event is logged once here; the observer logs it again on each resume that is
        // not suppressed.
        logShowEvent();
        orientationHelper = new ActivityLifecycleObserver(getActivity()) {
            @Override
            protected void onResume() {
                // Skip the callback once after coming back from the account login.
                if (suppressLayout) {
                    suppressLayout = false;
                    return;
                }
                // For example, if an earlier appearance left the count at 4, this resume makes it
                // 5 and shows the register view while logged out.
                trackShown();
                ++showCount;
                updateRegisterVisibility();
            }
        };
    }

    private static void logShowEvent() {
        if (isHairCam) {
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHOW).send();
        }
        else {
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHOW).send();
        }
    }

    static void trackShown() {
        logShowEvent();
    }

    private void bindViews() {
        previewArea = findViewById(R.id.previewArea);
        previewOriginal = (ImageView) findViewById(R.id.previewOriginal);
        previewOriginal.setImageBitmap(originalBitmap);
        // The original starts INVISIBLE rather than GONE, so it is still laid out and has a real
        // size when the layout listener measures it.
        previewOriginal.setVisibility(View.INVISIBLE);
        previewEffect = (ImageView) findViewById(R.id.previewEffect);
        previewEffect.setImageBitmap(effectBitmap);
        previewEffect.setVisibility(View.VISIBLE);

        shareButton = findViewById(R.id.shareButton);
        retakeButton = findViewById(R.id.videoRetakeButton);
        frameButton = findViewById(R.id.frameButton);
        makeupButton = findViewById(R.id.makeupButton);
        saveButton = findViewById(R.id.saveButton);
        // The frame button shows only when the builder's showFrame was true; its click runs
        // collageAction.
        frameButton.setVisibility(showFrame ? View.VISIBLE : View.GONE);
        frameButton.setOnClickListener(getEditorHost().getCallbackSet().wrap(this::onCollageClick));
        // Counting here makes the first dialog of the process reach 1, so the register view
        // appears at once when no account token exists.
        ++showCount;
        registerBenefits = findViewById(R.id.registerBenefits);
        updateRegisterVisibility();

        previewOriginal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the padding run only once, after the first
                // layout, when previewOriginal has its real width and height.
                previewOriginal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyPreviewPadding(effectBitmap.getWidth(), effectBitmap.getHeight());
            }
        });
    }

    private void onCollageClick(View v) {
        if (busy) {
            return;
        }

        new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.COLLAGE).send();
        collageAction.run();
    }

    private void bindTouchAndClicks() {
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new LongPressListener());
        previewArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releasing or cancelling the touch always brings back the effect image, undoing a
                // long press.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        previewOriginal.setVisibility(View.INVISIBLE);
                        previewEffect.setVisibility(View.VISIBLE);
                        break;
                }
                // The detector sees every event, and its result decides whether this touch is
                // consumed.
                return gestureDetector.onTouchEvent(event);
            }
        });
        retakeButton.setOnClickListener(getEditorHost().getCallbackSet().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (isHairCam) {
                    YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                    new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.RETAKE).send();
                }
                else {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                    new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.RETAKE).send();
                }

                dismiss();
            }
        }));

        saveButton.setOnClickListener(getEditorHost().getCallbackSet().wrap(saveClickListener));
        makeupButton.setOnClickListener(getEditorHost().getCallbackSet().wrap(makeupClickListener));

        shareButton.setOnClickListener(getEditorHost().getCallbackSet().wrap(shareClickListener));
        registerBenefits.setOnClickListener(getEditorHost().getCallbackSet().wrap(registerClickListener));
    }

    private void applyPreviewPadding(int previewWidth, int previewHeight) {
        final int areaWidth = previewOriginal.getWidth();
        final int areaHeight = previewOriginal.getHeight();
        // The swap makes previewHeight the longer side; a 1920 by 1080 landscape bitmap is treated
        // as 1080 wide and 1920 high.
        if (previewWidth > previewHeight) {
            final int temp = previewHeight;
            previewHeight = previewWidth;
            previewWidth = temp;
        }
        final Rect previewPadding = computePreviewRect(previewWidth, previewHeight, areaWidth, areaHeight);
        previewArea.setPadding(previewPadding.left, previewPadding.top, previewPadding.right, previewPadding.bottom);
    }

    private Rect computePreviewRect(final int previewWidth, final int previewHeight, final int areaWidth, final int areaHeight) {
        int leftPadding;
        int rightPadding;
        int topPadding = 0;
        int bottomPadding = 0;

        final View bottomPanel = findViewById(R.id.shareBottomPanel);
        // Integer height of the preview when scaled to the area's width: a preview 720 wide and
        // 960 high in a 1080-wide area gives 960*1080/720 = 1440.
        final int scaledAreaHeight = (previewHeight * areaWidth / previewWidth);
        final int panelTop = bottomPanel.getTop();

        // Pad the bottom when the scaled preview fits, otherwise center it horizontally.
        if (panelTop >= scaledAreaHeight) {
            // Both of the first two branches give the same result; with that 1440 in an area 1800
            // high, the bottom padding is 360 and the sides are 0.
            bottomPadding = areaHeight - scaledAreaHeight;
            rightPadding = leftPadding = 0;
        }
        else if (areaHeight >= scaledAreaHeight) {
            bottomPadding = areaHeight - scaledAreaHeight;
            rightPadding = leftPadding = 0;
        }
        else {
            // Otherwise the preview fits the area's height and the spare width is split, with any
            // odd pixel on the right: 1080x1920 in a 1080x1800 area gives 1080 - 1944000/1920 =
            // 1080 - 1012 = 68, so 34 on each side.
            final int hPadding = areaWidth - previewWidth * areaHeight / previewHeight;
            leftPadding = hPadding / 2;
            rightPadding = hPadding - leftPadding;
        }

        final float aspectRatio = (float) previewHeight / previewWidth;
        // The height is scaled by areaWidth/(areaWidth - 2*leftPadding); continuing the 34-pixel
        // case, fixAreaHeight = 1944000/1012 = 1920, so top and bottom both become (1800 - 1920)/2
        // = -60 and the sides 0.
        if (Math.abs(aspectRatio - 16f / 9f) <= 0.1 && leftPadding > 0) {
            // For 16:9 previews, pad top and bottom instead of the sides.
            final int fixAreaHeight = (areaHeight * areaWidth) / (areaWidth - leftPadding * 2);
            topPadding = (areaHeight - fixAreaHeight) / 2;
            bottomPadding = topPadding;
            rightPadding = leftPadding = 0;
        }

        // The Rect holds four padding amounts in left, top, right, bottom order, not coordinates.
        return new Rect(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    private final class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // The original stays visible until the touch listener sees ACTION_UP or ACTION_CANCEL.
            previewOriginal.setVisibility(View.VISIBLE);
            previewEffect.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true consumes ACTION_DOWN, so the view keeps getting the rest of the
            // gesture and the detector can recognise a long press.
            return true;
        }
    }

    private void applyPanelColor() {
        final float aspectRatio = (float) effectBitmap.getHeight() / effectBitmap.getWidth();
        // The float comparison is exact: only a ratio that rounds to the same float as 16/9, such
        // as 1920 high by 1080 wide, gets the half-transparent panel.
        if (Float.compare(aspectRatio, 16f / 9f) == 0) {
            findViewById(R.id.shareBottomPanel).setBackgroundColor(
            getActivity().getResources().getColor(R.color.camera_panel_background_half_transparent));
        }
    }

    ListenableFuture<Exporter.ExportResult> exportAndSave(final YMKSaveEvent.SaveButton saveButton) {
        // A cached result skips saving looks, exporting and the saved overlay.
        if (exportResult != null) {
            return Futures.immediateFuture(exportResult);
        }
        // The session stays open for the whole save and is closed in onComplete.
        final Session session = getEditorHost().openEmptySession();
        final DataEditCenter dataEditCenter;
        dataEditCenter = LiveMakeupData.buildMakeupData();
        // Looks are saved first, and the export is chained onto that boolean result on whatever
        // thread completes the save.
        final ListenableFutureTask<Boolean> dbTask = ListenableFutureTask.create(() -> saveLooks(dataEditCenter));
        final ListenableFuture exportTask = Futures.transformAsync(dbTask, dbResult -> exportImage(saveButton, dataEditCenter, dbResult), CallingThread.ANY);
        // Nothing runs until this line; the looks save runs on AsyncTask's shared thread pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(dbTask);
        ListenableFuture<Exporter.ExportResult> result = CallbackBinder.bind(exportTask, new CallbackAdapter<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                new CloudAlbumFullNotifier();
                Globals.getInstance().setSavedFileId(result.getFileId());
                // Caching here makes later save, share or register taps return this result at
                // once.
                exportResult = result;

                if (ShareActionProvider.lookBuilder != null) {
                    ShareActionProvider.lookBuilder.setLook(dataEditCenter);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("SharePhotoDialog", "saveImage", t);
            }

            @Override
            public void onComplete() {
                session.close();
            }
        });
        // The returned future completes on the main thread, only after showSavedDialog's overlay
        // has been closed, about one second after the export.
        return Futures.transformAsync(result, uri -> showSavedDialog(uri), CallingThread.MAIN);
    }

    private static Boolean saveLooks(DataEditCenter dataEditCenter) throws Exception {
        return LookSaveHelper.saveLooks(dataEditCenter, false);
    }

    private ListenableFuture exportImage(YMKSaveEvent.SaveButton saveButton, DataEditCenter dataEditCenter, Boolean dbResult) throws Exception {
        // A null result from the looks save counts as false in the save event.
        dataEditCenter.setSaveEvent(new YMKSaveEvent(YMKSaveEvent.Page.LIVE_CAM_PREVIEW, saveButton, dbResult != null ? dbResult : false));
        return PreviewExporter.export(dataEditCenter, originalBitmap, effectBitmap);
    }


    private ListenableFuture<Exporter.ExportResult> showSavedDialog(Exporter.ExportResult result) {
        final View dialog = View.inflate(getActivity(), R.layout.image_share_photo_saved_dialog, null);
        final OverlayController controller = (OverlayController) getEditorHost().openSession(0L, 0);
        controller.attachView(dialog);

        // When the task runs it closes the overlay and then completes with the export result.
        final ListenableFutureTask<Exporter.ExportResult> task = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                controller.close();
            }
        }, result);

        // The delay keeps the overlay up for one second before callers see success.
        Globals.postDelayed(task, 1000L);
        return task;
    }

    private PhotoEditorHost getEditorHost() {
        return (PhotoEditorHost) getActivity();
    }

    private Parcelable getShareUri() {
        // The current file id is mapped to an image id through the project table, which then
        // selects the saved row in the image table.
        final long projectId = DatabaseManager.getProjectTable().getImageId(Globals.getInstance().getCurrentFileId());
        final SavedLook info = DatabaseManager.getImageTable().getImage(projectId);
        if (info != null) {
            return Uri.parse("file://" + info.getPath());
        }
        ToastUtils.show((CharSequence) getActivity().getResources().getString(R.string.Message_Dialog_File_Not_Found));
        return null;
    }

    public static interface ShareDialogCallback {
        /**
         * A no-op callback, so a dialog built without setCallback can still call onSaved and
         * onFailed.
         */
        final static ShareDialogCallback EMPTY = new ShareDialogCallback() {
            @Override
            public void onSaved() {
            }

            @Override
            public void onFailed() {
            }
        };

        void onSaved();

        void onFailed();
    }

    public static final class Builder {
        private final Activity activity;
        private final Bitmap effectBitmap;
        private final Bitmap originalBitmap;
        private boolean effectFlattened;
        private ShareDialogCallback callback = ShareDialogCallback.EMPTY;
        private Runnable collageAction;
        private boolean showFrame;
        private ShareActionProvider.ShareLookInfo.ShareSource shareSource;

        public Builder(final Activity activity, final Bitmap effectBitmap, final Bitmap originalBitmap) {
            this.activity = activity;
            this.effectBitmap = effectBitmap;
            this.originalBitmap = originalBitmap;
        }

        public SharePhotoDialog.Builder setEffectFlattened(final boolean value) {
            effectFlattened = value;
            return this;
        }

        public SharePhotoDialog.Builder setCallback(final ShareDialogCallback callback) {
            this.callback = callback;
            return this;
        }

        public SharePhotoDialog.Builder setShareSource(final ShareActionProvider.ShareLookInfo.ShareSource shareSource) {
            this.shareSource = shareSource;
            return this;
        }

        /**
         * showFrame and collageAction are set together, so a visible frame button has an action to
         * run.
         */
        public SharePhotoDialog.Builder setCollageAction(final boolean showFrame, final Runnable collageAction) {
            this.showFrame = showFrame;
            this.collageAction = collageAction;
            return this;
        }

        public SharePhotoDialog build() {
            return new SharePhotoDialog(this);
        }
    }

    final void openAccountLogin() {
        CreatePostUsage.sourcePage = "livecam_preview";
        // Set before the login request, so the resume that follows the login screen is neither
        // counted nor logged.
        suppressLayout = true;
        AccountManager.requestAccountToken(getActivity(), "", new AccountManager.AccountTokenCallback() {
            @Override
            public void onSuccess(String accountToken) {
                Intents.openMainTab(getActivity(), MainActivity.TabPage.ME);
            }

            @Override
            public void onError() {
                ToastUtils.showText("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                ToastUtils.showText("Get AccountToken Cancel");
            }
        });
    }

    private void updateRegisterVisibility() {
        // For example, a logged-out user sees the view when showCount is 1, 5 or 10, while at a
        // count of 2 or once an account token exists it is GONE.
        if (AccountManager.getAccountToken() == null && registerBenefitCounts.contains(showCount)) {
            registerBenefits.setVisibility(View.VISIBLE);
        }
        else {
            registerBenefits.setVisibility(View.GONE);
        }
    }
}

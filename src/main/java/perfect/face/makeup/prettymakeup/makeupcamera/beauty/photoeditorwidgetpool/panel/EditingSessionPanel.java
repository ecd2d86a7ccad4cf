/*
 * Base fragment for the editor's makeup panels, tying one panel to the shared status manager, the
 * Stylist and the hosting edit activity. Construction copies the current session's edit data into
 * the panel's own edit center and registers it as the status manager's data edit.
 * onActivityCreated wires up the toolbar, buttons, help and color picker, and subscribes to face
 * change, download and fine-tune streams; every subscription goes into one CompositeDisposable
 * that onDestroy disposes. onResume loads IAP config and prepares a template behind a busy
 * session, but only when the beauty mode has general settings. Style tasks run through applyStyle:
 * on success the look and image state are saved, and in onFinally the Stylist's beauty mode is
 * restored. LegacyEditingSessionPanel also holds one busy session open from a dispatcher's task
 * start until the matching task finishes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.TopToolBar;
import com.pf.common.utility.ClickThrottle;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.lang.NonNulls;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.rx.RxThreadPool;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.utility.check.TokenTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.FaceChangeController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.FineTunePageController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageStateObserver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.PanZoomViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionStatus;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ConfigValues;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.TutorialHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.options.ToolbarOptions;

import ui.BarrierView;
import ui.TintableImageView;

public abstract class EditingSessionPanel extends EditViewActivity.EditToolbarFragment implements DisposableRegistry, ImageStateObserver.ImageStateListener, SkuController.ItemCountListener, BeautifierTaskProvider {

    /**
     * Default callback that the one-argument applyStyle binds to every task. Success goes to
     * onBeautifierComplete, which saves history. Failure is only logged. onFinally calls
     * resetStylist, which puts the Stylist back on this panel's beauty mode after
     * maybeResetStylist or onActivityCreated set it to UNDEFINED.
     */
    protected final FutureCallback<BeautifierTaskInfo> applyCallback = new CallbackAdapter<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo result) {
            onBeautifierComplete(result);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "DEFAULT_APPLY_STYLE_HANDLER", t);
        }

        @Override
        public void onFinally() {
            resetStylist();
        }
    };

    private static final String TAG = "EditingSessionPanel";
    /**
     * Holds every subscription passed to addDisposable; onDestroy disposes them together so no Rx
     * callback reaches the fragment after it is destroyed. RxJava disposes anything added to an
     * already disposed CompositeDisposable at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Stays null until setupButtons runs; updateCompareButton and the tint setters check for null,
     * so they may be called before the views exist.
     */
    private TintableImageView compareButton;

    public EditingSessionPanel() {
        // Runs in the constructor, so the status manager must already hold a status for its
        // current image id when the panel is instantiated. Field initializers such as
        // imageStateRegistry have run by this point.
        SessionState sessionState = getSessionState();
        DataEditCenter editSettings = sessionState.getDataEdit();
        // A second DataEditCenter built from the same session data; loadTaskInfo sets it back to
        // null.
        pendingSession = new DataEditCenter(editSettings);
        // Must follow the read above; it makes the status manager's data edit this panel's
        // editSession.
        initEditSession(sessionState);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        disposables.remove(disposable);
    }

    /**
     * Product info page, created lazily by the first showPage call and released in onDestroy;
     * stays null when the panel never shows a product.
     */
    ProductItemInfoUnit unit;

    @Override
    public void onDestroy() {
        // Runs before the subscriptions are disposed and before super.onDestroy, so the page is
        // released while the fragment is still in its destroy callback.
        if (unit != null) {
            unit.release();
        }
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Set by the resume chain's prepareTemplateIfNeeded; applyTemplate and applyPanel read it, and
     * it is still null if they run before that.
     */
    private TemplateSetting template;
    /**
     * True once a template has been prepared; a later onResume then skips preparation and only
     * calls onApplyDone, until resetDownloadFlag clears it.
     */
    private boolean downloadDone;

    public final <V extends View> V findViewOf(int id) {
        // NonNulls.require fails when the fragment has no view, so this is only usable between
        // onCreateView and onDestroyView. The result type is inferred from the caller's
        // assignment, so a wrong type shows up as a ClassCastException there.
        return NonNulls.require(getView()).findViewById(id);
    }

    /**
     * Same as {@link #findViewOf(int)}.
     */
    public final <V extends View> V findView(int id) {
        return findViewOf(id);
    }

    private DataEditCenter editSession;

    public ItemSubType getItemSubType() {
        // Default for panels without a sub type; createTemplate passes it on when it falls back to
        // the session's template.
        return ItemSubType.NONE;
    }

    public abstract BeautyMode getBeautyMode();

    static void resetEditing() {
        // Static entry to clearSessionState, called from loadTaskInfo's success callback.
        clearSessionState();
    }

    /**
     * Built in the constructor from the session's data edit and cleared in loadTaskInfo.
     */
    private DataEditCenter pendingSession;

    public final DataEditCenter getEditSession() {
        return editSession;
    }

    /**
     * Same as {@link #getEditSession()}.
     */
    public final DataEditCenter getDataEditCenter() {
        return getEditSession();
    }

    private void initEditSession(SessionState sessionState) {
        // Both getEditSession and the status manager then refer to this same DataEditCenter
        // object, until saveLookState installs another one.
        editSession = new DataEditCenter(sessionState.getDataEdit());
        KernelFacade.statusManager.setDataEdit(editSession);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The steps below depend on order: getTopToolbar throws when no activity is attached, and
        // the setup methods use findViewOf, so the view must already exist. The listener and
        // attachViewEngine here are undone in onDestroyView.
        super.onActivityCreated(savedInstanceState);

        KernelFacade.statusManager.setLegacyFlag(true);

        getTopToolbar().attach(this);

        setupButtons();
        setupHelp();
        setupColorPicker();
        setupColorPickerButton();
        setupQuickLaunch();

        getImageStateObserver().addListener(this);
        attachViewEngine();

        // UNDEFINED here, and in maybeResetStylist, is later replaced by this panel's mode through
        // resetStylist when a style task ends.
        Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        YMKApplyBaseEvent.reset();

        // Subscribed for its side effect of loading tutorial post ids; the ids are dropped here
        // and read later through TutorialHelper.hasPostId. setupHelp ran above before this load,
        // and onItemCountChanged checks the ids again.
        addDisposable(TutorialHelper.loadPostIds().observeOn(RxThreadPool.get()).subscribe(ids -> { }, RxUtils.ERROR_HANDLER));

        // The three handlers below observe on the main thread, so they may touch views; any error
        // goes to RxUtils.ERROR_HANDLER instead of ending the app.
        EditingSessionPanel self = this;

        addDisposable(
                getEditViewActivity().getFaceChangeEvents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(source -> self.onFaceChangeSource(source), RxUtils.ERROR_HANDLER)
        );

        addDisposable(
                MakeupDownloader.getResultStream()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> self.onDownloadResult(result), RxUtils.ERROR_HANDLER)
        );

        addDisposable(
                getEditViewActivity().getFineTunePageEvents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(source -> self.onFineTunePageSource(source), RxUtils.ERROR_HANDLER)
        );
    }

    /**
     * Only SWITCH_FACE_BUTTON is handled; it feeds a FACE_CHANGED event into this panel's own
     * onImageStateChanged, which may reset the Stylist and refreshes the compare button. Other
     * sources are ignored.
     */
    private void onFaceChangeSource(FaceChangeController.Source source) throws Exception {
        switch (source) {
            case SWITCH_FACE_BUTTON:
                recordImageState(ImageStateChangedEvent.ActionDirection.FACE_CHANGED);
                break;
        }
    }

    /**
     * The result's contents are not read; each item on the download stream ends in the
     * onPanelHidden hook.
     */
    private void onDownloadResult(DownloadResult result) throws Exception {
        onApplyDone();
    }

    /**
     * Only CLOSE is handled, forwarding to the onSkuClosed hook; other sources are ignored.
     */
    private void onFineTunePageSource(FineTunePageController.Source source) throws Exception {
        switch (source) {
            case CLOSE:
                onSkuClosed();
                break;
        }
    }

    /**
     * Hook for subclasses, run when the fine-tune page sends CLOSE; empty by default.
     */
    protected void onSkuClosed() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Busy session opened before the chain starts; doAfterTerminate below closes it once the
        // chain completes or fails.
        final Session session = showBusy();

        final EditingSessionPanel outer = this;

        // Because of subscribeOn(main), checkGeneralSetting runs on the main thread. When it
        // returns false the chain ends at once with true. Otherwise the IAP config loads, work
        // moves back to the main thread, and the template is prepared. Completion then calls
        // releaseSkuPanel; errors go to logResumeError.
        addDisposable(
                Single.fromCallable(() ->
                        checkGeneralSetting()
                )
                        .flatMap(
                                new Function<Boolean, Single<Boolean>>() {
                                    @Override
                                    public Single<Boolean> apply(Boolean loadTemplate) throws Exception {
                                        if (!loadTemplate) {
                                            return Single.just(true);
                                        }

                                        return IapConfig.IapConfigHolder.load()
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .andThen(prepareTemplateIfNeeded())
                                                .toSingleDefault(true);
                                    }

                                    Completable prepareTemplateIfNeeded() {
                                        // On a resume after the template was already prepared, the
                                        // panel is treated as applied right away and nothing is
                                        // downloaded again.
                                        if (downloadDone) {
                                            onApplyDone();
                                            return Completable.complete();
                                        }

                                        // Stored in the field before preparation so applyTemplate
                                        // can use it later; prepareTemplate completes at once
                                        // unless a subclass overrides it.
                                        template = createTemplate();
                                        return prepareTemplate(template)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .doOnComplete(() -> onTemplateReady());
                                    }

                                    // Runs on the main thread after preparation completes; setting
                                    // downloadDone first makes the next onResume take the early
                                    // branch above.
                                    private void onTemplateReady() throws Exception {
                                        downloadDone = true;
                                        DownloadUseUtils.setUsed(true);
                                        DownloadUseUtils.notifyUsed(getActivity());
                                        SkuTemplateUtils.setTemplateUsed(true);
                                    }
                                }

                        )
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .ignoreElement()
                        .compose(
                                RxHangUpCompletable.create(PermissionChecker.of(this))
                        )
                        .doAfterTerminate(session::close)
                        .subscribe(() -> outer.releaseSkuPanel(), EditingSessionPanel::logResumeError)
        );
    }

    @Override
    public void onPause() {
        // The SKU panel listener is paused before the fragment's own pause; releaseSkuPanel
        // resumes it at the end of the resume chain.
        getSkuPanelMode().onPause();
        super.onPause();
    }

    private Boolean checkGeneralSetting() throws Exception {
        // Decides whether onResume loads IAP config and a template; it runs inside fromCallable,
        // so an exception here ends the chain through logResumeError.
        return getBeautyMode().hasGeneralSetting();
    }

    private void releaseSkuPanel() throws Exception {
        // The listener resumes only after the resume chain has finished, not in onResume itself;
        // the event resets that follow are queued through Globals.post.
        getSkuPanelMode().onResume();
        Globals.post(EditingSessionPanel::releaseFeatureRoom);
    }

    private static void releaseFeatureRoom() {
        // Resets the static state of both analytics events; it is static so that Globals.post can
        // take a method reference with no panel attached.
        YMKFeatureRoomOperationEvent.reset();
        YMKSavingPageEvent.reset();
    }

    private static void logResumeError(Throwable error) throws Exception {
        Log.e(TAG, "onResume()", error);
    }

    protected final Single<Boolean> applyTemplate(final SkuController loader) {
        // Loads the stored template for this beauty mode, turns completion into true, then lets
        // the controller apply the same template; the boolean reaching applyPanel is always true
        // because of toSingleDefault.
        final EditingSessionPanel outer = this;
        return SkuTemplateUtils.loadTemplate(getActivity(), template, getBeautyMode())
                .toSingleDefault(true)
                .flatMap(
                        new Function<Boolean, SingleSource<? extends Boolean>>() {
                            @Override
                            public SingleSource<? extends Boolean> apply(Boolean hasPanel) throws Exception {
                                return outer.applyPanel(loader, hasPanel);
                            }
                        }
                );
    }

    /**
     * Same as {@link #applyTemplate(SkuController)}.
     */
    protected final Single<Boolean> initSku(final SkuController loader) {
        return applyTemplate(loader);
    }

    private SingleSource applyPanel(SkuController loader, Boolean hasPanel) throws Exception {
        // hasPanel is not read; the controller receives the template field as it stands at call
        // time.
        return loader.applyTemplate(template);
    }

    private TemplateSetting createTemplate() {
        // A template carried by the activity takes priority; only when there is none is one built
        // from the session state, beauty mode and item sub type.
        TemplateSetting template = TemplateSetting.fromActivity(getActivity());
        if (template == null) {
            template = TemplateSetting.fromSessionWithSubType(getSessionState(), getBeautyMode(), getItemSubType());
        }
        return template;
    }

    protected Completable prepareTemplate(final TemplateSetting template) {
        // Hook run once per preparation in onResume; the default finishes immediately, so
        // downloadDone is set on the first resume.
        return Completable.complete();
    }

    public final void resetDownloadFlag() {
        downloadDone = false;
    }

    @Override
    public final ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistTask beautify) {
        // Every task started through this overload gets applyCallback, so its success saves
        // history and its end restores the Stylist mode.
        return applyStyle(beautify, applyCallback);
    }

    public final ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistTask beautify, FutureCallback<BeautifierTaskInfo> callback) {
        // The task is started by the base fragment's applyStyle, and the given callback is bound
        // to the future that comes back.
        return CallbackBinder.bind(super.applyStyle(beautify), callback);
    }

    public final void applyStyleWithBusy(Stylist.StylistTask beautify, FutureCallback<BeautifierTaskInfo> callback) {
        // showBusy(0) shows the indicator with no text and a 30 second limit. The caller's
        // callback is bound first through applyStyle, and a second callback on the same task
        // closes the session in onFinally.
        final Session session = showBusy(0);
        ListenableFuture<BeautifierTaskInfo> task = applyStyle(beautify, callback);
        CallbackBinder.bind(task,
                new CallbackAdapter<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(BeautifierTaskInfo result) {
                    }

                    @Override
                    public void onFinally() {
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }
        );
    }

    protected final void onBeautifierComplete(BeautifierTaskInfo taskInfo) {
        // Does nothing unless both the activity and this fragment pass PermissionChecker.
        // Otherwise it disables the editing tools, saves the global history and sets the legacy
        // flag, in that order.
        TokenTask tokenTask = PermissionChecker.allOf(PermissionChecker.of(getActivity()), PermissionChecker.of(this));
        if (tokenTask.pass()) {
            disableEditingTools();

            saveGlobalHistory(taskInfo);

            KernelFacade.statusManager.setLegacyFlag(true);
        }
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> loadTaskInfo() {
        // Puts the Stylist in global mode on this panel's edit session before any task is applied.
        initStylist(getEditSession(), FaceDataUnit.SessionType.GLOBAL);
        pendingSession = null;

        // Closed by the callback's onFinally once the task has ended.
        final Session session = showBusy();

        FutureCallback<BeautifierTaskInfo> callback =
                new CallbackAdapter<BeautifierTaskInfo>() {

                    @Override
                    public void onSuccess(BeautifierTaskInfo result) {
                        // On success the SKU panel listener is told first, then the static session
                        // state is cleared, then the onPanelReset hook runs.
                        getSkuPanelMode().onTaskFinished();

                        resetEditing();

                        onPanelReset();
                    }

                    @Override
                    public void onFinally() {
                        session.close();
                    }
                }
                        .toCallback();

        final ImageStateInfo defaultState = getDefaultImageState();
        // With a default state, every item is applied to it and the callback runs on the main
        // thread. With none, the callback's onSuccess is called directly with null and an already
        // completed future is returned.
        if (defaultState != null) {
            ListenableFuture<BeautifierTaskInfo> task =
                    KernelFacade.applyTask(
                            defaultState,
                            BeautifierTaskInfo.builder()
                                    .applyAll()
                                    .build()
                    );

            return CallbackBinder.bind(task, callback, CallingThread.MAIN);
        }

        callback.onSuccess(null);
        return Futures.immediateFuture(null);
    }

    /**
     * Hook run after loadTaskInfo clears the session; empty by default.
     */
    protected void onPanelReset() {
    }

    protected ImageStateInfo getDefaultImageState() {
        // Null by default, which makes loadTaskInfo skip the kernel task.
        return null;
    }

    @Override
    public void onPanelShown() {
        super.onPanelShown();

        // Order: restore the detail button, switch the toolbar to panel mode, reload the viewer,
        // then refresh the panel views.
        getEditViewActivity().restoreDetailButton();

        getTopToolbar().setMode(TopToolBar.MODE_PANEL);

        resetViewerBuffer();

        updatePanelUi();
    }

    private void resetViewerBuffer() {
        // Returns silently when the fragment is detached, since the viewer is found through the
        // activity.
        if (getActivity() == null) {
            return;
        }

        // The viewer is cast to PanZoomViewer on the next line, so the panZoomViewer view must be
        // one. Its transform is reset before a forced reload of the curView buffer.
        ImageViewer viewer = (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);
        ((PanZoomViewer) viewer).resetTransform();
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.forceUpdate = true;
        viewer.reloadBuffer(ImageLoader.BufferName.curView, options);
    }

    @Override
    public void onDestroyView() {
        // Undoes what onActivityCreated registered, before the base fragment tears down its view.
        getImageStateObserver().removeListener(this);

        detachViewEngine();
        super.onDestroyView();
    }

    private void setupButtons() {
        // Five visibilities handed to the activity: the first, fourth and fifth items gone, the
        // second and third visible. resetStatusManager applies the same set through StatusManager.
        ConfigValues configValues = new ConfigValues.ConfigValuesBuilder()
                .setFirst(View.GONE)
                .setSecond(View.VISIBLE)
                .setThird(View.VISIBLE)
                .setFourth(View.GONE)
                .setFifth(View.GONE)
                .build();

        getEditViewActivity().applyConfigValues(configValues);

        compareButton = findViewOf(R.id.editingCompareButton);
        // Touch handling for compare comes from the activity; this panel only decides visibility
        // and enabled state in updateCompareButton.
        compareButton.setOnTouchListener(getEditViewActivity().compareTouchListener);
        updateCompareButton();

        // Wrapped by the click throttler, so a double tap opens the manual editor once.
        findViewOf(R.id.editingManualButton)
                .setOnClickListener(
                        getClickThrottler().wrap(
                                view -> onManualClick(view)
                        )
                );

        getEditViewActivity().refreshButtons();
    }

    private void onManualClick(View view) {
        // closer() detaches the view engine and hides this panel's view immediately; the Closer it
        // returns undoes that when the manual editor closes.
        getEditViewActivity().openManualEdit(closer());
    }

    private void updateCompareButton() {
        if (compareButton != null) {
            // Always made visible but enabled only when the current data edit is modified, so
            // compare is inert on an untouched image.
            compareButton.setVisibility(View.VISIBLE);
            compareButton.setEnabled(KernelFacade.getCurrentDataEditCenter().isModified());
        }
    }

    public void setCompareTint(int tint) {
        if (compareButton != null) {
            compareButton.setColorFilter(ColorStateList.valueOf(tint));
        }
    }

    public void setCompareTintList(ColorStateList tint) {
        if (compareButton != null) {
            compareButton.setColorFilter(tint);
        }
    }

    protected void setupHelp() {
        final View view = findViewOf(R.id.helpToBc);
        // The help view may be absent from a layout. Otherwise it is shown only if a tutorial post
        // id is known for this panel's key at this moment.
        if (view != null && TutorialHelper.hasPostId(getTutorialKey())) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(
                    getClickThrottler().wrap(
                            v -> onHelpClick(v)
                    )
            );
        }
    }

    private void onHelpClick(View view) {
        // Static flag on the activity, set before the event is sent and the tutorial post is
        // opened.
        EditViewActivity.helpClicked = true;

        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();

        Uri uri = TutorialHelper.getPostUri(getTutorialKey());
        Intents.openUri(getActivity(), uri, null, null);
    }

    private void setupColorPicker() {
        // When this status holds, the new color picker container and its close button are shown.
        // The help view and button area are then shrunk to zero size, not hidden, so later
        // setVisibility calls such as in onItemCountChanged leave them zero-sized.
        if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            final ViewStub stub = findViewOf(R.id.editingNewColorPickerButtonContainerStub);
            stub.setVisibility(View.VISIBLE);

            findViewOf(R.id.editingNewColorPickerCloseButton)
                    .setOnClickListener(
                            v -> onColorPickerClose(v)
                    );

            for (View target : ViewGroupHelper.findViews(getView(), R.id.helpToBc, R.id.editingButtonArea)) {
                ViewGroup.LayoutParams params = target.getLayoutParams();
                params.height = 0;
                params.width = 0;
                target.setLayoutParams(params);
            }
        }
    }

    private void onColorPickerClose(View v) {
        // Closing hands off to the color picker's leave dialog instead of closing the panel
        // directly.
        ColorPickerUnit.showLeaveDialog(getEditViewActivity());
    }

    private void setupColorPickerButton() {
        // The condition excludes the branch in setupColorPicker, so at most one of the two color
        // picker stubs is inflated.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive() && !SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            final ViewStub stub = findViewOf(R.id.editingColorPickerButtonStub);
            stub.setVisibility(View.VISIBLE);
        }
    }

    private void setupQuickLaunch() {
        DataEditCenter settings = KernelFacade.getCurrentDataEditCenter();
        // Quick launch shows only when it is not disabled and the data edit is saved to a look.
        // For example, not disabled with saveToLook false gives !(false || true) = false.
        boolean quickLaunchUsed = !(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isDisabled() || !settings.isSaveToLook());
        getEditViewActivity().setColorPickerButtonVisible(isColorPickerEnabled());
        getEditViewActivity().setQuickLaunchVisible(quickLaunchUsed);
    }

    protected String getTutorialKey() {
        // Key for the tutorial lookups in setupHelp, onHelpClick and onItemCountChanged.
        return TutorialHelper.getButtonIdForMode(getBeautyMode());
    }

    private Closer closer() {
        // These two steps run when closer() is called, not when close() is; the view must exist,
        // or NonNulls.require fails.
        detachViewEngine();
        NonNulls.require(getView()).setVisibility(View.GONE);

        return new Closer() {
            @Override
            public void close() {
                // If the activity or fragment no longer passes the checks, close does nothing and
                // the panel stays hidden and detached.
                TokenTask tokenTask = PermissionChecker.allOf(PermissionChecker.of(EditingSessionPanel.this.getActivity()), PermissionChecker.of(EditingSessionPanel.this));
                if (!tokenTask.pass()) {
                    return;
                }

                // Records an APPLY state before reattaching, so the compare button and Stylist see
                // the manual edit's result.
                recordImageState(ImageStateChangedEvent.ActionDirection.APPLY);
                attachViewEngine();

                NonNulls.require(getView()).setVisibility(View.VISIBLE);

                getTopToolbar().setMode(TopToolBar.MODE_PANEL);
            }
        };
    }

    protected void showPage(String subId, String why) {
        // The page is created on first use from the beauty mode and this fragment's view, so the
        // view must exist then.
        if (unit == null) {
            unit = new ProductItemInfoUnit(getBeautyMode(), NonNulls.require(getView()));
        }
        ensurePageShown();
        unit.bindProduct(subId, why);
    }

    protected void applyDefaultSku(SkuController loader) {
        // Binds the selected SKU's guid with the guid of the controller's first item; applyAltSku
        // uses the second item instead.
        showPage(
                loader.getSelectedSku().getGuid(),
                loader.getFirstItem().getGuid()
        );
    }

    protected void applyAltSku(SkuController loader) {
        showPage(
                loader.getSelectedSku().getGuid(),
                loader.getSecondItem().getGuid()
        );
    }

    protected void applySku(String skuGuid, SkuMetadata.ItemInfo ref) {
        // A null item reference is passed on as an empty string.
        showPage(skuGuid, ref != null ? ref.getGuid() : "");
    }

    protected void ensurePageShown() {
        // Shows the page when it was never created or is currently hidden; does nothing when there
        // is no page yet.
        if (unit != null && (!unit.isCreated() || !unit.isShown())) {
            unit.show();
        }
    }

    protected void pausePageTask() {
        // Both pause and stop do nothing before showPage has created the page.
        if (unit != null) {
            unit.pause();
        }
    }

    protected void stopPage() {
        if (unit != null) {
            unit.stop();
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        // Called by the status manager through imageStateRegistry, and directly by
        // recordImageState for face switches and manual-edit closes.
        maybeResetStylist(event);
        updateCompareButton();
    }

    protected void maybeResetStylist(ImageStateChangedEvent event) {
        // A panel implementing TaskInfoProvider clears the Stylist mode on every event; other
        // panels only when the event reports a changed state.
        if (this instanceof TaskInfoProvider || event.isStateChanged()) {
            Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        }
    }

    protected final void resetStylist() {
        // The counterpart of the UNDEFINED resets; applyCallback's onFinally and
        // finishBeautifierTask call it.
        Stylist.setBeautyMode(getBeautyMode());
    }

    @Override
    public void onItemCountChanged(SkuController loader, int subCount) {
        // A count of 0 makes the button area, toolbar and detail button INVISIBLE, the help view
        // GONE, and pauses the page. Any other count, for example 3, makes them visible and shows
        // the page. The onSkuListChanged hook runs in both cases.
        int visibility = View.VISIBLE;
        if (subCount == 0) {
            visibility = View.INVISIBLE;
        }

        ViewGroupHelper.findViews(getView(), R.id.editingButtonArea).setVisibility(visibility);
        setToolbarVisibility(visibility);

        final View view = findViewOf(R.id.helpToBc);
        if (view != null && TutorialHelper.hasPostId(getTutorialKey())) {
            // The help view is only touched when it exists and has a tutorial post; INVISIBLE
            // becomes GONE for it.
            view.setVisibility(visibility == View.INVISIBLE ? View.GONE : visibility);
        }

        if (visibility == View.INVISIBLE) {
            pausePageTask();
        } else {
            ensurePageShown();
        }
        onSkuListChanged();
    }

    /** The SKU list of one of the panel's controllers changed; panels reload their items here. */
    protected void onSkuListChanged() {
    }

    private void setToolbarVisibility(int visibility) {
        EditViewActivity context = getEditViewActivity();

        // The detail button is only handled when the activity has one. Hiding passes the
        // visibility on, and showing restores the activity's own state instead of forcing VISIBLE.
        if (context.findViewById(R.id.EditViewDetailBtn) != null) {
            if (visibility != View.VISIBLE) {
                context.setDetailButtonVisibility(visibility);
            } else {
                context.restoreDetailButton();
            }
        }

        View topBar = context.findViewById(R.id.topToolBar);
        if (topBar != null) {
            topBar.setVisibility(visibility);
        }

        // The color picker button follows the toolbar, but only appears when the picker is also
        // enabled for this beauty mode.
        context.setColorPickerButtonVisible(visibility == View.VISIBLE && isColorPickerEnabled());
    }

    private boolean isColorPickerEnabled() {
        // Enabled only when quick launch is not disabled and the data edit supports a color picker
        // for this beauty mode.
        return !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isDisabled() && DataEditCenter.supportsColorPicker(getBeautyMode());
    }

    protected final void disableEditingTools() {
        // Turned off after each successful style task in onBeautifierComplete.
        getEditViewActivity().setEditingToolsEnabled(false);
    }

    /**
     * Covers the editor with the activity's barrier while the panel edits its items; the listener
     * gets every touch and is told whether it falls inside the target view.
     */
    protected final void showBarrier(final View target, final BarrierView.OnBarrierTouchListener listener) {
        final EditViewActivity activity = getEditViewActivity();
        if (activity == null) {
            return;
        }
        // The activity is told an edit is starting before the barrier goes up. The wrapped
        // listener computes, on every touch, whether it falls inside the target.
        activity.onPanelEditStart();
        activity.showBarrier(target, (v, event) -> listener.onBarrierTouch(v, event, isTouchInside(target, event)));
    }

    /**
     * One registry per panel, so each panel's listeners are registered and removed on their own.
     */
    private final ImageStateRegistry imageStateRegistry = new ImageStateRegistry();

    /**
     * The editor's top toolbar, which the panel attaches to when its views are made.
     */
    protected final TopToolBar getTopToolbar() {
        // Throws IllegalStateException while detached, so onActivityCreated and onPanelShown rely
        // on an attached activity.
        final android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Panel " + this + " not attached to an activity.");
        }
        return TopToolBar.of(activity);
    }

    /**
     * Where the panel registers for the image state changes (undo, redo, face change ...).
     */
    protected final ImageStateRegistry getImageStateObserver() {
        return imageStateRegistry;
    }

    /**
     * Throttles the clicks of the panel's buttons, so a double tap acts once.
     */
    protected final ClickThrottler getClickThrottler() {
        // The throttle is fetched once per call, and the method reference adapts its wrap method
        // to the ClickThrottler interface.
        final ClickThrottle throttle = getClickWrapper();
        return throttle::wrap;
    }

    /**
     * Wraps a click listener so that clicks coming too soon after the previous one are dropped.
     */
    protected interface ClickThrottler {
        View.OnClickListener wrap(View.OnClickListener listener);
    }

    /**
     * Shows the editor's busy indicator until the returned session is closed.
     */
    protected final Session showBusy() {
        return openSession();
    }

    /**
     * Shows the editor's busy indicator with the text of the resource (0 for none) until the
     * returned session is closed.
     */
    protected final Session showBusy(int textResId) {
        final EditViewActivity activity = getEditViewActivity();
        // Thirty seconds is 30000 ms. A detached panel gets Session.NONE, so callers can close the
        // result without a null check.
        return activity != null ? activity.showBusyIndicator(TimeUnit.SECONDS.toMillis(30), textResId) : Session.NONE;
    }

    /**
     * Brings the panel's views up to date once it is shown; subclasses add their own views.
     */
    protected void updatePanelUi() {
        updateCompareButton();
    }

    /**
     * Passes the image state changes StatusManager sends on to the registered listeners.
     */
    protected static final class ImageStateRegistry {
        /**
         * Keeps the bridge created for each listener. A method reference makes a new object on
         * each evaluation, so without this map removeListener could not hand the status manager
         * the same observer it received.
         */
        private final Map<ImageStateObserver.ImageStateListener, StatusManager.ImageStateObserver> bridges = new HashMap<>();

        public void addListener(final ImageStateObserver.ImageStateListener listener) {
            // Adding a listener twice is ignored, so the status manager never gets two bridges for
            // one listener.
            if (bridges.containsKey(listener)) {
                return;
            }
            final StatusManager.ImageStateObserver bridge = listener::onImageStateChanged;
            bridges.put(listener, bridge);
            KernelFacade.statusManager.addImageStateObserver(bridge);
        }

        public void removeListener(final ImageStateObserver.ImageStateListener listener) {
            final StatusManager.ImageStateObserver bridge = bridges.remove(listener);
            // Removing a listener that was never added, or was already removed, does nothing.
            if (bridge != null) {
                KernelFacade.statusManager.removeImageStateObserver(bridge);
            }
        }
    }

    /**
     * Shows the editor's busy indicator until the returned session is closed.
     */
    public final Session openSession() {
        final EditViewActivity activity = getEditViewActivity();
        // Session.NONE while detached, like showBusy, so the result can always be closed.
        return activity != null ? activity.openSession() : Session.NONE;
    }

    /**
     * Same as {@link #openSession()}.
     */
    public final Session getSession() {
        return openSession();
    }

    /**
     * Same as {@link #openSession()}.
     */
    public final Session createBusySession() {
        return openSession();
    }

    /**
     * Same as {@link #openSession()}.
     */
    public final Session openBusySession() {
        return openSession();
    }

    /**
     * Same as {@link #openSession()}.
     */
    public final Session startSession() {
        return openSession();
    }

    /**
     * Same as {@link #openSession()}.
     */
    public final Session showBusyIndicator() {
        return openSession();
    }

    /**
     * Shows the product page of the panel's selected SKU.
     */
    protected void updateSkuPanel(SkuController loader) {
        // Default shows the page for the selected SKU and its first item; panels that show other
        // items override it.
        applyDefaultSku(loader);
    }

    /**
     * Same as {@link #updateSkuPanel(SkuController)}.
     */
    protected final void refreshSku(SkuController loader) {
        updateSkuPanel(loader);
    }

    /**
     * Same as {@link #getClickWrapper()}: throttles the clicks of the panel's views.
     */
    public final ClickThrottle getClickGuard() {
        return getClickWrapper();
    }

    /**
     * Same as {@link #getClickWrapper()}.
     */
    public final ClickThrottle clickGuard() {
        return getClickWrapper();
    }

    /**
     * Same as {@link #getClickWrapper()}.
     */
    public final ClickThrottle getClickThrottle() {
        return getClickWrapper();
    }

    protected final void hideBarrier() {
        // Does nothing while detached.
        final EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.hideBarrier();
        }
    }

    private static boolean isTouchInside(final View target, final MotionEvent event) {
        // A null or non-visible target never counts as hit.
        if (target == null || target.getVisibility() != View.VISIBLE) {
            return false;
        }
        final int[] location = new int[2];
        target.getLocationOnScreen(location);
        // Both the target's on-screen box and the event's raw coordinates are screen positions.
        // For a target at (100, 200) of size 50 by 40, a touch at (120.4, 239.6) rounds to (120,
        // 240). That point lies outside, since Rect.contains excludes the bottom edge at 240.
        final Rect rect = new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
        return rect.contains(Math.round(event.getRawX()), Math.round(event.getRawY()));
    }

    private void recordImageState(ImageStateChangedEvent.ActionDirection direction) {
        // Builds an event from the current image's status and feeds it straight into
        // onImageStateChanged without going through the status manager.
        long id = KernelFacade.statusManager.getImageId();
        SessionStatus status = KernelFacade.statusManager.getStatus(id);
        onImageStateChanged(new ImageStateChangedEvent(id, status.getSessionState(), status.getState(), direction));
    }

    private void saveLookState() {
        // A new DataEditCenter from the panel's edit session. saveToLook stays true once set, and
        // also turns true when the beauty mode must be saved to a look. It then replaces
        // editSession as the status manager's data edit.
        DataEditCenter save = new DataEditCenter(getEditSession());
        save.setSaveToLook(save.isSaveToLook() || getBeautyMode().shouldBeSavedToLook());

        KernelFacade.statusManager.setDataEdit(save);
    }

    protected void refreshEditor() {
        // Hook run after the global history is saved; the default only restores the detail button.
        getEditViewActivity().restoreDetailButton();
    }

    protected final void saveGlobalHistory(BeautifierTaskInfo task) {
        TokenTask tokenTask = PermissionChecker.allOf(PermissionChecker.of(getActivity()), PermissionChecker.of(this));
        // Only a task that reports it was applied is saved, and only while the activity and
        // fragment pass the checks. The look state is stored before the GLOBAL image state is
        // saved.
        if (tokenTask.pass() && task.isApplied()) {
            saveLookState();

            FutureCallback<ImageStateInfo> callback =
                    new CallbackAdapter<ImageStateInfo>() {
                        @Override
                        public void onSuccess(ImageStateInfo result) {
                            refreshEditor();
                            updateCompareButton();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e("SaveGlobalHistory", "save global history failed", t);
                        }
                    };

            // The callback runs on the main thread and is passed through PermissionChecker.wrap
            // with the same token; on success the editor and compare button are refreshed.
            CallbackBinder.bind(
                    getEditViewActivity().saveImageState(
                            false,
                            ImageStateInfo.builder().setType(ImageStateInfo.Type.GLOBAL)
                    ),
                    PermissionChecker.wrap(tokenTask, callback),
                    CallingThread.MAIN
            );
        }
    }

    private void onApplyDone() {
        // Reached from a download result and from a resume whose template was already prepared.
        onPanelHidden();
    }

    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        // NO_OP by default; onPause, releaseSkuPanel and loadTaskInfo call this listener.
        return SkuPanel.SkuPanelChangeListener.NO_OP;
    }

    @Deprecated
    private static void resetStatusManager() {
        ToolbarOptions toolbarOptions = new ToolbarOptions();
        toolbarOptions.firstFlag = true;
        toolbarOptions.secondFlag = true;
        toolbarOptions.thirdFlag = false;
        toolbarOptions.fourthFlag = true;

        ConfigValues configValues = new ConfigValues.ConfigValuesBuilder()
                .setFirst(View.GONE)
                .setSecond(View.VISIBLE)
                .setThird(View.VISIBLE)
                .setFourth(View.GONE)
                .setFifth(View.GONE)
                .build();

        // Applies the same five visibilities as setupButtons through the static StatusManager
        // config.
        StatusManager.applyConfig(configValues);
    }

    private static void initStylist(DataEditCenter editSession, FaceDataUnit.SessionType type) {
        // Order: session type, global apply, clear, auto apply, keep history, then the edit
        // center, so the Stylist works on this panel's edit session.
        VenusHelper.setSessionType(type);

        Stylist stylist = Stylist.getInstance();
        Stylist.setGlobalApply(true);
        stylist.clear();
        stylist.setAutoApply(true);
        stylist.setKeepHistory(true);
        Stylist.setEditCenter(editSession);
    }

    @Deprecated
    private static void clearSessionState() {
        // Clears in order: the status manager dispatches the edit view, all Stylist tasks are
        // cancelled, reset and released, then the legacy flag is set, the engine is reset, and the
        // toolbar config is restored.
        KernelFacade.statusManager.dispatchEditView();

        Stylist.getInstance().cancelAll();
        Stylist.getInstance().reset();
        Stylist.releaseAll();

        KernelFacade.statusManager.setLegacyFlag(true);
        VenusHelper.resetEngine();

        resetStatusManager();
    }

    @Deprecated
    public final long getImageId() {
        // Id of the status manager's current image; getSessionState and recordImageState read
        // status by it.
        return KernelFacade.statusManager.getImageId();
    }

    @Deprecated
    public final SessionState getSessionState() {
        return KernelFacade.statusManager.getStatus(getImageId()).getSessionState();
    }

    @Override
    public String toString() {
        // Shows this panel's beauty mode next to the status manager's makeup mode, so a mismatch
        // is visible in logs.
        return "EditingSessionPanel [" + "myBeautyMode=" + getBeautyMode() +
                ", SMBeautyMode=" + KernelFacade.statusManager.getMakeupMode() +
                "]";
    }

    protected static void restoreViewEngineBuffer() {
        try {
            // Puts the session's image document back into the ViewEngine under the current image
            // id. A null document is skipped, and any throwable is logged and not rethrown.
            EditDocument buffer = KernelFacade.statusManager.getCurrentStatus().getSessionState().getImage();
            if (buffer != null) {
                ViewEngine.getInstance().putDocument(KernelFacade.statusManager.getImageId(), buffer);
            }
        } catch (Throwable t) {
            Log.e(TAG, "restoreViewEngineBufferFromSession exception", t);
        }
    }

    protected boolean isHairCamMode() {
        final Activity activity = getActivity();
        // Returns false when the activity fails PermissionChecker. Otherwise either of the two
        // intent extras being true is enough.
        if (!PermissionChecker.of(activity).pass()) {
            return false;
        }
        Intent intent = activity != null ? activity.getIntent() : null;
        return intent != null && (intent.getBooleanExtra("HairCamMode", false) || intent.getBooleanExtra("HairCamTab", false));
    }

    /**
     * Inner class, so it can only be created through a panel instance. onReset is empty, and
     * onRefresh refreshes the primary controller and the secondary one when present.
     */
    public abstract class SkuPanelCallback extends SkuPanel.SkuPanelActions {

        @Override
        public void onReset() {

        }

        @Override
        public void onRefresh() {
            getPrimarySkuPanel().refreshPanel();
            if (getSecondaryController() != null) {
                getSecondaryController().refreshPanel();
            }
        }

        public abstract SkuController getPrimarySkuPanel();

        protected SkuController getSecondaryController() {
            return null;
        }
    }

    /**
     * Shows the editor's top toolbar again; panels that keep it hidden while a dialog is up override this.
     */
    protected void refreshTopToolBar() {
        final View topToolBar = getActivity() != null ? getActivity().findViewById(R.id.topToolBar) : null;
        if (topToolBar != null) {
            topToolBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the face reshaper once on the session's edit and then detects the hair mask for the result.
     */
    protected Single<BeautifierTaskInfo> applyFaceReshaperAndDetectMask() {
        // The face reshape task runs on a new DataEditCenter built from the panel's data edit and
        // is applied once with the Stylist's task callback. applyStyle also binds applyCallback to
        // it.
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().withFaceReshape().build();
        final Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), info)
                .setApplyOnce(true).setCallback(Stylist.getInstance().taskCallback).build();
        // Single.fromFuture blocks its thread until the task is done, which is why the chain
        // subscribes on the io scheduler. The finished task's result is then handed to the hair
        // mask detection with the app's detect options.
        return Single.fromFuture(applyStyle(task)).flatMap(result -> VenusHelper.getInstance().applyHairMask(result,
                perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.config.AppConfig.INSTANCE.getHairDetectOptions()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Hook for subclasses, run from onApplyDone; empty by default.
     */
    protected void onPanelHidden() {

    }

    @Deprecated
    void attachViewEngine() {
    }

    @Deprecated
    void detachViewEngine() {
    }

    /**
     * Returned by closer() to undo its detach and hide; NOOP is a Closer that does nothing.
     */
    public interface Closer {
        Closer NOOP = () -> {
        };

        void close();
    }

    /**
     * Keeps at most one pending busy session and task, set by onBeautifierTaskStart and cleared
     * when the matching task finishes.
     */
    @Deprecated
    public static abstract class LegacyEditingSessionPanel extends EditingSessionPanel implements BeautifierManager.BeautifierListener {
        /**
         * Shows the editor's busy indicator with the text given, for at most timeoutMs (0: until
         * the returned session is closed).
         */
        public final Session openSession(long timeoutMs, int textResId) {
            final EditViewActivity activity = getEditViewActivity();
            if (activity == null) {
                return Session.NONE;
            }
            // A positive timeout shows the indicator with text for that long; zero or less opens a
            // plain session with no text.
            return timeoutMs > 0 ? activity.showBusyIndicator(timeoutMs, textResId) : activity.openSession();
        }

        @Override
        void attachViewEngine() {
            // Registered with the dispatcher so that onTaskFinished receives task results while
            // the panel's view is attached.
            KernelFacade.taskDispatcher.addListener(this);
        }

        @Override
        void detachViewEngine() {
            KernelFacade.taskDispatcher.removeListener(this);
        }

        @Deprecated
        private BeautifierTaskInfo pendingTaskInfo;
        @Deprecated
        private Session pendingUnit;

        @Deprecated
        public final void onBeautifierTaskStart(Session unit) {
            onBeautifierTaskStart(unit, null);
        }

        @Deprecated
        public final void onBeautifierTaskStart(Session unit, BeautifierTaskInfo taskInfo) {
            // A second start while one is pending closes the new session at once and keeps the
            // first one; the bug is logged with a stack trace.
            if (pendingUnit != null) {
                unit.close();
                Log.bug("EditingSessionPanel#LegacyV50", "onBeautifierTaskStart : BUG! The previous tasks has not been done yet!", new IllegalStateException());
                return;
            }

            pendingUnit = unit;
            pendingTaskInfo = taskInfo;
            Log.trace("BusyDebug", "", new NotAnError("onBeautifierTaskStart"));
        }

        /** Keeps the session open until the panel's beautifier task is done; see {@link #onBeautifierTaskStart(Session)}. */
        public final void setSession(Session session) {
            onBeautifierTaskStart(session);
        }

        /** Cancels what {@link #setSession} keeps: the pending busy session is closed with no task done. */
        public final void createTemplate() {
            pendingTaskInfo = null;
            if (pendingUnit != null) {
                pendingUnit.close();
                pendingUnit = null;
            }
        }

        @Deprecated
        public final void finishBeautifierTask() {
            // Restores the Stylist mode and closes the pending session, if any.
            resetStylist();
            if (pendingUnit != null) {
                pendingUnit.close();
                pendingUnit = null;
            }
        }

        @Override
        @Deprecated
        public void onTaskFinished(BeautifierTaskInfo result) {
            // Matches by identity. After a start with task A, finishing B is ignored and the
            // session stays open, while finishing A completes it and closes the session. With no
            // pending task, any result completes it.
            if (pendingTaskInfo == null || result == pendingTaskInfo) {
                pendingTaskInfo = null;
                onBeautifierComplete(result);
                finishBeautifierTask();
            }
        }
    }
}

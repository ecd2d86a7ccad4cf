/*
 * Lists the editor's looks in a horizontal RecyclerView and renders the chosen look through
 * Stylist, with a slider for its intensity. A short touch reaches onLookClicked, which selects the
 * row and calls applyLook. applyLook fetches the look's DataEditCenter (or takes a given one),
 * stores it as both originalSetting and currentSetting, and starts a Stylist task whose
 * LookCallback clears the busy flags and redraws. Each slider commit rebuilds an adjusted setting
 * from originalSetting, so intensities never stack. A held touch runs LongPressRunnable, which
 * opens the activity's look menu for favoriting or deleting. Every Rx subscription goes into one
 * CompositeDisposable, which onDestroy disposes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyberlink.youcammakeup.jniproxy.LookParam;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LookApplyHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksImageAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksViewHolder;

/**
 * The bottom toolbar of the looks: the list of looks, where a tap applies a look and a long press
 * opens the look's menu (favorite, delete), and the intensity slider of the applied look.
 */
public class MakeupLooksBottomToolbar extends BaseBottomToolbar {

    private static final String TAG = "MakeupLooksBottomToolbar";
    /**
     * Stands in for a look guid when row 0 or a look with an empty guid is tapped. It is also
     * applied after the selected look is deleted or removed from the favorites.
     */
    private static final String ORIGINAL_LOOK_GUID = "default_original_looks";

    /** How each look was last favored (own look, other look, or no more); read by the apply events. */
    private static final Map<String, YMKApplyBaseEvent.FavoriteUse> favoriteUses = new ConcurrentHashMap<>();

    /** The look setting as applied, with the user's intensity. */
    DataEditCenter currentSetting = new DataEditCenter();
    /** The look setting as the look defines it; intensity changes always start from it. */
    DataEditCenter originalSetting = new DataEditCenter();
    /** The edit center of the look last applied in full. */
    DataEditCenter dataEditCenter;
    /** The look the toolbar was opened with, before any setting was fetched. */
    String initialLookGuid;
    /**
     * Assigned in onViewCreated, so the scrolling and holder lookups that use it need the view to
     * exist.
     */
    RecyclerView looksList;
    /** Keeps a second look action (delete) from starting while one runs. */
    final LookActionLock lookActionLock = new LookActionLock();

    private LooksImageAdapter<?> looksAdapter;
    private SeekBarUnit seekBarUnit;
    /**
     * Kept even before the adapter exists; onViewCreated pushes it into the new adapter, so a tab
     * chosen early still takes effect.
     */
    private LooksImageAdapter.Mode mode = LooksImageAdapter.Mode.NATURAL;
    /**
     * Set when a setting fetch starts and cleared by the callbacks; together with applying it
     * forms isProcessing.
     */
    private boolean processing;
    /**
     * Set just before a Stylist render starts and cleared by LookCallback on success or failure.
     */
    private boolean applying;
    private boolean favoriteTabShown;
    /**
     * Written only by onLookDataConverted, after a fully applied look's primitive data has been
     * converted.
     */
    @Nullable
    private YMKPrimitiveData.Look lookInfo;
    @Nullable
    private Object lookExtraData;
    /**
     * Holds the delete, favorite, red-dot, load and look-data subscriptions so that onDestroy can
     * dispose them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Bound to the main looper; onDestroyView removes all of its pending posts, including render
     * starts queued through the executor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each execute posts to the main handler, so the runnable runs after the current message even
     * when called on the main thread.
     */
    private final Executor executor = mainHandler::post;
    /**
     * Stores whatever a look setting carries in lookExtraData, which getLookExtraData then
     * returns.
     */
    private final DataReceiver dataReceiver = data -> lookExtraData = data;

    @Override
    protected int getLayoutId() {
        return R.layout.bottom_toolbar_makeup_looks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The "lookGuid" argument, or null without arguments. commitProgress uses it when no look
        // setting has been cached yet.
        initialLookGuid = args != null ? args.getString("lookGuid") : null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        looksList = view.findViewById(R.id.itemGridView);
        // A horizontal list that is not reversed, so position 0 (the original look) sits at the
        // start.
        looksList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter's long-click callback returns false and does nothing; long presses come from
        // LookTouchListener's timed runnable instead.
        looksAdapter = new LooksImageAdapter<>(getActivity(), looksList, this::onLookClicked, (v, position) -> false,
                getClickWrapper());
        // Once the adapter's own loaders have listed the looks, the current one is selected and shown.
        looksAdapter.setLoadListener(new LooksImageAdapter.LoadListener() {
            @Override
            public void onLoaded() {
                // After a load, the selection follows currentSetting and refreshViews(false) lets
                // the slider take the setting's intensity; the scroll jumps instead of animating.
                updateLookSelection();
                refreshViews(false);
                scrollToSelectedLook(false);
            }

            @Override
            public void onLoading() {
            }
        });
        // Set before the adapter is attached, so the first load already uses the chosen tab.
        looksAdapter.setMode(mode);
        looksAdapter.setTouchListener(new LookTouchListener());
        looksList.setAdapter(looksAdapter);
        seekBarUnit = new SeekBarUnit.LooksSeekBarUnit(view) {
            // Picks where the look's own setting comes from, then renders it at the given
            // intensity. fromUser here is true once the finger has left the slider.
            private void commitProgress(final int progress, final boolean fromUser) {
                setProcessing(true);
                final String lookGuid = currentSetting.getLookGuid();
                ListenableFuture<DataEditCenter> listenableFuture;
                // The applied look differs from the cached original, so that look's setting is
                // fetched. Example: currentSetting guid "B" with originalSetting guid "A" fetches
                // "B".
                if (!TextUtils.isEmpty(lookGuid) && !lookGuid.equals(originalSetting.getLookGuid())) {
                    listenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(lookGuid);
                }
                else if (!TextUtils.isEmpty(initialLookGuid) && TextUtils.isEmpty(originalSetting.getLookGuid())) {
                    // Nothing cached yet (the original has no guid), so the setting of the look
                    // the toolbar opened with is fetched.
                    listenableFuture = LookApplyHelper.prepareOriginalLookSettingAsync(initialLookGuid);
                }
                else {
                    // The cached original already matches the applied look and is reused without a
                    // fetch.
                    listenableFuture = Futures.immediateFuture(originalSetting);
                }
                // The token joins the fragment and the activity; PermissionChecker's wrappers bind
                // both the fetch callback and the later render runnable to it.
                final PromisedTaskUtils.TokenTask token = PermissionChecker.combine(PermissionChecker.forFragment(MakeupLooksBottomToolbar.this), PermissionChecker.forActivity(getActivity()));
                CallbackBinder.addCallback(listenableFuture, PermissionChecker.wrapCallback(token, new CallbackAdapter<DataEditCenter>() {
                    @Override
                    public void onSuccess(final DataEditCenter dataEditCenter) {
                        // The fetched setting replaces the cache and is read back from the field,
                        // so the intensity below is applied to the look's own values and not to an
                        // already adjusted copy.
                        originalSetting = dataEditCenter;
                        final DataEditCenter originalSetting = MakeupLooksBottomToolbar.this.originalSetting;
                        // Renders only while the fetched look is still the selected row (guids
                        // compared ignoring case). If the selection moved during the fetch, only
                        // the processing flag is cleared.
                        if (originalSetting.getLookGuid() != null && getLooksAdapter().getSelectedLook() != null && originalSetting.getLookGuid().equalsIgnoreCase(getLooksAdapter().getSelectedLook().getGuid())) {
                            final LookParam lookParam = VenusHelper.toLookParam(originalSetting);
                            // The intensity is stored on the result as well. Example: progress 40
                            // gives a setting whose getIntensity is 40, which refreshViews(false)
                            // later puts back on the slider.
                            final DataEditCenter adjustedSetting = VenusHelper.applyLookParam(originalSetting, VenusHelper.getInstance().adjustIntensity(lookParam, progress));
                            adjustedSetting.setIntensity(progress);
                            BeautifierTaskInfo beautifierTaskInfo;
                            // A commit after the finger lifts asks for final quality; commits
                            // while dragging render only the look pass.
                            if (fromUser) {
                                beautifierTaskInfo = BeautifierTaskInfo.builder().withFinalQuality().withLook().build();
                            }
                            else {
                                beautifierTaskInfo = BeautifierTaskInfo.builder().withLook().build();
                            }
                            final Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(adjustedSetting, beautifierTaskInfo).build();
                            // The render is started from a main-thread post. applying is set
                            // first, so isProcessing stays true across the gap between the fetch
                            // and the render.
                            getExecutor().execute(PermissionChecker.wrapRunnable(token, new Runnable() {
                                @Override
                                public void run() {
                                    setApplying(true);
                                    CallbackBinder.addCallback(Stylist.getInstance().apply(stylistTask), new LookCallback() {
                                        @Override
                                        public void onSuccess(final BeautifierTaskInfo beautifierTaskInfo) {
                                            // currentSetting changes only after a successful
                                            // render, so a failed render leaves the previous
                                            // setting in place.
                                            currentSetting = adjustedSetting;
                                            if (currentSetting.getExtraData() != null) {
                                                getDataReceiver().setData(currentSetting.getExtraData());
                                            }
                                            KernelFacade.statusManager.setCurrentSetting(currentSetting);
                                            // LookCallback's onSuccess goes through applyLook4,
                                            // which clears both busy flags and redraws with the
                                            // slider taking the new intensity.
                                            super.onSuccess(beautifierTaskInfo);
                                        }
                                    });
                                }
                            }));
                        }
                        else {
                            // The stale fetch ends here. applying was never set on this path, so
                            // clearing processing alone frees the slider.
                            setProcessing(false);
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        // A failed fetch is logged and the busy state is cleared.
                        Log.e(TAG, "commitProgress fetch failed: ", t);
                        setProcessing(false);
                    }
                }));
            }

            @Override
            protected boolean isBusy() {
                // Reports the toolbar's combined busy state to the seek bar unit.
                return isProcessing();
            }

            @Override
            protected void onProgressCommitted(final int progress, final boolean fromUser, final boolean isTracking) {
                // Only user changes commit. isTracking is true while the finger is still on the
                // slider and is passed inverted as commitProgress's fromUser.
                if (fromUser) {
                    YMKApplyBaseEvent.markIntensityAdjusted();
                    this.commitProgress(progress, !isTracking);
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        // Drops queued main-thread work, such as pending render starts, once the views are gone.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    public LooksImageAdapter<?> getLooksAdapter() {
        return looksAdapter;
    }

    /** Whether a look is being fetched or rendered; the slider ignores changes meanwhile. */
    public boolean isProcessing() {
        // True from the start of a fetch until the render's callback; taps on looks are ignored
        // meanwhile.
        return processing || applying;
    }

    /** Runs work on the main thread after the current message. */
    Executor getExecutor() {
        return executor;
    }

    /** Takes the extra data (e.g. product details) a look setting carries. */
    DataReceiver getDataReceiver() {
        return dataReceiver;
    }

    /** The extra data of the look applied last, or null. */
    @Nullable
    public Object getLookExtraData() {
        return lookExtraData;
    }

    /** The look data of the look applied last, or null. */
    @Nullable
    public YMKPrimitiveData.Look getLookInfo() {
        return lookInfo;
    }

    public LooksImageAdapter.Mode getMode() {
        return mode;
    }

    /** Shows the looks of another tab (natural, costume, premium, my looks). */
    public void setMode(LooksImageAdapter.Mode mode) {
        // Stored even without an adapter, so onViewCreated can apply it later.
        this.mode = mode;
        if (looksAdapter != null) {
            looksAdapter.setMode(mode);
            // Loads the tab's looks on the io scheduler and delivers them on the main thread;
            // refreshViews(true) keeps the slider where it is.
            addDisposable(looksAdapter.loadLooks(true).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(lookList -> {
                        getLooksAdapter().setLooks(lookList);
                        updateLookSelection();
                        refreshViews(true);
                    }, t -> Log.e(TAG, "setMode loadLooks error: ", t)));
        }
    }

    /** Shows or hides the favorites (my looks) tab; leaving it hidden while it is open goes back to the natural looks. */
    void showFavoriteTab(boolean show) {
        favoriteTabShown = show;
        // USER is the favorites tab, so hiding that tab while it is open falls back to the natural
        // looks.
        if (!show && mode == LooksImageAdapter.Mode.USER) {
            setMode(LooksImageAdapter.Mode.NATURAL);
        }
    }

    public boolean isFavoriteTabShown() {
        return favoriteTabShown;
    }

    /** Redraws the favorite marks of the looks. */
    void updateFavoriteState() {
        if (looksAdapter != null) {
            looksAdapter.notifyDataSetChanged();
        }
    }

    /** Selects the look whose setting is applied, the original look when it is not in the list. */
    void updateLookSelection() {
        final String guid = currentSetting.getLookGuid();
        // Gives -1 for an empty guid or a look not in the list, and Math.max turns that into row
        // 0. Example: a deleted look's guid gives index -1, and row 0 is selected.
        final int index = TextUtils.isEmpty(guid) ? -1 : looksAdapter.indexOfGuid(guid);
        looksAdapter.setSelectedPosition(Math.max(index, 0));
    }

    void exitEditMode() {
        // Leaves the adapter's edit mode and redraws while keeping the slider position.
        looksAdapter.setEditMode(false);
        refreshViews(true);
    }

    /**
     * Redraws the list and the slider: the slider is off for the original look and while busy.
     *
     * @param keepProgress whether the slider keeps its position instead of taking the setting's intensity
     */
    void refreshViews(boolean keepProgress) {
        // Both are created in onViewCreated; before that there is nothing to redraw.
        if (looksAdapter == null || seekBarUnit == null) {
            return;
        }
        looksAdapter.notifyDataSetChanged();
        final int selected = looksAdapter.getSelectedPosition();
        // Row 0 is the original look and has no intensity, so the slider is enabled only for rows
        // above 0 and only while not busy.
        final boolean hasLook = selected > 0;
        seekBarUnit.setEnabled(hasLook && !isProcessing());
        if (!keepProgress && hasLook) {
            seekBarUnit.setProgress(currentSetting.getIntensity());
        }
    }

    /** The delete action of the menu of a long-pressed look. */
    void handleLookAction(final int position) {
        final YMKPrimitiveData.Look look = looksAdapter.getLookData(position);
        // onActionClicked set the lock before calling here, so a look with nothing to delete must
        // release it at once.
        if (TextUtils.isEmpty(look.getGuid()) || !looksAdapter.isDeletable(position)) {
            lookActionLock.setLocked(false);
            return;
        }
        // Read before the delete, because the list and selection change once the tab reloads.
        final boolean selected = looksAdapter.getSelectedPosition() == position;
        // doFinally releases the action lock whether the delete succeeds or fails.
        addDisposable(PanelDataCenter.deleteLook(look.getGuid(), look.isDownloaded())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> lookActionLock.setLocked(false))
                .subscribe(deleted -> {
                    Log.debug(TAG, "deleteLook " + look.getGuid() + ": " + deleted);
                    if (selected) {
                        // Deleting the applied look falls back to the original look, rendered
                        // without final quality.
                        applyLook(ORIGINAL_LOOK_GUID, null, false);
                    }
                    // Setting the same mode again reloads the current tab, which drops the deleted
                    // look.
                    setMode(mode);
                }, t -> Log.e(TAG, "deleteLook error: ", t)));
    }

    private void setProcessing(boolean processing) {
        this.processing = processing;
    }

    private void setApplying(boolean applying) {
        this.applying = applying;
    }

    private void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    private void scrollToSelectedLook(boolean smooth) {
        final int selected = looksAdapter.getSelectedPosition();
        // No selection means nothing to scroll to.
        if (selected < 0) {
            return;
        }
        if (smooth) {
            looksList.smoothScrollToPosition(selected);
        } else {
            looksList.scrollToPosition(selected);
        }
    }

    private void onLookDataConverted(YMKPrimitiveData.Look look) {
        // refreshViews(true) redraws the list without moving the slider.
        lookInfo = look;
        refreshViews(true);
    }

    static void setFavoriteUse(String guid, YMKApplyBaseEvent.FavoriteUse use) {
        // A static map shared by every toolbar instance; concurrent, so it can be written and read
        // from different threads.
        favoriteUses.put(guid, use);
    }

    /** How the look was favored last, NO when never. */
    public static YMKApplyBaseEvent.FavoriteUse getFavoriteUse(String guid) {
        // A null guid or a look never favored gives NO.
        YMKApplyBaseEvent.FavoriteUse use = guid == null ? null : favoriteUses.get(guid);
        return use != null ? use : YMKApplyBaseEvent.FavoriteUse.NO;
    }

    /** A tap on a look applies it, unless that look is already applied or a look is being applied. */
    private void onLookClicked(View view, int position) {
        // A tap is ignored while busy and on rows the adapter reports locked.
        if (isProcessing() || looksAdapter.isLockedAt(position)) {
            return;
        }
        final YMKPrimitiveData.Look look = looksAdapter.getLookData(position);
        // Row 0 and looks without a guid are applied as the original look.
        final String guid = position == 0 || TextUtils.isEmpty(look.getGuid()) ? ORIGINAL_LOOK_GUID : look.getGuid();
        // Compared ignoring case; a null current guid counts as an empty string. Tapping the look
        // that is already applied therefore does nothing.
        if (guid.equalsIgnoreCase(currentSetting.getLookGuid() == null ? "" : currentSetting.getLookGuid())) {
            return;
        }
        // The row is selected before the fetch, so the list shows the choice while the setting
        // loads.
        looksAdapter.selectPosition(position);
        applyLook(guid, null, true);
    }

    /**
     * Applies the look in full: its own setting (fetched when none is given) at its default values.
     *
     * @param fromUser whether the user picked it, which renders at final quality
     */
    private void applyLook(final String lookGuid, @Nullable final DataEditCenter setting, final boolean fromUser) {
        // Setting processing and redrawing disables the slider for the whole fetch and render.
        setProcessing(true);
        refreshViews(true);
        // A given setting is used as is; otherwise the look's own setting is fetched by guid.
        final ListenableFuture<DataEditCenter> future = setting != null
                ? Futures.immediateFuture(setting) : LookApplyHelper.prepareOriginalLookSettingAsync(lookGuid);
        final PromisedTaskUtils.TokenTask token = PermissionChecker.combine(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity()));
        CallbackBinder.addCallback(future, PermissionChecker.wrapCallback(token, new CallbackAdapter<DataEditCenter>() {
            @Override
            public void onSuccess(final DataEditCenter dataEdit) {
                // Both fields take the same fetched setting; later slider commits build their
                // intensity from originalSetting.
                originalSetting = dataEdit;
                currentSetting = dataEdit;
                final BeautifierTaskInfo info = fromUser
                        ? BeautifierTaskInfo.builder().withFinalQuality().withLook().build()
                        : BeautifierTaskInfo.builder().withLook().build();
                final Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(dataEdit, info).build();
                // Marks the render as running until LookCallback clears it.
                setApplying(true);
                CallbackBinder.addCallback(Stylist.getInstance().apply(task), new LookCallback() {
                    @Override
                    public void applyLook4(BeautifierTaskInfo beautifierTaskInfo) {
                        // The trace span covers this handler and is closed after super returns.
                        DebugTrace.TraceSpan begin = DebugTrace.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
                        loadLookData();
                        LookApplyHelper.applyDefaultLookValues(dataEdit);
                        Stylist.getInstance().refresh();
                        StatusManager.getCurrent().setDataEdit(dataEdit);
                        dataEditCenter = dataEdit;
                        super.applyLook4(beautifierTaskInfo);
                        begin.close();
                    }

                    // Loads the look's primitive data and hands the subscription to the toolbar.
                    private void loadLookData() {
                        // The look data arrives on the main thread; errors go to the shared error
                        // consumer.
                        addDisposable(PanelDataCenter.getLookData(lookGuid).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<YMKPrimitiveData.LookData>() {
                            @Override
                            public void accept(YMKPrimitiveData.LookData lookData) throws Exception {
                                onLookDataLoaded(lookData);
                            }
                        }, RxUtils.ERROR_CONSUMER));
                    }

                    private void onLookDataLoaded(YMKPrimitiveData.LookData lookData) throws Exception {
                        // Without look data, lookInfo keeps the previous look's value.
                        if (lookData == null) {
                            return;
                        }
                        // The conversion runs later through Globals.post and not inside the
                        // subscriber.
                        Globals.post(new Runnable() {
                            @Override
                            public void run() {
                                applyLookData(lookData);
                            }
                        });
                    }

                    private void applyLookData(YMKPrimitiveData.LookData lookData) {
                        onLookDataConverted(PanelDataCenter.convertLook(lookData));
                    }
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                Log.e(TAG, "applyLook " + lookGuid + " failed: ", t);
                // A failed fetch clears processing and redraws; applying was not set yet on this
                // path.
                setProcessing(false);
                refreshViews(true);
            }
        }));
    }

    /**
     * Ends a look render: the busy flags are cleared and the list and slider redrawn.
     */
    abstract class LookCallback extends CallbackAdapter<BeautifierTaskInfo> {

        @Override
        public void onSuccess(final BeautifierTaskInfo beautifierTaskInfo) {
            // Routes success through applyLook4 so subclasses can override one method and finish
            // with super.
            applyLook4(beautifierTaskInfo);
        }

        /** The look is rendered; subclasses finish their work before calling this. */
        public void applyLook4(BeautifierTaskInfo beautifierTaskInfo) {
            // Both flags are cleared because this callback ends both the fetch and the render.
            setApplying(false);
            setProcessing(false);
            // Redraws only while attached. refreshViews(false) lets the slider take the new
            // setting's intensity.
            if (isAdded()) {
                refreshViews(false);
            }
        }

        @Override
        public void onFailure(final Throwable t) {
            // Both flags are cleared on failure; refreshViews(true) keeps the slider where it was.
            Log.e(TAG, "look render failed: ", t);
            setApplying(false);
            setProcessing(false);
            if (isAdded()) {
                refreshViews(true);
            }
        }
    }

    /** Takes the extra data a look setting carries. */
    interface DataReceiver {
        void setData(Object data);
    }

    /** A flag that keeps a second look action from starting while one runs. */
    static final class LookActionLock {
        /**
         * Volatile, so a change is seen at once by every thread that checks the lock.
         */
        private volatile boolean locked;

        boolean isLocked() {
            return locked;
        }

        void setLocked(boolean locked) {
            this.locked = locked;
        }
    }

    private final class LookTouchListener implements LooksImageAdapter.TouchListener {
        private long downTime;
        /**
         * The latest event, which the long-press runnable replays as UP and DOWN.
         */
        MotionEvent lastEvent;
        private final Runnable longPressRunnable;
        private long longPressTimeout;
        /**
         * The row of the latest event; -1 until the first touch.
         */
        int position;

        LookTouchListener() {
            // Example: a down at time t with an up at t+180 counts as a tap; past t+250 the
            // long-press runnable has already run.
            this.longPressTimeout = 250L;
            this.position = -1;
            this.longPressRunnable = new LongPressRunnable();
        }

        private boolean isWithinBounds(final View view, final float x, final float y, final float slop) {
            // Bounds are in view-local coordinates, widened by the slop on every side.
            return x >= -slop && y >= -slop && x < view.getRight() - view.getLeft() + slop && y < view.getBottom() - view.getTop() + slop;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent lastEvent, final int position) {
            // The latest event and row are kept for the runnable, which runs later without
            // arguments.
            this.lastEvent = lastEvent;
            this.position = position;
            if (lastEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.downTime = System.currentTimeMillis();
                // Schedules the long press on the touched view; an early up, a cancel or a move
                // out of bounds removes it.
                view.postDelayed(this.longPressRunnable, this.longPressTimeout);
            }
            else if (lastEvent.getAction() == MotionEvent.ACTION_UP) {
                // Only an up before the timeout is a tap. A later up does nothing, because the
                // long press has already run.
                if (System.currentTimeMillis() - this.downTime < this.longPressTimeout) {
                    view.removeCallbacks(this.longPressRunnable);
                    onLookClicked(view, position);
                }
            }
            else if (lastEvent.getAction() == MotionEvent.ACTION_CANCEL || !this.isWithinBounds(view, lastEvent.getX(), lastEvent.getY(), ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
                // A cancel, or a move beyond the view plus touch slop, stops the pending long
                // press. Example: with a 100-pixel-wide view and a slop of 8, x must stay between
                // -8 and 108.
                view.removeCallbacks(this.longPressRunnable);
            }
            return false;
        }

        private final class LongPressRunnable implements Runnable {

            private boolean canApplyLook() {
                // -1 means no touch has been recorded; row 0 is the original look, which has no
                // menu.
                if (position == -1 || position == 0) {
                    return false;
                }
                final YMKPrimitiveData.Look look = getLooksAdapter().getLookData(position);
                // Looks that can be downloaded but are not yet downloaded get no menu.
                if (look.isDownloadable() && !look.isDownloaded()) {
                    return false;
                }
                final LooksImageAdapter.LookItem itemInfo = getLooksAdapter().getLookItem(position);
                // Collection items need a subscription.
                if (itemInfo != null && itemInfo.isCollection() && !IAPInfo.getInstance().isSubscribed()) {
                    return false;
                }
                // A subscribed user's premium item is allowed before the update check, so an
                // update-required premium look still gets its menu.
                if (itemInfo != null && itemInfo.isPremium() && IAPInfo.getInstance().isSubscribed()) {
                    return true;
                }
                boolean allowed = true;
                // An update-required look is allowed only when it is already downloaded.
                if (look.isUpdateRequired() && !look.isDownloaded()) {
                    allowed = false;
                }
                return allowed;
            }

            private void applyLookWithEffect(final int flags) {
                // The menu comes from EditViewActivity; any other host shows nothing. The flags
                // are passed on unchanged.
                if (getActivity() instanceof EditViewActivity) {
                    // Read when the menu opens; the favorite button later toggles from this value.
                    final boolean isFavorite = getLooksAdapter().isFavorite(position);
                    ((EditViewActivity) getActivity()).showLookActionMenu(isFavorite, flags, new EditViewActivity.LookActionListener() {
                        @Override
                        public void onFavoriteClicked() {
                            if (isFavorite) {
                                removeFromFavorite();
                            }
                            else {
                                addToFavorite();
                            }
                        }

                        @Override
                        public void onActionClicked() {
                            // The lock keeps a second action from starting; handleLookAction
                            // releases it when it ends.
                            if (lookActionLock.isLocked()) {
                                return;
                            }
                            lookActionLock.setLocked(true);
                            handleLookAction(position);
                        }

                        @Override
                        public void onDismissed() {
                            // Closing the menu leaves edit mode if the adapter is in it.
                            if (getLooksAdapter().isEditMode()) {
                                getLooksAdapter().setEditMode(false);
                            }
                        }
                    });
                }
            }

            final void addToFavorite() {
                // The event is sent before the guid is checked, so it is sent even when nothing is
                // added.
                new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).send();
                final String guid = getLooksAdapter().getLookData(position).getGuid();
                if (!TextUtils.isEmpty(guid)) {
                    addDisposable(PanelDataCenter.addFavoriteLook(guid).observeOn(AndroidSchedulers.mainThread()).subscribe(favoriteLookInfo -> {
                        Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getLookGuid());
                        // The adapter marks the look as favored, the list is redrawn, and the
                        // favorites tab is shown and refreshed.
                        getLooksAdapter().addFavorite(favoriteLookInfo.getLookGuid());
                        updateFavoriteState();
                        this.refreshFavoriteTab(true);
                        // Records whether the user's own look or another look was favored, for the
                        // apply events.
                        setFavoriteUse(guid, getLooksAdapter().isCustomSource(position) ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK : YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
                        this.updateRedDotPreference(guid);
                    }, t -> Log.e("MakeupLooksBottomToolbar", "addToFavorite error: ", t)));
                }
            }

            private void updateRedDotPreference(final String guid) {
                // The favorite red dot is always set; the live-look dot is set only when the look
                // is a live look.
                PreferenceHelper.setShowFavoriteRedDot(true);
                addDisposable(PanelDataCenter.isLiveLook(guid).observeOn(AndroidSchedulers.mainThread()).subscribe(isLiveLook -> {
                    Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + isLiveLook);
                    if (isLiveLook) {
                        PreferenceHelper.setShowLiveLookRedDot(true);
                    }
                }, t -> Log.e("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", t)));
            }

            final void removeFromFavorite() {
                new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).send();
                final String guid = getLooksAdapter().getLookData(position).getGuid();
                if (!TextUtils.isEmpty(guid)) {
                    addDisposable(PanelDataCenter.removeFavoriteLook(guid).observeOn(AndroidSchedulers.mainThread()).subscribe(pair -> {
                        // The pair's parts may be null; a null counts as false.
                        final boolean removed = pair.first != null && pair.first;
                        final boolean isLastFavorite = pair.second != null && pair.second;
                        Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + removed);
                        if (removed) {
                            // Read before removeFavorite, while the adapter still holds the
                            // removed look's data at this position.
                            final boolean isMyLook = getLooksAdapter().isCustomSource(position);
                            getLooksAdapter().removeFavorite(guid);
                            // In USER mode the list is reloaded and the selection moved; removeFavoriteAt
                            // reads the position still held by the touch listener.
                            if (this.isUserMode()) {
                                this.removeFavoriteAt(position, isMyLook);
                            }
                            else if (isLastFavorite) {
                                // Removing the last favorite outside the favorites tab hides the
                                // tab.
                                this.refreshFavoriteTab(false);
                            }
                            else {
                                getLooksAdapter().refresh();
                                refreshViews(true);
                                scrollToSelectedLook(true);
                            }
                            // A removed look no longer counts as favored in the apply events.
                            setFavoriteUse(guid, YMKApplyBaseEvent.FavoriteUse.NO);
                        }
                    }, t -> Log.e("MakeupLooksBottomToolbar", "removeFromFavorite error: ", t)));
                }
            }

            private boolean isUserMode() {
                return getMode() == LooksImageAdapter.Mode.USER;
            }

            private void removeFavoriteAt(final int position, final boolean isMyLook) {
                // Captured before the reload, since setLooks and updateLookSelection may change
                // it.
                final int selectedPosition = getLooksAdapter().getSelectedPosition();
                Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
                // Looks are loaded on the io scheduler and delivered on the main thread.
                addDisposable(getLooksAdapter().loadLooks(false).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<LooksImageAdapter.LookSnapshot>() {
                            @Override
                            public void accept(final LooksImageAdapter.LookSnapshot lookList) throws Exception {
                                Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + position);
                                getLooksAdapter().setLooks(lookList);
                                // oldSelection is the selection from before the removal; isMyLook carries whether the removed item
                                // was the user's own look.
                                int oldSelection = selectedPosition;
                                if (!isMyLook) {
                                    updateLookSelection();
                                    if (getLooksAdapter().isEditMode() && !getLooksAdapter().hasDeletableLooks()) {
                                        exitEditMode();
                                    }
                                    refreshViews(true);
                                    scrollToSelectedLook(true);
                                }
                                else {
                                    // Only a removal of the user's own look shifts the selection
                                    // by hand. Example: with removed row 3, a selection of 3 falls
                                    // back to the original look at 0, a selection of 5 becomes 4,
                                    // and a selection of 2 stays.
                                    if (oldSelection == position) {
                                        applyLook(ORIGINAL_LOOK_GUID, null, false);
                                        getLooksAdapter().setSelectedPosition(0);
                                    }
                                    else if (oldSelection > position) {
                                        getLooksAdapter().setSelectedPosition(oldSelection - 1);
                                    }
                                    if (getLooksAdapter().isEditMode() && !getLooksAdapter().hasDeletableLooks()) {
                                        exitEditMode();
                                    }
                                    getLooksAdapter().refresh();
                                    refreshViews(true);
                                    scrollToSelectedLook(true);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable t) throws Exception {
                                Log.e("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + position + ", with error: ", t);
                            }
                        }));
            }

            private void refreshFavoriteTab(final boolean showFavoriteTab) {
                // Shows or hides the tab, then redraws the list and scrolls to the selection with
                // animation.
                showFavoriteTab(showFavoriteTab);
                getLooksAdapter().refresh();
                refreshViews(true);
                scrollToSelectedLook(true);
            }

            @Override
            public void run() {
                // The look's menu opens only for rows that pass canApplyLook.
                if (!this.canApplyLook()) {
                    return;
                }
                final LooksViewHolder itemView = LooksImageAdapter.findHolder(looksList, position);
                final Activity activity = getActivity();
                // The holder must still be on screen, and both the activity and the fragment must
                // be alive, before touches are replayed.
                if (itemView == null || !PromisedTaskUtils.isActivityAlive(activity) || !PromisedTaskUtils.isFragmentAlive(MakeupLooksBottomToolbar.this)) {
                    return;
                }
                // Lift the finger before the menu shows, then press again afterwards
                activity.dispatchTouchEvent(MotionEvent.obtain(lastEvent.getDownTime(), lastEvent.getEventTime(), MotionEvent.ACTION_UP, lastEvent.getX(), lastEvent.getY(), lastEvent.getMetaState()));
                final LooksImageAdapter.LookItem itemInfo = getLooksAdapter().getLookItem(position);
                final boolean editable = getLooksAdapter().isDeletable(position);
                int flags;
                // Deletable rows get one of two flag values depending on isCustomSource. A
                // subscribed user's premium row, or a loaded row that is neither collection nor
                // premium (any loaded row when subscribed), gets another. Other rows get no menu.
                if (editable) {
                    if (getLooksAdapter().isCustomSource(position)) {
                        flags = 64;
                    }
                    else {
                        flags = 96;
                    }
                    this.applyLookWithEffect(flags);
                }
                else if (IAPInfo.getInstance().isSubscribed() && itemInfo != null && itemInfo.isPremium()) {
                    this.applyLookWithEffect(64);
                }
                else if (!itemView.isLoading() && itemInfo != null && (!itemInfo.isCollection() && !itemInfo.isPremium() || IAPInfo.getInstance().isSubscribed())) {
                    this.applyLookWithEffect(32);
                }
                // Replays a DOWN at the same spot after the menu call; it pairs with the UP sent
                // before the menu was shown.
                activity.dispatchTouchEvent(MotionEvent.obtain(lastEvent.getDownTime(), lastEvent.getEventTime(), MotionEvent.ACTION_DOWN, lastEvent.getX(), lastEvent.getY(), lastEvent.getMetaState()));
            }
        }
    }
}

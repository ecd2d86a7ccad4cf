/*
 * Runs a live camera panel with two lists: palettes in the main menu list and patterns in the
 * sub-menu list, plus a button that slides the pattern list open or closed. setupMenuButtons finds
 * the views and builds the adapters. refreshPreview refills the palettes from skuController, loads
 * patterns asynchronously and then, on the main thread, collapses the pattern list, syncs the
 * selection and applies the chosen SKU. A palette tap applies that SKU and reloads its patterns; a
 * pattern tap passes the pattern to skuController. While an animation runs, a barrier view absorbs
 * touches, and each state change is forwarded to the camera controller when it implements
 * LiveCameraListener.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Objects;

import com.pf.common.rx.RxObservers;
import com.pf.common.utility.PermissionChecker;

import animation.AnimatorHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternItemBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

import ui.BarrierView;

public abstract class ConsultationPanel extends MultiBrandBasePanel
{
    /**
     * Pattern list; findMainMenuRecycler attaches patternAdapter to it, and its visibility is what
     * the toggle and collapse code treat as "expanded".
     */
    RecyclerView subMenuRecyclerView;
    /**
     * Palette list, taken from findPaletteRecycler in initViews.
     */
    RecyclerView paletteRecyclerView;

    /**
     * Made visible only for the length of an expand or collapse animation; onBarrierTouch consumes
     * every touch on it.
     */
    private BarrierView barrierView;

    protected MultiBrandPatternAdapter patternAdapter;
    protected BaseColorAdapter<?, ?> paletteAdapter;

    /**
     * Passed to every expand and collapse animator together with the pattern list and the button.
     */
    View productItemInfoView;

    /**
     * Assigned in initListeners; almost every method here dereferences it, so setupMenuButtons
     * must run before any of them.
     */
    View patternButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is inherited, and subclasses can swap the layout through getLayoutId.
        rootView = inflater.inflate(getLayoutId(), container, false);

        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View view)
            {
                // Looks the button up again in the attached view instead of using the field, and
                // reports it with the visible flag set to false.
                View patternButton = view.findViewById(R.id.liveCamShowPatternButton);
                if (patternButton != null)
                {
                    notifyViewToggled(patternButton, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view)
            {
                // Uses the field, and removes the same listener instances that initListeners
                // registered.
                if (patternButton != null)
                {
                    notifyViewToggled(patternButton, true);

                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                // The listener removes itself on the first detach, so later attach and detach
                // cycles of this root get no callbacks.
                rootView.removeOnAttachStateChangeListener(this);
            }
        });

        return rootView;
    }

    protected int getLayoutId()
    {
        return R.layout.panel_unit_live_2gridview;
    }

    @Override
    protected boolean isLiveBrandSupported()
    {
        return true;
    }

    /**
     * initListeners must come first; both methods look up views inside the inflated root.
     */
    @Override
    protected void setupMenuButtons()
    {
        super.setupMenuButtons();

        initListeners();
        initViews();
    }

    /**
     * Reassigns both adapters through initViews before initSkuFromIntent registers palette
     * triggers on the new palette adapter. The returned Completable finishes only after the
     * patterns have loaded.
     */
    protected Completable logTryoutEvent()
    {
        initViews();
        initSkuFromIntent();

        return findMainMenuRecycler();
    }

    /**
     * Empties the palette adapter before filling it, so repeated refreshes replace the items
     * instead of appending. setupPanel then registers the tap handlers on it.
     */
    void initSkuFromIntent()
    {
        SkuUnit skuUnit = new SkuUnit(skuController.getHostActivity());
        skuUnit.attachItem(paletteAdapter);
        paletteAdapter.clear();
        paletteAdapter.setItems(skuController.getColorItems());
        paletteRecyclerView.setAdapter(paletteAdapter);
        setupPanel();
    }

    /**
     * Clears the pattern adapter and loads skuController's pattern list. The deferred block runs
     * only after loading succeeds, on the main thread, so it sees the final item count.
     */
    Completable findMainMenuRecycler()
    {
        patternAdapter.clear();
        return patternAdapter.loadPatterns(skuController.getPatternList()).observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(Completable.defer(() -> {
                    // For example, an item count of 0 or 1 makes the button INVISIBLE, and 2 or
                    // more makes it VISIBLE.
                    patternButton.setVisibility(patternAdapter.getItemCount() <=1? View.INVISIBLE: View.VISIBLE);
                    patternButton.setActivated(subMenuRecyclerView.getVisibility() == View.VISIBLE);
                    subMenuRecyclerView.setAdapter(patternAdapter);
                    // Re-registers the pattern tap handler on each load, because patternAdapter
                    // can be a new instance after initViews.
                    refreshWhenReady();
                    // With no usable button, any open pattern list is collapsed, since the user
                    // has no way to close it.
                    if (patternButton.getVisibility() != View.VISIBLE)
                    {
                        buildTryoutEvent();
                    }
                    return Completable.complete();
                }));
    }


    /**
     * Always clears the button's activated state, but only animates when the list is VISIBLE. Both
     * notifications pass false, unlike the user toggle, which passes whether the list is opening.
     */
    void buildTryoutEvent()
    {
        patternButton.setActivated(false);

        if (subMenuRecyclerView.getVisibility() == View.VISIBLE)
        {
            Animator animator = AnimatorHelper.createCollapseAnimator(subMenuRecyclerView, patternButton, productItemInfoView);
            animator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    notifyPatternClosed(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animation)
                {
                    showBarrier();
                    notifyPatternOpened(false);
                }
            });
            animator.start();
        }
    }

    /**
     * The layout and global layout listeners added here are removed again in
     * onViewDetachedFromWindow, which is why both are stored as fields.
     */
    private void initListeners()
    {
        barrierView = findView(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener(ConsultationPanel::onBarrierTouch);

        productItemInfoView = findView(R.id.product_item_info);

        patternButton = findView(R.id.liveCamShowPatternButton);
        patternButton.setOnClickListener(ConsultationPanel.this::togglePatternPanel);
        patternButton.addOnLayoutChangeListener(layoutChangeListener);
        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Any layout change of the button is forwarded with the visible flag set to false.
     */
    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        notifyViewToggled(view, false);
    }

    /**
     * Kept as a field so that the same instance can be removed later.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = this::onLayoutChanged;

    /**
     * Runs on every global layout but acts only when the button's visibility changes, starting
     * from VISIBLE. VISIBLE to GONE stores GONE and notifies with true; GONE to VISIBLE only
     * stores the new value; an unchanged visibility returns at once.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        private int previousVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout()
        {
            if (patternButton.getVisibility() == previousVisibility)
            {
                return;
            }

            previousVisibility = patternButton.getVisibility();
            if (previousVisibility == View.VISIBLE)
            {
                return;
            }

            notifyViewToggled(patternButton, true);
        }
    };

    /**
     * expanded is captured before any state changes. The collapse animator is used only when the
     * button is activated and the list is visible; every other combination, including a visible
     * list with an inactive button, expands.
     */
    private void togglePatternPanel(View view)
    {
        boolean expanded = subMenuRecyclerView.getVisibility() == View.VISIBLE;
        Animator animator;
        if (view.isActivated() && expanded)
        {
            animator = AnimatorHelper.createCollapseAnimator(subMenuRecyclerView, patternButton, productItemInfoView);
        }
        else
        {
            animator = AnimatorHelper.createExpandAnimator(subMenuRecyclerView, patternButton, productItemInfoView);
        }
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator finishedAnimator)
            {
                // True when the list has just opened, false when it has closed.
                notifyPatternClosed(!expanded);
                hideBarrier();
                // Re-enabled only here, so the button cannot start a second animation while one is
                // running.
                view.setEnabled(true);
                if (!expanded)
                {
                    // After opening, accessibility focus moves to the first visible pattern row.
                    AccessibilityHelper.focusView(subMenuRecyclerView.getChildAt(0));
                }
                onReadingOrderSetup(getActivity());
            }

            @Override
            public void onAnimationStart(Animator animator)
            {
                showBarrier();
                notifyPatternOpened(!expanded);
                view.setEnabled(false);
            }
        });
        animator.start();
        // Activation flips right after start, not at the end, so the state already matches the
        // target of the animation.
        view.setActivated(!view.isActivated());

        // If the list was expanded before the tap, it is now closing, so the description offers to
        // show patterns; otherwise it offers to hide them.
        String text = expanded ? getResources().getString(R.string.content_desc_app_camera_show_pattern) :
                getResources().getString(R.string.content_desc_app_camera_hide_pattern);
        patternButton.setContentDescription(text);
    }

    private void showBarrier()
    {
        barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier()
    {
        barrierView.setVisibility(View.GONE);
    }

    /**
     * Returning true consumes every touch while the barrier is shown, whether or not it is inside.
     */
    private static boolean onBarrierTouch(View view, MotionEvent event, boolean touchInside)
    {
        // absorb event
        return true;
    }

    /** The main menu list, which shows the palettes. */
    protected RecyclerView findPaletteRecycler()
    {
        return findView(R.id.livePanelMainMenuRecyclerView);
    }

    /** A new palette adapter for the main menu, as the panel's getPaletteAdapter builds it. */
    protected BaseColorAdapter<?, ?> createPaletteAdapter()
    {
        return getPaletteAdapter();
    }

    /**
     * Sets the four list and adapter fields that the rest of the panel reads; the palette side
     * uses the overridable finders.
     */
    private void initViews()
    {
        paletteRecyclerView = findPaletteRecycler();
        paletteAdapter = createPaletteAdapter();

        subMenuRecyclerView = findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecyclerView);
    }

    /**
     * Forwards the flag to setFlash only when the controller implements LiveCameraListener;
     * otherwise it does nothing.
     */
    protected void notifyPatternOpened(boolean restore)
    {
        if (cameraController instanceof LiveCameraListener)
        {
            ((LiveCameraListener) cameraController).setFlash(restore);
        }
    }

    /**
     * Same guard as notifyPatternOpened, forwarding to setRecording.
     */
    protected void notifyPatternClosed(boolean restore)
    {
        if (cameraController instanceof LiveCameraListener)
        {
            ((LiveCameraListener) cameraController).setRecording(restore);
        }
    }

    /**
     * Same guard, forwarding the view and flag to animateView.
     */
    protected void notifyViewToggled(View view, boolean visible)
    {
        if (cameraController instanceof LiveCameraListener)
        {
            ((LiveCameraListener) cameraController).animateView(view, visible);
        }
    }

    /**
     * A tap on a PATTERN row logs the tryout and selects that row's position; returning true marks
     * the tap as handled.
     */
    void refreshWhenReady()
    {
        patternAdapter.registerTrigger(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new BaseRecyclerAdapter.TriggerListener()
        {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                LiveMakeupPanel.logTryoutUserSelected();

                int patternIndex = holder.getItemPosition();
                selectPattern(patternIndex);
                return true;
            }
        });
    }

    /**
     * A COLOR tap behaves like scrolling to that palette. A NONE tap selects that row, reloads the
     * panel, hides the button, collapses the list and empties the pattern adapter.
     */
    void setupPanel()
    {
        paletteAdapter.registerTrigger(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener()
        {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                LiveMakeupPanel.logTryoutUserSelected();

                int itemIndex = holder.getItemPosition();
                onPatternScrolled(itemIndex);

                return true;
            }
        });

        paletteAdapter.registerTrigger(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener()
        {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                LiveMakeupPanel.logTryoutUserSelected();
                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                paletteAdapter.setDisplayedPosition(paletteAdapter.getSelectedPosition());
                reloadPanel();
                //disable pattern during reload
                patternButton.setVisibility(View.GONE);
                buildTryoutEvent();
                patternAdapter.clear();
                return true;
            }
        });
    }

    @Override
    protected void selectPattern(int patternIndex)
    {
        patternAdapter.setSelectedPosition(patternIndex);
        patternAdapter.setDisplayedPosition(patternIndex);
        // If no palette is selected yet, palette position 0 becomes the selected one.
        if (paletteAdapter.getSelectedPosition() == RecyclerView.NO_POSITION)
        {
            paletteAdapter.setSelectedPosition(0);
        }

        // This is the item at patternIndex, which was just selected.
        PatternItemBase item = patternAdapter.getSelectedItem();
        skuController.selectPattern(item.getPattern());

        // Uses the retry scroll helper, so a list that is not laid out yet still scrolls to the
        // item.
        RecyclerViewHelper.scrollToPositionWithRetry(subMenuRecyclerView, patternIndex);

        loadFilterAsync();
    }

    /** Selects and shows the palette at the position, the same as scrolling to it. */
    protected void selectPalette(int position)
    {
        onPatternScrolled(position);
    }

    /** The recycler view that lists the palettes. */
    protected RecyclerView getItemRecyclerView()
    {
        return paletteRecyclerView;
    }

    /**
     * Handles choosing a palette: it selects and shows the item, applies its SKU status and
     * rebuilds the reading order. loadFilterAsync runs only after the default patterns for that
     * SKU have completed loading.
     */
    @Override
    protected void onPatternScrolled(int itemIndex)
    {
        paletteAdapter.setSelectedPosition(itemIndex);
        paletteAdapter.setDisplayedPosition(itemIndex);

        RecyclerViewHelper.scrollToPositionWithRetry(paletteRecyclerView, itemIndex);

        BaseColorAdapter.ColorItem item = (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        applyStatusToPanel(item.getSku());

        onReadingOrderSetup(getActivity());

        loadDefaultPatterns()
                .subscribe(RxObservers.onComplete(this::loadFilterAsync));
    }

    /**
     * Applies the selected palette's SKU and shows it, reloads the patterns, then picks a default
     * pattern. For example, a getSelectedItemIndex of 3 selects pattern 3, and -1 falls back to
     * pattern 0.
     */
    protected Completable loadDefaultPatterns()
    {
        skuController.applySkuItem(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        skuController.setSkuVisible(true);

        return findMainMenuRecycler()
                .andThen(Completable.defer(() -> {
                    int defaultSelection = getSelectedItemIndex();
                    if (defaultSelection > -1)
                    {
                        // requireNonNull throws a NullPointerException if getPatternAdapter
                        // returns null.
                        Objects.requireNonNull(getPatternAdapter()).setSelectedPosition(defaultSelection);
                    }
                    else
                    {
                        patternAdapter.setSelectedPosition(0);
                    }
                    return Completable.complete();
                }));
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter()
    {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getSubMenuRecycler()
    {
        return subMenuRecyclerView;
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter()
    {
        return paletteAdapter;
    }

    @Override
    protected void refreshPreview()
    {
        // doFinally closes the session whether the chain completes, fails or is disposed.
        final Session session = getSession();
        logTryoutEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(RxObservers.onComplete(() -> {
                    buildTryoutEvent();
                    syncSelection();
                    // With no palette selected, the preview is switched off instead of applying a
                    // SKU.
                    if (paletteAdapter.getSelectedPosition() != RecyclerView.NO_POSITION)
                    {
                        applyStatusToPanel(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
                        loadFilterAsync();
                    }
                    else
                    {
                        updatePreviewState(false);
                    }
                }));
    }

    @Override
    protected boolean isPatternSelected()
    {
        // False when there is no pattern adapter or when its selected position is disabled, even
        // if the base check passes.
        final boolean selectable = getPatternAdapter() != null && getPatternAdapter().isItemEnabled(getPatternAdapter().getSelectedPosition());
        return super.isPatternSelected() && selectable;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView subMenuRecyclerView)
    {
        return new MultiBrandPatternAdapter.LivePatternAdapter(this, subMenuRecyclerView);
    }

    /**
     * Does nothing until the panel is ready or while the palette list is empty. Otherwise, after
     * prepareSelection, it moves to the index that nextIndexFor computes from the size and the
     * current position.
     */
    @Override
    public void onSelectionChanged()
    {
        if (!isReady())
        {
            return;
        }

        final int size = paletteAdapter.getItemCount();
        if (size == 0)
        {
            return;
        }

        prepareSelection();
        onPatternScrolled(nextIndexFor(size, paletteAdapter.getSelectedPosition()));
    }

    /**
     * Only when the permission check passes, it links the views into one accessibility traversal
     * chain, from the top bar through the preview text, watermark, pattern controls and category
     * container to the media buttons. The brand container points to the brand name only when
     * hasBrandName is true; otherwise it points to the back button.
     */
    @Override
    public void onReadingOrderSetup(Activity activity)
    {
        if (PermissionChecker.check(activity).pass())
        {
            final View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            final View brandContainer = activity.findViewById(R.id.brand_watermark_container);
            final View selectionIndicatorTextView = activity.findViewById(R.id.consultation_mode_preview_text);
            final View liveCamShowPatternButton = activity.findViewById(R.id.live_makeup_main_menu);
            final View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            final View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            final View liveCamShowPatternContainer = activity.findViewById(R.id.liveCamShowPatternButton);
            final View livePanelSubMenuRecyclerView = activity.findViewById(R.id.livePanelSubMenuRecyclerView);
            AccessibilityHelper.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityHelper.setTraversalBefore(selectionIndicatorTextView, R.id.brand_watermark_container);
            AccessibilityHelper.setTraversalBefore(brandContainer, hasBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityHelper.setTraversalBefore(livePanelSubMenuRecyclerView, R.id.onebrand_back_button);
            AccessibilityHelper.setTraversalBefore(liveCamShowPatternContainer, R.id.live_makeup_main_menu);
            AccessibilityHelper.setTraversalBefore(liveCamShowPatternButton, R.id.liveCameraCategoryContainer);
            AccessibilityHelper.setTraversalBefore(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityHelper.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
        }
    }

    /**
     * True only when a palette is selected, the selected SKU's brand name is non-empty and differs
     * from the excluded literal, and the selected palette item's SKU also has a non-empty brand
     * name.
     */
    boolean hasBrandName()
    {
        if (paletteAdapter != null && paletteAdapter.getSelectedPosition() != RecyclerView.NO_POSITION)
        {
            String brandName   = skuController.getSelectedSku().getBrandName();
            String patternName = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getBrandName();
            return (!"Perfect".equals(brandName)) && !TextUtils.isEmpty(brandName) && !TextUtils.isEmpty(patternName);
        }
        return false;
    }
}

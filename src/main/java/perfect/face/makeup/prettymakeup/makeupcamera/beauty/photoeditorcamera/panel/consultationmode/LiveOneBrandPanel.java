/*
 * Drives a camera panel with two lists: a main list of colors for the current SKU, and a sub list
 * of patterns opened from a toggle button. loadPanel rebinds the views and fills the color adapter
 * from skuHandler right away. Its returned Completable then loads the pattern items and wires the
 * pattern list on the main thread. setSkuVisible runs that chain and then settles both selections.
 * Picking a color stores and applies its SKU, then rebuilds the pattern list for it. Opening and
 * closing the pattern list goes through PanelAnimations, with a touch barrier shown meanwhile, and
 * the button's shown or hidden state is reported to the controller when it is a
 * LiveCameraListener.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.concurrent.Callable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.GridHolders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.utility.ResourceUtils;

import ui.BarrierView;

public abstract class LiveOneBrandPanel extends OneBrandBasePanel {
    /**
     * Kept in a field because each evaluation of a method reference may give a new object, and the
     * detach code must remove this same instance.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = this::onLayoutChanged;
    /**
     * Reports the pattern button as hidden each time its visibility turns from VISIBLE to
     * something else. lastVisibility starts at VISIBLE, so a first layout with the button visible
     * sends nothing.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int lastVisibility = View.VISIBLE;
        @Override
        public void onGlobalLayout() {
            // Layouts that leave the visibility unchanged are skipped, so each change is handled
            // once. A change back to VISIBLE only updates lastVisibility.
            if (patternButton.getVisibility() == lastVisibility) {
                return;
            }
            lastVisibility = patternButton.getVisibility();
            if (lastVisibility != View.VISIBLE) {
                notifyViewToggled(patternButton, true);
            }
        }
    };
    RecyclerView mainMenuRecycler;
    /** The same list as mainMenuRecycler, under the name some panels use. */
    RecyclerView paletteView;
    RecyclerView subMenuRecyclerView;
    View patternButton;
    View productItemInfoView;
    protected OneBrandPatternAdapter patternAdapter;
    protected BaseColorAdapter<?, ?> colorAdapter;
    private BarrierView barrierView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // Reports the button shown on attach and hidden on detach. The detach branch also removes
        // both layout listeners and then this listener itself, so a later reattach sends nothing.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                final View trigger = v.findViewById(R.id.liveCamShowPatternButton);
                if (trigger != null) {
                    notifyViewToggled(trigger, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (patternButton != null) {
                    // hide
                    notifyViewToggled(patternButton, true);
                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return rootView;
    }

    @Override
    protected void initView() {
        // setupListeners must come first: it binds patternButton, productItemInfoView and the
        // barrier, which the pattern and animation code read.
        super.initView();
        setupListeners();
        findViews();
    }

    /**
     * findViews runs again here, so each load replaces patternAdapter with a new adapter. The
     * colors are filled before this returns, while the patterns load only when the Completable is
     * subscribed.
     */
    protected io.reactivex.Completable loadPanel() {
        findViews();
        loadMakeupFilterFuture();
        return buildFilterFuture();
    }

    /** Reloads the colors of the selected SKU into the main menu; panels that also adjust the list override this. */
    void loadMakeupFilterFuture() {
        initSkuFlow();
    }

    /** Attaches the color adapter to the SKU and fills it; panels that add triggers override this. */
    void initSkuFlow() {
        initAdapters();
    }

    /**
     * Clearing before setItems leaves no colors from an earlier SKU in the adapter. The tap
     * handlers are installed after the adapter is bound to the list.
     */
    void initAdapters() {
        new SkuUnit(skuHandler.getController()).attachItem(colorAdapter);

        colorAdapter.clear();
        colorAdapter.setItems(skuHandler.getColorItems());
        mainMenuRecycler.setAdapter(colorAdapter);

        registerColorTriggers();
    }

    /**
     * observeOn moves completion to the main thread, so updateSubMenu, which andThen subscribes
     * after the load completes, touches views on that thread.
     */
    io.reactivex.Completable buildFilterFuture() {
        patternAdapter.clear();

        return patternAdapter.loadItems(skuHandler.getPatternItems())
                .observeOn(AndroidSchedulers.mainThread())
                .toCompletable()
                .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::updateSubMenu));
    }

    private Object updateSubMenu() throws Exception {
        // The button appears only when there is a choice. With 0 or 1 patterns it becomes
        // INVISIBLE, which, unlike GONE, keeps its space in the layout.
        patternButton.setVisibility(patternAdapter.getDataCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        // Activated mirrors whether the pattern list is open; togglePatternMenu reads it to choose
        // between hide and show.
        patternButton.setActivated(subMenuRecyclerView.getVisibility() == View.VISIBLE);
        subMenuRecyclerView.setAdapter(patternAdapter);

        /* triggers */
        registerPatternTriggers();

        // With the button hidden, an open pattern list would have no control left to close it, so
        // it is animated away.
        if (patternButton.getVisibility() != View.VISIBLE) {
            hidePatternMenu();
        }
        return io.reactivex.Completable.complete();
    }

    /**
     * Always clears the activated state, but animates only when the pattern list is visible. Both
     * controller callbacks get false, and the barrier blocks touches until the animation ends.
     */
    void hidePatternMenu() {
        patternButton.setActivated(false);
        Animator hideAnimator;
        if (subMenuRecyclerView.getVisibility() == View.VISIBLE) {
            hideAnimator = LiveOneBrandPanel.PanelAnimations.hide(subMenuRecyclerView, patternButton, productItemInfoView);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    notifyPatternClosed(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    showBarrier();
                    notifyPatternOpened(false);
                }
            });
            hideAnimator.start();
        }
    }


    /**
     * Any change in the button's bounds, including its first layout, reports it to the controller
     * as shown.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        notifyViewToggled(v, false);
    }

    private void setupListeners() {
        barrierView = setOnBarrierTouch((BarrierView) findView(R.id.showAnimBarrierView));

        productItemInfoView = findView(R.id.product_item_info);
        patternButton = findView(R.id.liveCamShowPatternButton);
        patternButton.setOnClickListener(v -> togglePatternMenu(v));
        patternButton.addOnLayoutChangeListener(layoutChangeListener);
        patternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Reads the open state before animating. It hides only when the button is activated and the
     * list is visible; any other pairing of the two shows the list.
     */
    private void togglePatternMenu(View menuTrigger) {
        final boolean visibility = subMenuRecyclerView.getVisibility() == View.VISIBLE;
        Animator playAnimator;
        if (menuTrigger.isActivated() && visibility) {
            playAnimator = PanelAnimations.hide(subMenuRecyclerView, patternButton, productItemInfoView);
        } else {
            playAnimator = PanelAnimations.show(subMenuRecyclerView, patternButton, productItemInfoView);
        }

        // The button is disabled from start to end, so a tap during the animation cannot start a
        // second one. Both callbacks get true when opening and false when closing.
        playAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyPatternClosed(!visibility);
                hideBarrier();
                menuTrigger.setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                notifyPatternOpened(!visibility);
                menuTrigger.setEnabled(false);
            }
        });
        playAnimator.start();
        // The activated state flips as soon as the animation starts, not when it ends.
        menuTrigger.setActivated(!menuTrigger.isActivated());
    }

    private void showBarrier() {
        barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        barrierView.setVisibility(View.GONE);
    }

    private BarrierView setOnBarrierTouch(final BarrierView barrierView) {
        // the barrier consumes every touch while the pattern menu animates
        barrierView.setOnBarrierTouchListener((v, ev, insideTouchTarget) -> {
            return true;
        });
        return barrierView;
    }


    /**
     * paletteView aliases the same list as mainMenuRecycler. createPatternAdapter builds a new
     * LivePatternAdapter on each call.
     */
    private void findViews() {
        mainMenuRecycler = getMainMenuRecycler();
        paletteView = mainMenuRecycler;
        colorAdapter = getSubAdapter();
        subMenuRecyclerView = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecyclerView);
    }

    /**
     * This and the next two methods forward to the controller only when it is a
     * LiveCameraListener, and do nothing otherwise.
     */
    protected void notifyPatternOpened(boolean v) {
        if (cameraController instanceof LiveCameraListener) {
            ((LiveCameraListener) cameraController).setFlash(v);
        }
    }

    protected void notifyPatternClosed(boolean v) {
        if (cameraController instanceof LiveCameraListener) {
            ((LiveCameraListener) cameraController).setRecording(v);
        }
    }

    protected void notifyViewToggled(View v, boolean hidden) {
        if (cameraController instanceof LiveCameraListener) {
            ((LiveCameraListener) cameraController).animateView(v, hidden);
        }
    }

    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_onebrand;
    }

    protected void registerPatternTriggers() {
        patternAdapter.setTriggerListener(OneBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder v) {
                LiveMakeupPanel.logTryoutUserSelected();
                LiveOneBrandPanel.this.setPatternIndex(v.getItemPosition());
                return true;
            }
        });
    }

    /**
     * COLOR rows select that color through setSubItemIndex. The NONE row only marks itself
     * selected and resets the panel, so no SKU is applied.
     */
    void registerColorTriggers() {
        colorAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder v) {
                LiveMakeupPanel.logTryoutUserSelected();
                LiveOneBrandPanel.this.setSubItemIndex(v.getItemPosition());
                return true;
            }
        });
        colorAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder v) {
                LiveMakeupPanel.logTryoutUserSelected();
                colorAdapter.setSelectedPosition(v.getItemPosition());
                resetPanel();
                return true;
            }
        });
    }

    /**
     * If no color is selected (-1), position 0 is selected before applyEffect runs.
     */
    @Override
    protected void setPatternIndex(final int patternIndex) {
        patternAdapter.setSelection(patternIndex);

        final int id = colorAdapter.getSelectedPosition();
        if (id == -1) {
            colorAdapter.setSelectedPosition(0);
        }

        RecyclerViewHelper.scrollToPositionWithRetry(subMenuRecyclerView, patternIndex);
        applyEffect();
    }

    /**
     * Order matters. The color SKU is stored, marked modified and applied first; then the pattern
     * list is rebuilt for that color, and applyEffect runs only once the rebuild completes.
     */
    @Override
    protected void setSubItemIndex(final int subItemIndex) {
        colorAdapter.setSelectedPosition(subItemIndex);
        RecyclerViewHelper.scrollToPositionWithRetry(mainMenuRecycler, subItemIndex);

        // The selected item must be a ColorItem; any other type fails this cast.
        final SkuController.ColorSku colorSku = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getSku();
        skuHandler.setColorSku(colorSku);
        skuHandler.setModified(true);

        applySkuItem(colorSku);
        applySku(colorSku.getSkuItem());

        refreshPatternObservable().subscribe(com.pf.common.rx.Observers.create(this::applyEffect));
    }

    /**
     * Stores the selected color's SKU again so the patterns that buildFilterFuture loads belong to
     * it, then restores a pattern selection.
     */
    protected io.reactivex.Completable refreshPatternObservable() {
        skuHandler.setColorSku(((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getSku());
        return buildFilterFuture().andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::selectPatternAfterUpdate));
    }

    /**
     * Keeps the index from findSubItemIndex, or falls back to the first pattern, 0, when it
     * returns -1.
     */
    private Object selectPatternAfterUpdate() throws Exception {
        final int patternIndex = findSubItemIndex();
        if (patternIndex > -1) {
            patternAdapter.setSelection(patternIndex);
        } else {
            patternAdapter.setSelection(0);
        }
        return io.reactivex.Completable.complete();
    }

    /**
     * Resolves and selects a color position: the current selection if it is above 0, else
     * findPatternIndex. A result above 0 is kept. Otherwise 1 is used, unless SkuManager2 holds
     * the current SKU's id under its type key. For example, selection 0 and findPatternIndex 0
     * give 1 with no stored id, but 0 with the id stored.
     */
    protected int resolvePatternIndex() {
        int patternIndex = colorAdapter.getSelectedPosition();
        if (patternIndex <= 0) {
            patternIndex = findPatternIndex();
        }

        int toSetColorIndex = 1;
        if (patternIndex > 0 || SkuManager2.getInstance().containsSkuIdForKey(skuHandler.getSkuType()
                .getKey(), skuHandler.getSku().getGuid())) {
            toSetColorIndex = patternIndex;
        }
        colorAdapter.setSelectedPosition(toSetColorIndex);
        return toSetColorIndex;
    }

    /**
     * Uses the same scheme for patterns: the current selection, else findSubItemIndex. A found
     * index is kept. A -1 becomes 0, unless SkuManager2 holds the SKU's id, in which case -1 is
     * set.
     */
    protected int resolveSubItemIndex() {
        int selectedIndex = patternAdapter.getSelection();
        if (selectedIndex <= -1) {
            selectedIndex = findSubItemIndex();
        }

        int toSelectPatternIndex = 0;
        if (selectedIndex > -1 || SkuManager2.getInstance().containsSkuIdForKey(skuHandler.getSkuType()
                .getKey(), skuHandler.getSku().getGuid())) {
            toSelectPatternIndex = selectedIndex;
        }
        patternAdapter.setSelection(toSelectPatternIndex);
        return toSelectPatternIndex;
    }

    /**
     * Making the button GONE lets the global layout listener report it hidden on the next layout.
     * The open list is then animated closed and the pattern items cleared.
     */
    @Override
    protected void resetPanel() {
        super.resetPanel();
        patternButton.setVisibility(View.GONE);
        hidePatternMenu();
        refreshPatternAdapter();
    }

    protected void refreshPatternAdapter() {
        patternAdapter.clear();
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return subMenuRecyclerView;
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return colorAdapter;
    }

    /**
     * The session is held while the panel loads and closed after the chain ends, whether by
     * completion or error. The final selection step runs on the main thread.
     */
    @Override
    protected void setSkuVisible(final boolean visibility) {
        final Session cachedSession = openSession();
        loadPanel()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(cachedSession::close)
                .subscribe(com.pf.common.rx.Observers.create(() -> refreshAfterSku(visibility)));
    }

    /**
     * Closes any open pattern list first. Colors are resolved before patterns. With no color
     * selected (-1), only updatePreviewHint(false) runs.
     */
    private void refreshAfterSku(boolean toSelectSubItem) throws Exception {
        hidePatternMenu();
        updatePatternSelection();
        resolvePatternIndex();
        resolveSubItemIndex();

        if (colorAdapter.getSelectedPosition() != -1) {
            applyOrientation(getOrientation());
            applySkuItem(((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getSku());
            if (toSelectSubItem) {
                applyEffect();
            }
        } else {
            updatePreviewHint(false);
        }
    }

    /**
     * Patterns alone are not enough: the adapter must exist and its current selection must be a
     * valid item.
     */
    @Override
    protected boolean hasPatterns() {
        final boolean supportShowOnBtn = getPatternAdapter() != null && getPatternAdapter().isValidItem(getPatternAdapter().getSelection());
        return super.hasPatterns() && supportShowOnBtn;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView subMenuRecyclerView) {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, subMenuRecyclerView);
    }

    /**
     * Passes the index to the listener, the color adapter and the SKU controller, then rotates the
     * tool view: 1 gives 90 degrees, 3 gives 270, and 2 or any other value gives 0.
     */
    @Override
    protected void applyOrientation(int index) {
        if (orientationListener != null) {
            orientationListener.onOrientationChanged(index);
        }
        final BaseColorAdapter<?, ?> newAdapter = getPaletteAdapter();
        if (mainMenuRecycler != null && newAdapter != null) {
            // The list drops its adapter while the orientation changes and the adapter refreshes,
            // then takes getPaletteAdapter's result, which a subclass can override.
            mainMenuRecycler.setAdapter(null);
            colorAdapter.setOrientation(index);
            colorAdapter.refresh();
            mainMenuRecycler.setAdapter(newAdapter);
        }
        if (skuHandler != null && skuHandler.getController() != null) {
            skuHandler.getController().setOrientation(index);
        }
        // rotate the tool view to match the orientation
        if (getView() != null) {
            final View backButtonView = findView(R.id.one_brand_back_button_icon);
            final View toolView = findView(R.id.toolView);
            final float rotation;
            switch (index) {
                case 1:
                    rotation = 90.0f;
                    break;
                case 3:
                    rotation = 270.0f;
                    break;
                case 2:
                default:
                    rotation = 0.0f;
                    break;
            }
            if (toolView != null) {
                toolView.setRotation(rotation);
            }
        }
    }

    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return colorAdapter;
    }

    /**
     * Returns early when next color is disabled or there are no colors. onNextColor runs before
     * nextIndex picks the new position from the count and the current selection.
     */
    @Override
    public void selectNextColor() {
        if (!isNextColorEnabled()) {
            return;
        }
        final int count = colorAdapter.getDataCount();
        if (count == 0) {
            return;
        }
        onNextColor();
        setSubItemIndex(nextIndex(count, colorAdapter.getSelectedPosition()));
    }

    @Override
    protected boolean isBrandHidden() {
        return true;
    }

    /**
     * Each translation target is fixed when its animator is built, from the view's translation at
     * that moment.
     */
    static final class PanelAnimations {
        /**
         * Rotates the title by 90 degrees over 264 ms. Then, in parallel, it slides the list in
         * and pushes the title, plus the compare view when not null, up with a bounce.
         */
        static Animator show(final View collectView, final View title, final View compareView) {
            final AnimatorSet showAnimator = new AnimatorSet();
            if (compareView == null) {
                showAnimator.playTogether(slideIn(collectView), slideOutWithBounce(title));
            } else {
                showAnimator.playTogether(slideIn(collectView), slideOutWithBounce(title), slideOutWithBounce(compareView));
            }
            // The list turns visible only when this inner set starts, that is after the rotation.
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    collectView.setVisibility(View.VISIBLE);
                }
            });
            final AnimatorSet rotateAndChange = new AnimatorSet();
            rotateAndChange.playSequentially(rotate(title, 90), showAnimator);
            return rotateAndChange;
        }

        /**
         * Mirrors show: it rotates by -90 degrees, then over 561 ms fades the list out and slides
         * the title and the compare view down. The list becomes GONE at the end.
         */
        static Animator hide(final View collectView, final View title, final View compareView) {
            final AnimatorSet hideAnimator = new AnimatorSet();
            if (compareView == null) {
                hideAnimator.playTogether(fadeOut(collectView), slideOutFull(title));
            } else {
                hideAnimator.playTogether(fadeOut(collectView), slideOutFull(title), slideOutFull(compareView));
            }
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    collectView.setVisibility(View.GONE);
                }
            });
            final AnimatorSet rotateAndChange = new AnimatorSet();
            rotateAndChange.playSequentially(rotate(title, -90), hideAnimator);
            return rotateAndChange;
        }

        /**
         * Lifts the list by t3dp over 231 ms while it fades in over 561 ms. When the lift ends, a
         * 330 ms drop of t3dp is built from the lifted position. So 231 + 330 = 561 ms, and the
         * move ends with the fade, at the starting offset.
         */
        private static Animator slideIn(final View collectView) {
            final Animator slideUpIn = translateYBy(0 + 231, collectView, -ResourceUtils.getDimension(R.dimen.t3dp));
            slideUpIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    translateYBy(330, collectView, ResourceUtils.getDimension(R.dimen.t3dp)).start();
                }
            });
            final Animator fadeIn = fade(231 + 330, collectView, 0, 1);
            final AnimatorSet slideAndFade = new AnimatorSet();
            slideAndFade.playTogether(slideUpIn, fadeIn);
            return slideAndFade;
        }

        private static Animator fadeOut(final View collectView) {
            return fade(264 + 297, collectView, 1, 0);
        }

        private static Animator rotate(final View consultationTitle, final float angle) {
            return rotateBy(264, consultationTitle, angle);
        }

        /**
         * Moves the view up by the container height in 264 ms, then up t4dp in 99 ms and down t4dp
         * in 132 ms, a net change of one container height. The two bounce steps start from
         * listeners outside the returned animator, so a set holding it can end before they finish.
         */
        private static Animator slideOutWithBounce(final View titleView) {
            final Animator slideOut = translateYBy(264 + 0, titleView, -ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
            slideOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    final Animator slideUp = translateYBy(99 + 0, titleView, -ResourceUtils.getDimension(R.dimen.t4dp));
                    slideUp.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            final Animator slideDown = translateYBy(132, titleView, ResourceUtils.getDimension(R.dimen.t4dp));
                            slideDown.start();
                        }
                    });
                    slideUp.start();
                }
            });
            return slideOut;
        }

        /**
         * Moves the view down by the container height, undoing the net offset of
         * slideOutWithBounce.
         */
        private static Animator slideOutFull(final View titleView) {
            return translateYBy(264 + 297, titleView, ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
        }

        /**
         * The target is absolute: the current translation plus yDelta, read when the animator is
         * built.
         */
        private static Animator translateYBy(final long duration, final View collectView, final float yDelta) {
            return ObjectAnimator.ofFloat(collectView, View.TRANSLATION_Y, collectView.getTranslationY() + yDelta)
                    .setDuration(duration);
        }

        /**
         * Both the start and end angles are read when the animator is built, so the animation
         * starts from that angle even if the view has rotated since.
         */
        private static Animator rotateBy(final long duration, final View collectView, final float angle) {
            return ObjectAnimator.ofFloat(collectView, View.ROTATION, collectView.getRotation(), collectView.getRotation() + angle)
                    .setDuration(duration);
        }

        private static Animator fade(final long duration, final View collectView, final float fromAlpha, final float toAlpha) {
            return ObjectAnimator.ofFloat(collectView, View.ALPHA, fromAlpha, toAlpha)
                    .setDuration(duration);
        }
    }
}

/*
 * Shows the list of color effects for the live camera and applies the chosen one to the camera's
 * makeup filter. A tap, a fling or a reset each go through trySelectEffect, which records the
 * effect key, stores its mode in preferences and marks the adapter. A tap or fling then calls
 * applyEffect, which queues an EffectCommand on the camera. That command switches the filter's
 * color effect and COLOR feature on or off and adds or removes COLOR_EFFECT from the applied
 * modes. Its callback shows the grid only when an effect is on. selectedEffectName and
 * isScrolledOutOfView live on the instance, so a later onActivityCreated can restore the last
 * choice.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.pf.common.AppContext;
import com.pf.common.async.CallbackAdapter;
import com.pf.common.async.CallbackBinder;
import com.pf.common.base.StringNormalizer;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSelfieCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public final class ColorEffectPanel extends LiveMakeupPanel implements PanelCallbacks {
    /**
     * Offset used with scrollToPositionWithOffset when scrolling to the default item.
     */
    private static final int itemSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.t18dp);

    /**
     * Key of the selected effect. Empty means nothing was chosen yet, which makes
     * onActivityCreated fall back to position 12.
     */
    private String selectedEffectName = "";
    private ColorEffectAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Position restored by onActivityCreated and watched by the scroll listener. It is set to 12
     * whenever there is no stored name or the stored name is no longer in the adapter.
     */
    int selectedPosition = 12;

    /**
     * Set by updateScrollState: true when the checked position is not fully visible. In
     * onActivityCreated it decides whether the restore runs at once or through
     * Globals.runOnUiThread.
     */
    private boolean isScrolledOutOfView;
    /**
     * Starts at 0 and steps by 1, so each fling moves the selection by one item.
     */
    private final FlingGestureListener.PositionStepper flingConfig = FlingGestureListener.PositionStepper.builder()
            .setStart(0).setStep(1)
            .build();

    // Tracks whether the selected item has left the visible range
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Rechecks the remembered selectedPosition on every scroll state change, including
            // when scrolling stops.
            updateScrollState(selectedPosition);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_selfiecam_color_effect, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter only exists from here on; consumesGesture, onFling and refreshAdapter check
        // for null because they can run earlier.
        adapter = new ColorEffectAdapter(getActivity(), cameraView);

        adapter.setOnTriggerListener(new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                final int i = holder.getAdapterPosition();
                // Analytics are sent only when a different item is tapped. Tapping the current
                // item still sets the title, but trySelectEffect returns false, so nothing is
                // reapplied.
                if (adapter.getSelectedPosition() != i) {
                    EventHelper.setEffectName(effectName(adapter.getItem(i)));
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT_CLICK, cameraView.getMode(), cameraView.getTabCategory()).send();
                }
                applyEffectName(adapter.getItem(i).getDisplayName());
                selectEffect(i);
                return true;
            }
        });

        recyclerView = (RecyclerView) StringNormalizer.checkNotNull(getView()).findViewById(R.id.stickerRecyclerView);
        recyclerView.setAdapter(adapter);
        // Removes earlier listeners so that repeated onActivityCreated calls do not stack copies
        // of scrollListener.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);

        // With no stored effect, the list scrolls to the default position 12 with itemSpacing as
        // offset. It then selects that item with the retrying scroll turned off, since the scroll
        // was already done; both steps go through Globals.runOnUiThread.
        if (TextUtils.isEmpty(selectedEffectName)) {
            selectedPosition = 12;
            Globals.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(12, itemSpacing);
                    selectEffect(selectedPosition, false);
                }
            });
        } else {
            // indexOfEffect gives -1 when the stored key is not in the list, and that case falls
            // back to 12.
            selectedPosition = adapter.indexOfEffect(selectedEffectName);
            if (selectedPosition == -1) {
                selectedPosition = 12;
            }
            // If the item was fully visible, it scrolls and selects right away without the
            // retrying scroll. Otherwise the one-argument selectEffect is used, which also scrolls
            // with retry.
            if (!isScrolledOutOfView) {
                recyclerView.scrollToPosition(selectedPosition);
                selectEffect(selectedPosition, false);
            } else {
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(selectedPosition);
                        selectEffect(selectedPosition);
                    }
                });
            }
        }
    }

    @Override
    public String getScreenName() {
        return "ColorEffect";
    }

    @Override
    public View getPanelView() {
        return getView();
    }

    @Override
    public void onGestureEnd() {
    }

    /** A fling steps to the next effect, so the panel takes it once there is more than one. */
    @Override
    public boolean consumesGesture() {
        // With one item or fewer, or before the adapter exists, flings are left to other handlers.
        return adapter != null && adapter.getItemCount() > 1;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getItemListView() {
        // getView is null before onCreateView and after the view is destroyed.
        if (getView() == null) {
            return null;
        }
        return getView().findViewById(R.id.stickerRecyclerView);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    private void applyEffect(final ColorEffectAdapter.EffectItem item) {
        // Reported for every applied item, the original one included.
        YMKSelfieCamEvent.reportEffect(item);
        final CLMakeupLiveFilter filter = cameraView.getCamera().getRenderer().getMakeupFilter();
        // The original item turns the color effect off through createEffectRequest, and the grid
        // is hidden on success.
        if (item.isOriginal()) {
            //执行original（无任何效果）
            CallbackBinder.addCallback(cameraView.getCamera().applyEffect(createEffectRequest(filter)), new EffectLoadCallback(cameraView, false));
        } else {
            final IBeautyFilter2.EffectMode effectMode = item.getEffectMode();
            // The effect mode is captured now; the filter receives it only when the camera
            // executes the request.
            ApplyEffectCtrl.EffectRequest effectRequest = new EffectCommand(filter, true) {
                @Override
                public void applyToFilter() {
                    filter.setColorEffect(true, effectMode, AppContext.get().getAssets());
                }
            };
            CallbackBinder.addCallback(cameraView.getCamera().applyEffect(effectRequest), new EffectLoadCallback(cameraView, true));
        }
    }

    /**
     * Builds an "effect off" request for any filter. It clears the color effect, disables the
     * COLOR feature and removes COLOR_EFFECT from the applied modes.
     */
    public static ApplyEffectCtrl.EffectRequest createEffectRequest(final CLMakeupLiveFilter filter) {
        return new EffectCommand(filter, false) {
            @Override
            public void applyToFilter() {
                filter.setColorEffect(false, null, null);
            }
        };
    }

    @Override
    public void resetEffect() {
        // Does nothing if the permission check fails.
        if (!PermissionChecker.check(this).pass()) {
            return;
        }

        // Selects position 12 with scrolling and stores its mode, but queues no filter request
        // here. clearMakeup then resets the look instead.
        trySelectEffect(12);
        RecyclerViewHelper.scrollToPosition(recyclerView, 12);
        clearMakeup();
    }

    private void selectEffect(int index) {
        if (trySelectEffect(index)) {
            applyEffect(adapter.getItem(index));
        }
    }

    /**
     * The flag is passed on to trySelectEffect: false skips the retrying scroll, for callers that
     * have already scrolled.
     */
    private void selectEffect(int index, boolean ignoreSelectState) {
        if (trySelectEffect(index, ignoreSelectState)) {
            applyEffect(adapter.getItem(index));
        }
    }

    private void applyEffectName(String name) {
        cameraView.setTitle(name);
    }

    private boolean trySelectEffect(int index) {
        return trySelectEffect(index, true);
    }

    /**
     * Returns false with no change when the index is already selected, so a repeated selection
     * never reapplies the effect. When the flag is true it also scrolls to the item with retry.
     */
    private boolean trySelectEffect(int index, boolean checkSelectState) {
        if (adapter.getSelectedPosition() == index) {
            return false;
        }
        final ColorEffectAdapter.EffectItem item = adapter.items2.get(index);
        selectedEffectName = item.getKey();
        PreferenceHelper.setColorEffectMode(item.getEffectMode());
        adapter.setSelectedPosition(index);
        if (checkSelectState) {
            RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, index);
        }
        return true;
    }

    private void updateScrollState(final int index) {
        // Only fully visible items count. If items 3 to 7 are fully visible, index 8 gives true
        // and index 5 gives false. When no item is fully visible, both bounds are
        // RecyclerView.NO_POSITION (-1), so any index of 0 or more gives true.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();

        if (index < firstCompletelyVisibleItem || index > lastCompletelyVisibleItem) {
            isScrolledOutOfView = true;
        } else {
            isScrolledOutOfView = false;
        }
    }

    @Override
    public final void onPanelShown() {
    }

    @Override
    public void onPanelHidden() {
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Flings are ignored while LiveMakeupCtrl reports busy.
        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        if (adapter == null || adapter.getItemCount() <= 0) {
            return;
        }

        // A negative cur means nothing is selected, so the stepper works from its start instead of
        // from cur.
        final int cur = adapter.getSelectedPosition();
        final boolean isOriginalInvisible = cur < 0;
        final int next;
        if (isOriginalInvisible) {
            next = flingConfig.next(direction, adapter.getItemCount());
        } else {
            next = flingConfig.next(direction, adapter.getItemCount(), cur);
        }
        // A negative result means there is no item in that direction.
        if (next < 0) {
            //Out of range.
            return;
        }

        if (next == cur) {
            return;
        }

        // Scrolls at once only when the target is not fully visible; selectEffect then scrolls
        // with retry as well.
        updateScrollState(next);
        if (isScrolledOutOfView) {
            recyclerView.scrollToPosition(next);
        }
        applyEffectName(adapter.getItem(next).getDisplayName());
        selectEffect(next);
        // Analytics follow the selection and record the fling as an EFFECT_SLIP operation.
        EventHelper.setEffectName(effectName(adapter.getItem(next)));
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT_SLIP, cameraView.getMode(), cameraView.getTabCategory()).send();
        return;
    }

    @Override
    public String getSelectedGuid() {
        return null;
    }

    /**
     * Both a null item and the original item are reported as "original"; any other item is
     * reported by its key.
     */
    private static String effectName(ColorEffectAdapter.EffectItem item) {
        if (item == null) {
            return "original";
        }

        return item.isOriginal()? "original": item.getKey();
    }

    private void clearMakeup() {
        // Clears the look in both the manager and the camera view; the cast requires cameraView to
        // be a CameraCtrl.
        MakeupCameraManager.getInstance().setLook(null);
        ((CameraCtrl) cameraView).setLook(null);
    }

    /**
     * Redraws every item; does nothing before onActivityCreated has created the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Base for the requests the camera executes. A subclass sets up the filter, and the apply flag
     * decides whether the COLOR feature and the COLOR_EFFECT mode are turned on or off.
     */
    private static abstract class EffectCommand implements ApplyEffectCtrl.EffectRequest {
        private final CLMakeupLiveFilter filter;
        private final boolean apply;

        EffectCommand(CLMakeupLiveFilter filter, boolean apply) {
            this.filter = filter;
            this.apply = apply;
        }

        /**
         * applyToFilter runs before the feature flag and the applied-mode list change, so the
         * filter's color setting is in place when COLOR is switched.
         */
        @Override
        public final void execute() {
            //Apply to filter
            applyToFilter();
            //Apply to status
            if (apply) {
                filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.COLOR, true);
                MakeupCameraManager.getInstance().addAppliedMode(BeautyMode.COLOR_EFFECT);
            } else {
                filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.COLOR, false);
                MakeupCameraManager.getInstance().removeAppliedMode(BeautyMode.COLOR_EFFECT);
            }
        }

        abstract void applyToFilter();

        @Override
        public final boolean isEnabled() {
            // Reports the same flag that chose on or off. getItem returns null because no
            // primitive data item belongs to a color effect.
            return apply;
        }

        @Override
        public final YMKPrimitiveData.Item getItem() {
            return null;
        }
    }

    /**
     * On success it shows the grid only when the effect was turned on. Failures are ignored and
     * leave the grid as it was.
     */
    private static final class EffectLoadCallback extends CallbackAdapter {
        private final LiveCameraView owner;
        private final boolean apply;

        private EffectLoadCallback(LiveCameraView owner, boolean apply) {
            this.owner = owner;
            this.apply = apply;
        }

        @Override
        public void onSuccess(Object result) {
            // The success result is expected to be the EffectRequest that was executed.
            onEffectApplied((ApplyEffectCtrl.EffectRequest) result);
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectRequest request) {
            owner.setGridVisible(apply);
        }

        @Override
        public void onFailure(Throwable error) {
        }
    }
}

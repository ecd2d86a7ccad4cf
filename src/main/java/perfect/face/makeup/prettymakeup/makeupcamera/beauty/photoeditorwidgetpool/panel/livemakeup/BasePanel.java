package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;

/**
 * Base of the live makeup panels without SKUs: a colour list (adapter) and a pattern list
 * (selectionTracker). A click on either list selects the item and applies the effect.
 */
public abstract class BasePanel extends LiveMakeupPanel {
    private static final String TAG = "BasePanel";

    View rootView;
    /** The colour list and its adapter; position getNonePosition() is the "none" entry. */
    AbsListView listView;
    BeautyToolPanelItemAdapter adapter;
    /** The pattern list and its adapter; null for panels without patterns. */
    AbsListView recycler;
    BeautyModeItemAdapter selectionTracker;

    /**
     * Sends one tryout event for each applied effect; a failed apply is only logged.
     */
    final FutureCallback<ApplyEffectCtrl.EffectRequest> effectCallback = new FutureCallback<ApplyEffectCtrl.EffectRequest>() {
        @Override
        public void onSuccess(@Nullable ApplyEffectCtrl.EffectRequest request) {
            YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getPage());
            YMKApplyBaseEvent.fillEditData(getBeautyMode().getEventFeature(), getEditCenter(), event);
            event.buildEvent().send();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "apply effect failed: " + getBeautyMode(), t);
        }
    };

    /**
     * Listener of the panel's SKU events; subclasses send their feature's page view from
     * logPageView, which runs each time the panel resumes.
     */
    public class PanelListener extends SkuPanel.SkuPanelActions {
        public void logPageView() {
        }
    }

    abstract int getLayoutId();

    abstract void applyEffect();

    abstract DataEditCenter.DataEditItem getEditCenter();

    BeautyToolPanelItemAdapter createController() {
        return new BeautyToolPanelItemAdapter(getActivity(), getBeautyMode());
    }

    BeautyModeItemAdapter createAdapter() {
        return new BeautyModeItemAdapter(getActivity(), getBeautyMode());
    }

    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The control is attached before any list click can apply an effect.
        if (applyEffectCtrl != null) {
            EffectManager.getInstance().attach(applyEffectCtrl);
        }
        adapter = createController();
        selectionTracker = createAdapter();
        listView = rootView.findViewById(R.id.paletteRecyclerView);
        recycler = rootView.findViewById(R.id.patternRecyclerView);
        // Either list may be absent from the layout; each is wired only if it is found.
        if (listView != null) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The adapter is updated first, so onItemSelected and applyEffect both read the
                // new position.
                adapter.setSelectedPosition(position);
                onItemSelected(position);
                applyEffect();
            });
        }
        if (recycler != null && selectionTracker != null) {
            recycler.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            recycler.setAdapter(selectionTracker);
            recycler.setOnItemClickListener((parent, view, position, id) -> {
                onItemSelected(position, (PatternItemView) view);
                // onItemSelected has already stored the pattern, so applyEffect applies it.
                applyEffect();
            });
        }
        initTabs();
    }

    /**
     * Runs after the subclass's onActivityCreated, so the views it sets up there (seek bars)
     * exist when the restored selection is reported to it.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        final int colorPosition = findCurrentPosition();
        // createController must not return null, since the adapter is used here without a check.
        adapter.setSelectedPosition(colorPosition);
        check(listView, adapter.getSelectedPosition());
        if (selectionTracker != null) {
            final int patternPosition = findSelectedPosition();
            selectionTracker.setSelectedPosition(patternPosition);
            check(recycler, selectionTracker.getSelectedPosition());
            // The count is reported before onShown, so subclasses can size their views before the
            // selection arrives.
            onCountChanged(selectionTracker.getCount());
            onShown(selectionTracker.getSelectedPosition());
        }
    }

    private static void check(@Nullable AbsListView list, int position) {
        // A negative position means no selection, so nothing is checked or scrolled.
        if (list != null && position >= 0) {
            list.setItemChecked(position, true);
            list.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SkuPanel.SkuPanelChangeListener listener = getSkuListener();
        // Only PanelListener subclasses log a page view.
        if (listener instanceof PanelListener) {
            ((PanelListener) listener).logPageView();
        }
    }

    @Override
    protected void onSelectedIndexChanged(int index) {
        onItemChanged(index);
    }

    @Override
    public View getPanelView() {
        return rootView;
    }

    @Override
    public String getScreenName() {
        return getBeautyMode().name();
    }

    /** The panel's sub mode (its selected index) changed. */
    void onItemChanged(int index) {
    }

    /** A colour was picked; the adapter already holds the position. */
    void onItemSelected(int position) {
    }

    /** A pattern was picked: it is selected and loses its "new" mark. */
    void onItemSelected(int position, PatternItemView view) {
        selectionTracker.setSelectedPosition(position);
        PatternItemView.PatternInfo info = selectionTracker.getItemAt(position);
        if (info != null && info.isNew) {
            // The "new" mark is cleared in both the adapter and the view, so it does not come back
            // when the row is rebound.
            selectionTracker.setItemSelected(position, false);
            view.setNewIconVisible(false);
        }
    }

    /** The pattern list now holds count items. */
    void onCountChanged(int count) {
    }

    /** The panel is set up with the given pattern selected. */
    void onShown(int patternPosition) {
    }

    void initTabs() {
    }

    /**
     * Pattern position of the applied pattern, else getDefaultPosition().
     */
    int findSelectedPosition() {
        String guid = MakeupCameraManager.getInstance().getPatternGuid(getBeautyMode());
        if (selectionTracker != null && !TextUtils.isEmpty(guid)) {
            for (int i = 0; i < selectionTracker.getCount(); i++) {
                PatternItemView.PatternInfo info = selectionTracker.getItemAt(i);
                // The guid is compared with each item's path; the first match wins.
                if (info != null && guid.equals(info.path)) {
                    return i;
                }
            }
        }
        return getDefaultPosition();
    }

    /**
     * Colour position of the applied palette, else the "none" entry.
     */
    int findCurrentPosition() {
        String paletteId = MakeupCameraManager.getInstance().getPaletteId(getBeautyMode());
        if (!TextUtils.isEmpty(paletteId)) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (paletteId.equals(adapter.getPanelId(i))) {
                    return i;
                }
            }
        }
        return getNonePosition();
    }

    boolean hasCurrentColor() {
        return !TextUtils.isEmpty(MakeupCameraManager.getInstance().getColorId(getBeautyMode()));
    }

    boolean isPatternSelectable() {
        return selectionTracker != null && selectionTracker.getCount() > 0;
    }

    boolean isEmptySelection() {
        return selectionTracker == null || selectionTracker.getSelectedPosition() < 0;
    }

    /** The "no pattern" entry was picked: the mode keeps no pattern. */
    void onNullPatternSelected() {
        MakeupCameraManager.getInstance().setPatternGuid(getBeautyMode(), null);
    }

    protected int getDefaultPosition() {
        return 0;
    }

    /** Position of the "none" colour entry, -1 when the list has none. */
    protected int getNonePosition() {
        return 0;
    }

    protected boolean supportsReset() {
        return true;
    }

    protected void onReset() {
    }

    /** Resets the panel's own settings, for panels that support it. */
    public void reset() {
        if (supportsReset()) {
            onReset();
        }
    }

    /**
     * Takes the effect of this mode off the face: the camera forgets it and a disabled request
     * is applied.
     */
    void clearEffect() {
        // The camera forgets the mode before the disabled request is sent.
        MakeupCameraManager.getInstance().release(getBeautyMode());
        ApplyEffectCtrl.EffectRequest request = ApplyEffectBuilder.newBuilder(getBeautyMode()).setEnabled(false).build();
        CallbackBinder.addCallback(EffectManager.getInstance().apply(request), effectCallback, CallingThread.ANY);
    }

    /**
     * A horizontal fling moves to the next or previous pattern and applies it.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // With 0 or 1 patterns a fling does nothing, which matches consumesGesture.
        if (selectionTracker == null || selectionTracker.getCount() <= 1) {
            return;
        }
        int count = selectionTracker.getCount();
        // With no selection (-1) the fling counts from 0.
        int current = Math.max(selectionTracker.getSelectedPosition(), 0);
        int next;
        if (direction == FlingGestureListener.Direction.LEFT) {
            // This wraps around: with 3 patterns, LEFT from 2 gives 0.
            next = (current + 1) % count;
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            // Adding count keeps the result non-negative: RIGHT from 0 with 3 patterns gives 2.
            next = (current - 1 + count) % count;
        } else {
            // Other directions change nothing.
            return;
        }
        selectionTracker.setSelectedPosition(next);
        check(recycler, next);
        applyEffect();
    }

    @Override
    public void onGestureEnd() {
    }

    @Override
    public boolean consumesGesture() {
        // This must stay the same as the count rule in onFling.
        return selectionTracker != null && selectionTracker.getCount() > 1;
    }
}

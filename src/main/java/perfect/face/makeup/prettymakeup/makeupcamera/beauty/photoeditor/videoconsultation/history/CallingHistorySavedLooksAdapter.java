/*
 * RecyclerView adapter listing custom looks saved during a call, with a delete button shown in
 * edit mode. The constructor fills lookItems either from an explicit id list or from the look
 * history stored for a timestamp, newest first, keeping only ids that are still among custom looks
 * and resolve to a real look. Deleting runs on an io thread: the look is removed from storage and
 * from history, then the list removal and a size-change notification are posted to the main
 * thread.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit.DefaultPlaceholder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

class CallingHistorySavedLooksAdapter extends BaseRecyclerAdapter<CallingHistorySavedLooksAdapter.SavedLookViewHolder> {

    private static final String TAG = "CallingHistorySavedLooksAdapter";

    /**
     * Rows in display order; deletions remove from it only through posts to the main thread.
     */
    private final List<LookEffectItem> lookItems = new ArrayList<>();

    /**
     * Timestamp key into LookHistoryStore, used both to load history and to prune or delete ids
     * from it.
     */
    private final long savedTime;

    /**
     * Read only at bind time, and setEditMode does not notify, so toggling it needs a rebind
     * before delete buttons change.
     */
    private boolean editMode;

    private SavedLooksCallbacks.SizeChangeListener listener;

    CallingHistorySavedLooksAdapter(Activity activity, long timeMs, final List<String> priorityLookIds) {
        super(activity, Arrays.asList(ViewType.values()));
        savedTime = timeMs;
        // An empty id list falls back to the stored history for this timestamp.
        if (CollectionUtils.isEmpty(priorityLookIds)) {
            loadLooksFromHistory(savedTime);
        } else {
            loadLooksFromIds(priorityLookIds);
        }
    }

    private void loadLooksFromIds(final List<String> lookIds) {
        lookItems.clear();
        // Ids of custom looks still present; any id outside this set is treated as deleted and
        // skipped.
        final List<String> filterLookIds = PanelDataCenter.getLookIdsBySource(
                ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM), ImmutableList.of(PanelDataCenter.SupportMode.ALL));
        // Reversed so the last id given is shown first, e.g. [a, b, c] is listed as c, b, a.
        for (String lookId : Lists.reverse(lookIds)) {
            final LookEffectItem item = new LookEffectItem.LookEffectItemBuilder(lookId);
            if (filterLookIds.contains(lookId)) {
                // An item whose guid differs from the id means the look could not be resolved;
                // here it is skipped silently and nothing is removed from storage.
                if (lookId.equals(item.getGuid())) {
                    lookItems.add(item);
                }
            } else {
                Log.e(TAG, "look is marked as deleted, ID=" + lookId);
            }
        }
    }

    private void loadLooksFromHistory(long timeMs) {
        lookItems.clear();
        final List<String> historyStorageLookIds = PreferenceHelper2.LookHistoryStore.getLookIds(timeMs);
        final List<String> filterIds = PanelDataCenter.getLookIdsBySource(
                ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM), ImmutableList.of(PanelDataCenter.SupportMode.ALL));
        for (String lookId : Lists.reverse(historyStorageLookIds)) {
            final LookEffectItem item = new LookEffectItem.LookEffectItemBuilder(lookId);
            if (filterIds.contains(lookId)) {
                if (lookId.equals(item.getGuid())) {
                    lookItems.add(item);
                } else {
                    // Unresolvable entries are pruned from the store under this timestamp, so
                    // later loads do not see them again.
                    Log.e(TAG, "look doesn't exist ID=" + lookId);
                    PreferenceHelper2.LookHistoryStore.removeLookId(timeMs, lookId);
                }
            } else {
                Log.e(TAG, "look is marked as deleted, ID=" + lookId);
            }
        }
    }

    /**
     * deleteLook runs on the io scheduler; doFinally posts the size notification whether
     * deleteLook succeeds or fails, and the subscriber callbacks run on the main thread.
     */
    private io.reactivex.Completable buildDeleteCompletable(final LookEffectItem item) {
        return io.reactivex.Completable.fromAction((io.reactivex.functions.Action) () -> deleteLook(item))
                .doFinally(this::deleteItemInBackground)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void deleteLook(LookEffectItem item) throws Exception {
        // blockingGet waits for the delete on the io thread; if it throws, the history removal and
        // list removal below are skipped.
        PanelDataCenter.deleteLook(item.getGuid(), false).blockingGet();
        PreferenceHelper2.LookHistoryStore.removeLookId(savedTime, item.getGuid());
        // Posted to the main thread because this list backs the RecyclerView.
        AppContext.runOnMainThread(() -> lookItems.remove(item));
    }

    private void deleteItemInBackground() throws Exception {
        // Called from doFinally off the main thread, so the notification is posted to the main
        // thread.
        AppContext.runOnMainThread(this::notifyItemSizeChanged);
    }

    /**
     * Reports the new count to the listener, if one is set, then refreshes every row.
     */
    private void notifyItemSizeChanged() {
        if (listener != null) {
            listener.onItemSizeChanged(lookItems.size());
        }
        notifyDataSetChanged();
    }

    void setListener(SavedLooksCallbacks.SizeChangeListener listener) {
        this.listener = listener;
    }

    public LookEffectItem getItem(int position) {
        // Out-of-range positions log and return null instead of throwing.
        if (position >= 0 && position < lookItems.size()) {
            return lookItems.get(position);
        }
        Log.e(TAG, "[getItem] lookItems.size()=" + lookItems.size() + " get position=" + position);
        return null;
    }

    boolean isEditMode() {
        return editMode;
    }

    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public int getItemCount() {
        return lookItems.size();
    }

    @Override
    public void onBindViewHolder(final SavedLookViewHolder vh, final int position) {
        super.onBindViewHolder(vh, position);

        // Unlike getItem, this indexes directly, relying on position being below getItemCount.
        final LookEffectItem item = lookItems.get(position);
        vh.nameText.setText(item.getName());
        item.loadThumbnail(vh.thumbnail);

        vh.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The click handler captures this row's item, so a recycled view deletes whichever item it
        // was last bound to.
        vh.deleteButton.setOnClickListener(view -> onDeleteClicked(item, view));
    }

    private void onDeleteClicked(final LookEffectItem item, final View view) {
        // Each click starts its own deletion; the returned subscription is not stored, so it
        // cannot be cancelled here.
        buildDeleteCompletable(item).subscribe(CallingHistorySavedLooksAdapter::onDeleteSuccess, CallingHistorySavedLooksAdapter::onDeleteError);
    }

    private static void onDeleteSuccess() throws Exception {
        Log.a(TAG, "[onItemDeleteListener] item deleted");
    }

    private static void onDeleteError(Throwable ex) throws Exception {
        Log.e(TAG, "[onItemDeleteListener] delete failed", ex);
    }

    /**
     * Only one view type; the constructor passes every value to BaseRecyclerAdapter.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<SavedLookViewHolder> {

        LOOK {

            @Override
            public SavedLookViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_look_item, parent, false);
                return new SavedLookViewHolder(itemView);
            }
        },
    }

    static class SavedLookViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        private final ImageView thumbnail;
        private final TextView nameText;
        private final View deleteButton;

        public SavedLookViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.saved_look_item_thumbnail);
            nameText = view.findViewById(R.id.saved_look_item_name);
            deleteButton = view.findViewById(R.id.saved_look_item_delete_btn);

            // Placeholder image shown until loadThumbnail sets the look's thumbnail.
            thumbnail.setImageResource(DefaultPlaceholder.getDrawableRes());
        }
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.history;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The saved-looks section at the top of a consultation history: the looks saved in the calls,
 * in a horizontal list. The looks are those the advisor saved for the user, or, for a guest, the
 * ones the guest saved; without either, the looks saved on this device.
 */
class SavedLooksCallbacks extends AbstractFlexibleItem<SavedLooksCallbacks.ViewHolder> {

    /** Told when looks are deleted from the list. */
    interface SizeChangeListener {
        void onItemSizeChanged(int size);
    }

    /** Told how many saved looks the section shows. */
    interface OnSavedLookCountListener {
        void onSavedLookCount(int count);
    }

    private final Activity activity;
    private final List<String> lookIds;
    private OnSavedLookCountListener countListener;
    private CallingHistorySavedLooksAdapter adapter;
    private boolean shown;

    /**
     * The guest's looks win when there are any. Otherwise each non-null saved look becomes its
     * String.valueOf() id, e.g. three looks with one null give two ids.
     */
    SavedLooksCallbacks(Activity activity, List<?> savedLooks, List<String> guestSavedLooks) {
        this.activity = activity;
        final List<String> ids = new ArrayList<>();
        if (!CollectionUtils.isEmpty(guestSavedLooks)) {
            ids.addAll(guestSavedLooks);
        } else if (savedLooks != null) {
            for (Object look : savedLooks) {
                if (look != null) {
                    ids.add(String.valueOf(look));
                }
            }
        }
        // Read-only, because the list is handed to the adapter built on the io thread.
        this.lookIds = Collections.unmodifiableList(ids);
        // The section is a header of the history; tapping it selects nothing.
        setSelectable(false);
    }

    void setOnSavedLookCountListener(OnSavedLookCountListener listener) {
        this.countListener = listener;
    }

    /** Loads the saved looks (off the main thread) into a new list adapter. */
    Single<CallingHistorySavedLooksAdapter> init() {
        // Each call builds a new adapter, replacing the previous one once it loads.
        return Single.fromCallable(() -> new CallingHistorySavedLooksAdapter(activity, 0L, lookIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onAdapterLoaded);
    }

    /** Loads the saved looks again, e.g. after a look was saved in another call. */
    Single<CallingHistorySavedLooksAdapter> reload() {
        return init();
    }

    /** Loads the section again for a full refresh of the history. */
    Single<CallingHistorySavedLooksAdapter> addLookSection() {
        return init();
    }

    /** Whether the section shows its list. */
    void c(boolean shown) {
        // Takes effect on the next bind of the view holder.
        this.shown = shown;
    }

    boolean isShown() {
        return shown;
    }

    private void onAdapterLoaded(CallingHistorySavedLooksAdapter adapter) {
        this.adapter = adapter;
        adapter.setListener(this::onLookCountChanged);
        // The count is reported once on load, then on every change from the adapter.
        onLookCountChanged(adapter.getItemCount());
    }

    private void onLookCountChanged(int count) {
        if (countListener != null) {
            countListener.onSavedLookCount(count);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity only: two sections holding the same looks are still different items to the
        // adapter.
        return this == o;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_saved_looks_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> flexibleAdapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.list.setVisibility(shown ? View.VISIBLE : View.GONE);
        // The adapter is set only when it changed, so a rebind keeps the list's scroll. Before
        // loading it is null and the list stays empty.
        if (holder.list.getAdapter() != adapter) {
            holder.list.setAdapter(adapter);
        }
    }

    static final class ViewHolder extends FlexibleViewHolder {
        final RecyclerView list;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            list = view.findViewById(R.id.itemGridView);
            // Saved looks scroll sideways.
            list.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }
}

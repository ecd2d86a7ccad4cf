/*
 * Lists face-contour pattern thumbnails, with a default NONE row first and one PATTERN row per
 * pattern. loadPatterns shows only the default row at once and builds the pattern items on the
 * background scheduler, appending them to that same list. Once the Single ends, it replaces the
 * adapter's items with the filled list on the main thread. Single.fromCallable is cold, so nothing
 * beyond the default row appears until a caller subscribes. Tap listeners are set per view type or
 * as a fallback through the base adapter.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class FaceContourPatternAdapter extends FragmentColorAdapter<FaceContourPatternAdapter.PatternItem, FaceContourPatternAdapter.PatternViewHolder> {

    FaceContourPatternAdapter(Fragment f, RecyclerView rv) {
        super(f, rv, Arrays.asList(ViewType.values()));
    }

    @Override
    protected PatternItem createItem(SkuController.PatternData d) {
        return createPatternItem(d);
    }

    protected PatternItem createPatternItem(SkuController.PatternData data) {
        return new PatternItem(data);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bindPattern(getItem(position).getPattern());
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default row uses NONE; every other position, like the default type from
        // getDefaultViewType, is PATTERN.
        return (isDefaultAt(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }


    public final Single<List<PatternItem>> loadPatterns(Iterable<SkuController.PatternData> patterns) {
        List list = new ArrayList<>();
        // The default row is shown right away and stays at the head of the list that fillPatterns
        // appends to.
        list.add(defaultItem);
        replaceItems(list);

        // doFinally submits the list on success, on error or on dispose, so on an error the rows
        // appended before it still appear. The same list object passed to replaceItems above is
        // submitted again once filled.
        return Single
                .fromCallable((Callable<List<PatternItem>>) () -> fillPatterns(patterns, list))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> submitItems(list));
    }

    /**
     * Same as loadPatterns.
     */
    public final Single<List<PatternItem>> setPatterns(Iterable<SkuController.PatternData> patterns) {
        return loadPatterns(patterns);
    }

    /**
     * The listener for taps on the rows of the view type.
     */
    void setSecondaryListener(int viewType, TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    /**
     * The listener for taps on rows without their own listener.
     */
    void setDefaultListener(TriggerListener listener) {
        setTriggerListener(listener);
    }

    private static List fillPatterns(Iterable iterable, List list) throws Exception {
        // Appends one PatternItem per pattern to the given list in place, after the default row,
        // and returns that same list.
        for (SkuController.PatternData p : (Iterable<SkuController.PatternData>) iterable) {
            list.add(new PatternItem(p));
        }
        return list;
    }

    private void submitItems(List items) throws Exception {
        replaceItems(items);
    }

    public static final class PatternItem extends PaletteAdapterHost.PatternItemBase {

        PatternItem(SkuController.PatternData data) {
            super(data);
        }

        SkuController.PatternData getPatternData() {
            return getPattern();
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates with attachToRoot false because the recycler view attaches the row
                // itself; the PATTERN type does the same.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_thumbnail_face_contour_none, parent, false);
                return new PatternViewHolder(view);
            }
        },

        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_thumbnail_face_contour, parent, false);
                return new PatternViewHolder(view);
            }
        },
    }

    static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        PatternViewHolder(View view) {
            super(view);
        }
    }
}

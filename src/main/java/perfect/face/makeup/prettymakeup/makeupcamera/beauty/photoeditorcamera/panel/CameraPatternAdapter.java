/*
 * Shows camera makeup patterns as rows of a RecyclerView. loadPatterns wraps each
 * SkuController.PatternData in a PatternItemBase on a background scheduler. The finished list is
 * handed to replaceItems on the main thread, but only once the returned Single is subscribed. Each
 * nested adapter registers its own ViewType enum as the view holder factories and maps each
 * position to one of those types. The static videoMode flag is shared by every instance and picks
 * the video layouts for none and lipstick rows. isItemModified and clearColors read and reset
 * per-sku state held by the ColorPickerSession singleton.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;

abstract class CameraPatternAdapter
        extends FragmentColorAdapter<PaletteAdapterHost.PatternItemBase, CameraPatternAdapter.PatternViewHolder> {
    /**
     * Static, so every adapter and view holder factory sees the value written by the most recently
     * constructed adapter, not the one that owns the row.
     */
    private static boolean videoMode = false;

    private CameraPatternAdapter(@NonNull Fragment fragment,
                                  @NonNull RecyclerView view,
                                  @NonNull List<? extends BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder>> viewTypeFactories,
                                  boolean hideBoobs) {
        super(fragment, view, viewTypeFactories);
        // True when the constructor flag is set or video consultation is enabled; either one alone
        // is enough to switch to the video layouts.
        videoMode = hideBoobs || VideoConsultationUtility.isEnabled();
    }

    /** Whether the item is the default (none) row. */
    final boolean a(final PaletteAdapterHost.PatternItemBase item) {
        return isDefaultItem(item);
    }

    /** Whether the colors of the row's sku were changed in the color picker. */
    boolean isItemModified(final int position) {
        // The position is checked first so getItem is never called out of range; a row with no
        // pattern, such as the default row, never counts as modified.
        return isValidPosition(position) && getItem(position).getPattern() != null
                && ColorPickerSession.getInstance().isModified(getItem(position).getPattern().getSkuGuid());
    }

    /** Drops the color-picker edits of every row's sku, so no row shows as modified any more. */
    void clearColors() {
        // Walks every row; rows with a null pattern are skipped because they have no sku guid to
        // clear.
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).getPattern() != null) {
                ColorPickerSession.getInstance().clearModified(getItem(i).getPattern().getSkuGuid());
            }
        }
        // Rebinds all rows so any modified markers drawn from the session disappear at once.
        notifyItemsChanged();
    }

    /** The same as {@link #loadPatterns(List)}, for callers that hold a raw list. */
    @SuppressWarnings("unchecked")
    Single<List> setItemsAsync(final List patternDatas) {
        // The raw list is passed unchecked; each element is cast to PatternData inside the
        // background callable, so a wrong element type ends the returned Single with an error
        // instead of throwing here.
        return loadPatterns(patternDatas);
    }

    /** The same as {@link #setItemsAsync(List)}: the rows are rebuilt from the raw pattern list. */
    Single<List> setPatternHoldersAsync(final List patternDatas) {
        return setItemsAsync(patternDatas);
    }

    /**
     * Nothing runs until the Single is subscribed. Rows are built on the background scheduler and
     * replaceItems runs on the main thread only on success; on error the current rows stay as they
     * were. Two subclasses override this to add a default row first.
     */
    public Single<List<PaletteAdapterHost.PatternItemBase>> loadPatterns(final List<SkuController.PatternData> patternDatas) {
        // A fresh list for each call, so two loads never append into the same list.
        final List<PaletteAdapterHost.PatternItemBase> items = new ArrayList<>();
        return Single.fromCallable(() -> collectPatterns(patternDatas, items))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::addPatterns);
    }

    private List<PaletteAdapterHost.PatternItemBase> collectPatterns(List<SkuController.PatternData> sources, List<PaletteAdapterHost.PatternItemBase> items) throws Exception {
        for (SkuController.PatternData data : sources) {
            // Goes through createItem, so a subclass that overrides it changes how every row is
            // built here.
            items.add(createItem(data));
        }

        return items;
    }

    private void addPatterns(List<PaletteAdapterHost.PatternItemBase> items) throws Exception {
        replaceItems(items);
    }

    /**
     * Position of the first row showing the given pattern (the same holder, or one with the same
     * id), or -1.
     */
    int indexOfPattern(final SkuController.PatternData pattern) {
        // Returns the first match only, so a duplicate pattern later in the list is never
        // reported.
        for (int i = 0; i < getItemCount(); ++i) {
            final SkuController.PatternData rowPattern = getItem(i).getPattern();
            // The identity test also matches two nulls, so passing null finds the first row
            // without a pattern, for example the default row. Otherwise the ids are compared with
            // equals. Example: a row holding a different object with the same id still matches.
            if (rowPattern == pattern || (rowPattern != null && pattern != null && rowPattern.getId().equals(pattern.getId()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected PaletteAdapterHost.PatternItemBase createItem(SkuController.PatternData data) {
        return new PaletteAdapterHost.PatternItemBase(data);
    }

    /**
     * Sees every touch on a row before the row's own click handling; null leaves the rows alone.
     */
    void setItemTouchListener(View.OnTouchListener listener) {
        // The listener is stored and then every row is rebound, so views that already exist pick
        // it up and not only views bound later.
        itemTouchListener = listener;
        notifyItemsChanged();
    }

    private View.OnTouchListener itemTouchListener;

    @Override
    public void onBindViewHolder(CameraPatternAdapter.PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, so a recycled view always carries the current listener, and a null
        // listener removes an earlier one.
        holder.itemView.setOnTouchListener(itemTouchListener);

        final PaletteAdapterHost.PatternItemBase item = getItem(position);
        // Runs after the base bind, so the holder's own pattern binding has the last word over
        // anything the base class set.
        holder.bindPattern(item.getPattern());
    }

    /**
     * Every row uses the single face contour thumbnail layout.
     */
    static class LiveContourPatternAdapter extends CameraPatternAdapter {
        LiveContourPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView view, final boolean hideZoom) {
            super(fragment, view, Arrays.asList(ViewType.values()), hideZoom);
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder.ThumbnailViewHolder(inflater.inflate(R.layout.item_thumbnail_face_contour, parent, false));
                }
            }
        }
    }

    /**
     * Every row uses the single camera pattern thumbnail layout.
     */
    protected static class LivePatternAdapter extends CameraPatternAdapter {
        public LivePatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView view, final boolean hideZoom) {
            super(fragment, view, Arrays.asList(ViewType.values()), hideZoom);
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder.ThumbnailViewHolder(inflater.inflate(R.layout.item_pattern_camera, parent, false));
                }
            }
        }
    }

    /**
     * Every row uses the single extended pattern layout.
     */
    static class LivePatternExAdapter extends CameraPatternAdapter {
        LivePatternExAdapter(@NonNull Fragment fragment, @NonNull RecyclerView view, final boolean hideZoom) {
            super(fragment, view, Arrays.asList(ViewType.values()), hideZoom);
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder.ThumbnailViewHolder(inflater.inflate(R.layout.item_pattern_ex_camera, parent, false));
                }
            }
        }
    }

    /**
     * Mixes three layouts: a none row at the top, an original row for the general eyebrow, and
     * pattern rows for the rest.
     */
    static class LiveEyebrowPatternAdapter extends CameraPatternAdapter {
        LiveEyebrowPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView view, final boolean hideZoom) {
            super(fragment, view, Arrays.asList(ViewType.values()), hideZoom);
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // Position 0 always gets the none layout because this adapter's collectPatterns
                // puts the default item first.
                if (position == 0) {
                    return ViewType.NONE.ordinal();
                }
                // A case-insensitive match on the id "Eyebrow_general" selects the original
                // layout. Example: "EYEBROW_GENERAL" also gets ORIGINAL.
                return "Eyebrow_general".equalsIgnoreCase(getItem(position).getPatternId())
                        ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            } catch (Exception e) {
                // Any exception while reading the item or its id falls back to the plain pattern
                // layout instead of failing the layout pass.
                return ViewType.PATTERN.ordinal();
            }
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public final Single<List<PaletteAdapterHost.PatternItemBase>> loadPatterns(final List<SkuController.PatternData> patternDatas) {
            final List<PaletteAdapterHost.PatternItemBase> items = new ArrayList<>();
            // doFinally runs on success, error or dispose alike, so replaceItems also receives
            // whatever items were collected before a failure. With an empty source that is just
            // the default row.
            return Single.fromCallable(() -> collectPatterns(items, patternDatas))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> addPatterns(items));
        }

        private List<PaletteAdapterHost.PatternItemBase> collectPatterns(List<PaletteAdapterHost.PatternItemBase> items, List<SkuController.PatternData> sources) throws Exception {
            // The default item goes in first, which is what lets getItemViewType treat position 0
            // as the none row.
            items.add(defaultItem);

            for (final SkuController.PatternData src : sources) {
                items.add(createItem(src));
            }

            return items;
        }

        private void addPatterns(List<PaletteAdapterHost.PatternItemBase> items) throws Exception {
            replaceItems(items);
        }

        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
            NONE {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder.ThumbnailViewHolder(
                            inflater.inflate(videoMode ? R.layout.item_color_none_video : R.layout.item_pattern_none, parent, false)
                    );
                }
            }, ORIGINAL {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder.ThumbnailViewHolder(
                            inflater.inflate(R.layout.item_pattern_original_camera, parent, false)
                    );
                }
            }, PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder.ThumbnailViewHolder(inflater.inflate(R.layout.item_pattern_camera, parent, false));
                }
            }
        }
    }

    static class CameraEyeColorPatternAdapter extends CameraPatternAdapter {
        /**
         * Chosen from the first pattern only, and it switches every row between the built-in
         * layouts and the sku layouts.
         */
        private boolean hasBuiltIn;

        CameraEyeColorPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView view, final boolean hideZoom) {
            super(fragment, view, Arrays.asList(ViewType.values()), hideZoom);
        }

        @Override
        public final Single<List<PaletteAdapterHost.PatternItemBase>> loadPatterns(final List<SkuController.PatternData> patternDatas) {
            // An empty list means no built-in layouts; the short-circuit also keeps get(0) from
            // running on an empty list.
            hasBuiltIn = !patternDatas.isEmpty() && patternDatas.get(0).isBuiltin();
            final List<PaletteAdapterHost.PatternItemBase> items = new ArrayList<>();

            // The default row is handed to replaceItems as soon as loadPatterns is called, before
            // any subscription. The list's later contents follow in the finally step.
            items.add(defaultItem);
            replaceItems(items);

            // The patterns are appended after the default item, so the default row stays at
            // position 0. doFinally replaces the rows whether the load succeeded, failed or was
            // disposed.
            return Single.fromCallable(() -> collectPatterns(patternDatas, items))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> addPatterns(items));
        }

        /**
         * Static, and it builds PatternItemBase directly, so an override of createItem has no
         * effect on this adapter's rows.
         */
        private static List<PaletteAdapterHost.PatternItemBase> collectPatterns(List<SkuController.PatternData> patternDatas, List<PaletteAdapterHost.PatternItemBase> items) throws Exception {
            for (SkuController.PatternData src : patternDatas) {
                items.add(new PaletteAdapterHost.PatternItemBase(src));
            }

            return items;
        }

        private void addPatterns(List<PaletteAdapterHost.PatternItemBase> items) throws Exception {
            replaceItems(items);
        }

        @Override
        protected int getDefaultViewType() {
            // Every non-default row gets this type. Example: if the first pattern is built in, the
            // rows get PATTERN_BUILT_IN; otherwise they get PATTERN_MAIN_SKU.
            return (hasBuiltIn ? ViewType.PATTERN_BUILT_IN : ViewType.PATTERN_MAIN_SKU).ordinal();
        }

        private int getNoneViewType() {
            return (hasBuiltIn ? ViewType.NONE_BUILT_IN : ViewType.NONE_SKU).ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // The default row gets the none type from the same layout set as the others. Example:
            // with hasBuiltIn false, the default row gets NONE_SKU and the rest get
            // PATTERN_MAIN_SKU.
            return isDefaultAt(position)
                    ? getNoneViewType()
                    : getDefaultViewType();
        }

        /**
         * Unlike the other adapters, these factories build plain PatternViewHolder instances
         * rather than thumbnail holders.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
            NONE_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(videoMode ? R.layout.item_color_none_eye_color_video : R.layout.item_color_none_eye_color, parent, false)
                    );
                }
            }, PATTERN_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(R.layout.item_camera_pattern_eye_color_pattern, parent, false)
                    );
                }
            },

            NONE_SKU {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(videoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false)
                    );
                }
            }, PATTERN_MAIN_SKU {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(
                            inflater.inflate(R.layout.item_pattern_eye_color_pattern_camera, parent, false)
                    );
                }
            },

        }
    }

    static class LipstickPatternAdapter extends CameraPatternAdapter {
        LipstickPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView view, final boolean hideZoom) {
            super(fragment, view, Arrays.asList(ViewType.values()), hideZoom);
        }

        @Override
        public void onBindViewHolder(CameraPatternAdapter.PatternViewHolder holder, int position) {
            // The base bind runs first, including the touch listener and the pattern binding; the
            // text label is then laid on top.
            super.onBindViewHolder(holder, position);

            final PaletteAdapterHost.PatternItemBase pattern = getItem(position);
            final TextView text = (TextView) holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // Every row must carry a pattern with a primitive pattern and a profile, because the
            // chain is read without null checks. The profile type is mapped to a string resource
            // through PanelDataCenter.
            text.setText(Globals.getInstance().getString(PanelDataCenter.getTypeNameResId(pattern.getPattern().getPrimitivePattern().getProfile().getType())));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder.ThumbnailViewHolder(
                            inflater.inflate(videoMode ? R.layout.item_pattern_lipstick_video : R.layout.item_pattern_lipstick, parent, false)
                    );
                }
            }
        }
    }

    /**
     * Adds nothing to the base holder. The private ThumbnailViewHolder subtype can only be created
     * by the factories in this file.
     */
    static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        public PatternViewHolder(View rootView) {
            super(rootView);
        }

        private static class ThumbnailViewHolder extends PatternViewHolder {
            ThumbnailViewHolder(View rootView) {
                super(rootView);
            }
        }
    }
}

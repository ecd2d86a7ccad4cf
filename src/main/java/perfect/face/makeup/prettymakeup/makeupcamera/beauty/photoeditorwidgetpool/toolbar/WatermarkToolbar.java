/*
 * An edit-toolbar fragment in which the user picks a watermark from a RecyclerView, plus static
 * WatermarkToolbarState that holds the choice and draws the chosen mark onto a canvas. The adapter
 * loads the saved index from preferences when it is created. Each new pick stores the index
 * through saveIndex and then refreshes the host's preview. onCreateView must run before
 * onActivityCreated, because view lookups go through getView(). The back button raises a one-shot
 * flag that consumeBackRequest reads and clears.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.common.util.Normalizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

public class WatermarkToolbar extends EditViewActivity.EditToolbarFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private WatermarkViewAdapter adapter;
    /**
     * Set by the back button and cleared by consumeBackRequest, so each press is reported once.
     */
    private boolean backRequested;

    /**
     * All state here is static and shared by every caller in the process. reset clears the bitmap
     * cache and the two flags, but leaves selectedIndex and the stored preference as they are.
     */
    public static class WatermarkToolbarState {
        /**
         * Fixed, three-entry list indexed by selectedIndex and by adapter position. Entry 0 holds
         * -1 instead of a drawable and backs the "none" row; entries 1 and 2 are thumbnail
         * drawables.
         */
        private static final List<Integer> watermarkIds = ImmutableList.<Integer>builder().add(Integer.valueOf(-1)).add(Integer.valueOf(R.drawable.watermark_thumb_00)).add(Integer.valueOf(R.drawable.btn_none_logo_n)).build();
        /**
         * Maps each list entry to the drawable that is actually drawn: watermark_thumb_00 maps to
         * watermark_live_video, btn_none_logo_n maps to itself, and -1 stays -1.
         */
        private static final Map<Integer, Integer> previewIdMap = ImmutableMap.<Integer, Integer>builder().put(Integer.valueOf(-1), Integer.valueOf(-1)).put(Integer.valueOf(R.drawable.btn_none_logo_n), Integer.valueOf(R.drawable.btn_none_logo_n)).put(Integer.valueOf(R.drawable.watermark_thumb_00), Integer.valueOf(R.drawable.watermark_live_video)).build();
        /**
         * Holds at most one bitmap, because loadBitmap clears the map before inserting.
         */
        private static final Map<Integer, Bitmap> bitmapCache = new HashMap();
        /**
         * Shared paint that draw reconfigures on each call.
         */
        private static final Paint circlePaint = new Paint();
        private static boolean enabled = false;
        private static boolean pinned = false;
        /**
         * Defaults to 0, the -1 entry, until saveIndex is called.
         */
        private static int selectedIndex;

        public static List<Integer> getWatermarkIds() {
            return watermarkIds;
        }

        public static int getSavedIndex() {
            // Read straight from preferences without a range check, and callers use it as an index
            // into watermarkIds, so it must lie between 0 and 2.
            return PreferenceHelper.getWatermarkIndex();
        }

        public static void saveIndex(int index) {
            // Updates both the in-memory index and the stored preference, so the choice outlives
            // this process.
            selectedIndex = index;
            PreferenceHelper.setWatermarkIndex(selectedIndex);
        }

        public static boolean isVideoSelected() {
            return 2 == selectedIndex;
        }

        public static int getSelectedResId() {
            // Two lookups: for example, index 1 gives watermark_thumb_00, which maps to
            // watermark_live_video, while index 0 gives -1.
            return Normalizer.checkNotNull(previewIdMap.get(watermarkIds.get(selectedIndex))).intValue();
        }

        public static boolean isVisible() {
            return pinned || isDisabled();
        }

        public static boolean isDisabled() {
            // Short-circuit order means getSelectedResId is evaluated only once enabled is true.
            // Disabled means any of: the flag is off, the -1 entry is selected, or the watermark
            // preference is off.
            return !enabled || getSelectedResId() == -1 || !PreferenceHelper.isWatermarkEnabled();
        }

        public static void setEnabled(boolean enabled) {
            WatermarkToolbarState.enabled = enabled;
        }

        public static void setPinned(boolean pinned) {
            WatermarkToolbarState.pinned = pinned;
        }

        public static void draw(Canvas c, RectF imageBounds) {
            int mark_res_id = getSelectedResId();
            Bitmap bitmap = loadBitmap(mark_res_id);
            // computeBounds loads the same id that was just cached, so it reuses the bitmap rather
            // than decoding it again.
            RectF markBounds = computeBounds(imageBounds, getSelectedResId());
            if (mark_res_id == R.drawable.btn_none_logo_n) {
                // Worked example: a 154-px-wide bitmap gives 154/154*98 = 98 bitmap px. If
                // markBounds is 77 px wide, that scales by 77/154 to a 49 px diameter, so the
                // circle's radius is 24.5.
                float bitmapAdjustedDiameter = (((float) bitmap.getWidth()) / 154.0f) * 98.0f;
                float bounderDiameter = bitmapAdjustedDiameter * (markBounds.width() / ((float) bitmap.getWidth()));
                circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // setColor also sets alpha, so setAlpha must come after it. The result is black at
                // alpha 63 of 255, roughly a quarter opaque.
                circlePaint.setColor(ViewCompat.MEASURED_STATE_MASK);
                circlePaint.setAlpha(63);
                c.drawCircle(markBounds.centerX(), markBounds.centerY(), bounderDiameter / 2.0f, circlePaint);
            }
            // A null source rect draws the whole bitmap scaled into markBounds. Drawing it after
            // the circle keeps the circle behind the mark.
            c.drawBitmap(bitmap, null, markBounds, null);
        }

        public static RectF computeDefaultBounds(RectF imageBounds) {
            // Always uses watermark_thumb_00 geometry, whatever is selected. It also evicts the
            // cached selected bitmap, so the next draw decodes that bitmap again.
            return computeBounds(imageBounds, R.drawable.watermark_thumb_00);
        }

        /**
         * Scales the mark so its width is sizeRatio times the image width, then insets it from the
         * bottom-right corner by offsets given in bitmap pixels and scaled by the same ratio.
         */
        private static RectF computeBounds(RectF imageBounds, int markId) {
            float sizeRatio;
            float offsetXRatio;
            float offsetYRatio;
            Bitmap bitmap = loadBitmap(markId);
            if (markId == R.drawable.btn_none_logo_n) {
                sizeRatio = 0.12f;
                offsetXRatio = 6.0f;
                offsetYRatio = 15.0f;
            } else {
                sizeRatio = 0.238f;
                offsetXRatio = 0.0f;
                offsetYRatio = 40.0f;
            }
            float imageWidth = (float) bitmap.getWidth();
            float imageHeight = (float) bitmap.getHeight();
            // Example: image bounds 1000 wide with right 1000 and bottom 800, a 200x100 bitmap and
            // sizeRatio 0.238. The ratio is 1.19, the mark is 238x119, and offsetY is 47.6, giving
            // left 762, top 633.4, right 1000, bottom 752.4.
            float ratio = (sizeRatio * imageBounds.width()) / imageWidth;
            float offsetY = offsetYRatio * ratio;
            float offsetX = offsetXRatio * ratio;
            RectF bounds = new RectF();
            bounds.left = (imageBounds.right - (imageWidth * ratio)) - offsetX;
            bounds.top = (imageBounds.bottom - (imageHeight * ratio)) - offsetY;
            bounds.right = imageBounds.right - offsetX;
            bounds.bottom = imageBounds.bottom - offsetY;
            return bounds;
        }

        // Keeps only the most recently requested bitmap in the cache.
        private static Bitmap loadBitmap(int markId) {
            if (!bitmapCache.containsKey(Integer.valueOf(markId))) {
                bitmapCache.clear();
                bitmapCache.put(Integer.valueOf(markId), BitmapFactory.decodeResource(Globals.getInstance().getResources(), markId));
            }
            return bitmapCache.get(Integer.valueOf(markId));
        }

        public static void reset() {
            bitmapCache.clear();
            enabled = false;
            pinned = false;
        }
    }

    /**
     * Position i in the list shows watermarkIds entry i. Selecting a row writes through to
     * WatermarkToolbarState and refreshes the host preview.
     */
    private static class WatermarkViewAdapter extends RecyclerView.Adapter<WatermarkViewAdapter.WatermarkViewHolder> {
        /**
         * Static, so it is shared by all adapter instances; each constructor overwrites it with
         * the saved index.
         */
        private static int selectedPosition;
        private final EditViewActivity.EditToolbarFragment host;
        private final List<Integer> watermarkIds;

        static class WatermarkViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
            private final ImageView thumbView;

            public WatermarkViewHolder(View itemView) {
                super(itemView);
                this.thumbView = (ImageView) itemView.findViewById(R.id.watermarkThumb);
            }

            public void setThumb(int thumbId) {
                this.thumbView.setImageResource(thumbId);
            }

            public void setSelectedState(int position) {
                // Compares against the shared selectedPosition, so a rebind is needed for the
                // highlight to move.
                if (position == selectedPosition) {
                    this.itemView.setSelected(true);
                } else {
                    this.itemView.setSelected(false);
                }
            }
        }

        /**
         * Each constant's ordinal is the RecyclerView view-type int. getItemViewType and
         * onCreateViewHolder both depend on that, so the order of the constants must not change.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<WatermarkViewHolder> {
            NONE {
                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public WatermarkViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_watermark_none, parent, false);
                    return new WatermarkViewHolder(itemView);
                }
            },
            WATERMARK {
                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return inflateHolder(layoutInflater, parent);
                }

                public WatermarkViewHolder inflateHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_watermark, parent, false);
                    return new WatermarkViewHolder(itemView);
                }
            }
        }

        public WatermarkViewAdapter(EditViewActivity.EditToolbarFragment host) {
            this.host = host;
            this.watermarkIds = WatermarkToolbarState.getWatermarkIds();
            // Seeds the highlight from the stored preference and applies it to
            // WatermarkToolbarState.selectedIndex through saveIndex.
            selectedPosition = WatermarkToolbarState.getSavedIndex();
            WatermarkToolbarState.saveIndex(selectedPosition);
        }

        @Override
        public WatermarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // values()[viewType] works only because getItemViewType returns ordinals of this same
            // enum.
            return ViewType.values()[viewType].createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(WatermarkViewHolder holder, final int position) {
            // The listener is rebuilt on every bind, and each one captures the position it was
            // bound at. It goes through the host's click wrapper.
            holder.itemView.setOnClickListener(wrapClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row that is already selected writes nothing and does not
                    // refresh the preview.
                    if (WatermarkViewAdapter.selectedPosition != position) {
                        WatermarkViewAdapter.this.select(position);
                        // A full rebind lets both the old and the new row update their selected
                        // state.
                        WatermarkViewAdapter.this.notifyDataSetChanged();
                    }
                }
            }));
            holder.setSelectedState(position);
            // Entry 0 holds -1, not a drawable, so the "none" row gets no thumbnail set.
            if (position != 0) {
                holder.setThumb(this.watermarkIds.get(position).intValue());
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ViewType.NONE.ordinal();
            }
            return ViewType.WATERMARK.ordinal();
        }

        @Override
        public int getItemCount() {
            return this.watermarkIds.size();
        }

        private View.OnClickListener wrapClickListener(View.OnClickListener clickListener) {
            return this.host.getClickWrapper().wrap(clickListener);
        }

        /**
         * Order matters: the shared position and the saved index change before the preview
         * refresh, so the refresh sees the new choice.
         */
        private void select(int position) {
            selectedPosition = position;
            WatermarkToolbarState.saveIndex(selectedPosition);
            notifySelectionChanged();
        }

        private void notifySelectionChanged() {
            this.host.getPreview().refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.toolbar_watermark, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView has returned rootView, so the lookups through
        // getView() succeed. The recycler must be found before setUpRecycler attaches the adapter
        // to it.
        bindClickListeners();
        findRecyclerView();
        setUpRecycler();
    }

    public final void onClose() {
        closeEditor();
    }

    public final boolean consumeBackRequest() {
        // Returns true once per back press and false afterwards. For example, press back, then
        // call twice: the first call returns true and the second false.
        boolean backRequested = this.backRequested;
        if (backRequested) {
            this.backRequested = false;
        }
        return backRequested;
    }

    private void bindClickListeners() {
        // The flag is set before onBackPressed runs, so consumeBackRequest already returns true
        // during that call.
        findViewByIdInRoot(R.id.watermarkToolBarBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatermarkToolbar.this.backRequested = true;
                WatermarkToolbar.this.goBack();
            }
        });
        findViewByIdInRoot(R.id.watermarkToolBarSaveBtn).setOnClickListener(getClickWrapper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatermarkToolbar.this.save();
            }
        }));
        findViewByIdInRoot(R.id.watermarkToolBarCloseBtn).setOnClickListener(getClickWrapper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatermarkToolbar.this.closeEditor();
            }
        }));
    }

    private void goBack() {
        getEditViewActivity().onBackPressed();
    }

    private void save() {
        getEditController().save();
    }

    private void closeEditor() {
        getEditViewActivity().exitEditor();
    }

    private void findRecyclerView() {
        this.recyclerView = (RecyclerView) findViewByIdInRoot(R.id.watermarkRecyclerView);
    }

    private void setUpRecycler() {
        // Creating the adapter also loads the saved watermark index into WatermarkToolbarState.
        this.adapter = new WatermarkViewAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    public final <V extends View> V findViewByIdInRoot(int viewId) {
        // Valid only while the fragment has a view. The result is cast to whatever type the caller
        // expects.
        return Normalizer.checkNotNull(getView()).findViewById(viewId);
    }
}

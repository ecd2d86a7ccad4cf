/*
 * Lists SKU series items in a recycler list, with one view type built from a caller-supplied
 * layout, and marks the selected position with a checkmark. Each holder fixes its rotation, scale
 * and margins once, when it is created, from a static orientation shared by every adapter. Each
 * bind then loads the item image, sizes the title in one-brand mode and swaps the luxury
 * backgrounds in or out. Selection state lives in the base adapter, and updateSelection and
 * indexOfSku let callers move it by position or by SKU guid.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

class SkuSeriesAdapter extends ListAdapter<SkuPanel.SkuItem, SkuSeriesAdapter.SkuSeriesViewHolder> {

    // Selects the smaller, two-line title style
    private final boolean showLabel;

    /**
     * Read once when the class loads and shared by every adapter and holder. Holders read it only
     * in their constructor, so a new value reaches only holders created afterwards.
     */
    private static int orientation = ConsultationModeUnit.getInstance().getOrientation();

    /**
     * Left and right margin given to items in the unrotated orientation.
     */
    private static final int itemMargin = ResourceUtils.getDimensionPixelSize(R.dimen.t4dp);

    /**
     * Only one view type is registered, so every item is inflated from layoutId. The selections
     * are handed to replaceItems to fill the adapter.
     */
    SkuSeriesAdapter(Activity activity, List<SkuPanel.SkuItem> selections, int layoutId, boolean showLabel) {
        super(activity, Collections.singletonList(createViewHolderFactory(layoutId)));
        this.showLabel = showLabel;
        this.replaceItems(selections);
    }

    private static BaseRecyclerAdapter.ViewTypeFactory<SkuSeriesViewHolder> createViewHolderFactory(int layoutId) {
        return new BaseRecyclerAdapter.ViewTypeFactory<SkuSeriesViewHolder>() {

            @Override
            public SkuSeriesViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                // The supplied inflater is not used. Inflating against the parent with
                // attachToRoot false gives the view the parent's layout params, which the holder
                // casts to MarginLayoutParams, and leaves attaching the view to the parent.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
                return new SkuSeriesViewHolder(view, layoutId);
            }
        };
    }


    @Override
    public final void onBindViewHolder(SkuSeriesViewHolder holder, int position) {
        // The base bind runs first, then the item content, then the checkmark, which shows only
        // when this position equals the base adapter's selected position.
        super.onBindViewHolder(holder, position);
        SkuPanel.SkuItem selection = this.getItem(position);
        holder.bind(this, selection, showLabel);
        holder.setChecked(position == getSelectedPosition());
    }

    /** Selects the position; false when it was already the selected one. */
    boolean updateSelection(int position) {
        if (position == getSelectedPosition()) {
            return false;
        }
        setSelectedPosition(position);
        return true;
    }

    /**
     * Linear scan by SKU guid, where the first match wins and -1 means no match. For example,
     * items with guids a, b, c and a sku with guid b give 1.
     */
    int indexOfSku(SkuMetadata sku) {
        int index = -1;
        for (int next = 0; next < getItemCount(); next++) {
            if (getItem(next).sku.getGuid().equals(sku.getGuid())) {
                index = next;
                break;
            }
        }
        return index;
    }

    public static int getOrientation() {
        return orientation;
    }

    /**
     * Writes the static field, so the value applies to all adapters and only to holders built
     * afterwards.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Holds one item's views. The default backgrounds it captures let bind undo luxury styling
     * when the holder is reused for another item.
     */
    static class SkuSeriesViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        private final ImageView image;
        private final ImageView thumbnailImage;
        private final TextView titleText;
        private final View backgroundView;
        private final View checkmarkView;
        private final int layoutId;
        private final Drawable defaultTitleBackground;
        private final Drawable defaultBackground;

        SkuSeriesViewHolder(View view, int layoutId) {
            super(view);

            // Rotated orientations turn the item by 90 or 270 degrees and scale it down to 0.9
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (Surface.ROTATION_90 == getOrientation()) {
                params.setMargins(0, 0, 0, 0);
                view.setLayoutParams(params);
                view.setScaleX(0.9f);
                view.setScaleY(0.9f);
                view.setRotation(90);
            } else if (Surface.ROTATION_270 == getOrientation()) {
                params.setMargins(0, 0, 0, 0);
                view.setLayoutParams(params);
                view.setScaleX(0.9f);
                view.setScaleY(0.9f);
                view.setRotation(270);
            } else {
                // The unrotated case sets its margins, scale and rotation explicitly as well, so a
                // holder never depends on the values the layout inflated with.
                params.setMargins(itemMargin, 0, itemMargin, 0);
                view.setLayoutParams(params);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                view.setRotation(0);
            }

            image = (ImageView) findView(R.id.sku_series_image);
            thumbnailImage = (ImageView) findView(R.id.sku_series_thumbnail_image);
            titleText = (TextView) findView(R.id.sku_series_text);
            backgroundView = findView(R.id.sku_series_background);
            checkmarkView = findView(R.id.checkmarkIcon);
            this.layoutId = layoutId;
            // Captured before any bind can change them. bind restores these for non-luxury items.
            defaultTitleBackground = titleText.getBackground();
            defaultBackground = backgroundView.getBackground();
        }

        void bind(final SkuSeriesAdapter parent, SkuPanel.SkuItem selection, boolean showLabel) {
            // Only one of the two image views gets the URL and is VISIBLE. The other is INVISIBLE,
            // so it still takes its space in the layout.
            ImageHelper.display(selection.useThumbnail ? thumbnailImage : image, selection.imageUrl);
            image.setVisibility(selection.useThumbnail ? View.INVISIBLE : View.VISIBLE);
            thumbnailImage.setVisibility(selection.useThumbnail ? View.VISIBLE : View.INVISIBLE);

            // Text size and line count change only in one-brand mode; otherwise the layout's own
            // values stand. The one-brand series layouts (plain or accessibility) use t6dp or t9dp
            // and other layouts use t7dp or t10dp, all as pixel sizes.
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isOneBrandMode()) {
                if (showLabel) {
                    titleText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            (layoutId == R.layout.item_live_one_brand_sku_series || layoutId == R.layout.item_live_one_brand_sku_series_accessibility) ?
                                    ResourceUtils.getDimensionPixelSize(R.dimen.t6dp) : ResourceUtils.getDimensionPixelSize(R.dimen.t7dp));
                    titleText.setLines(2);
                } else {
                    titleText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            (layoutId == R.layout.item_live_one_brand_sku_series || layoutId == R.layout.item_live_one_brand_sku_series_accessibility) ?
                                    ResourceUtils.getDimensionPixelSize(R.dimen.t9dp) : ResourceUtils.getDimensionPixelSize(R.dimen.t10dp));
                    titleText.setLines(1);
                    titleText.setPadding(0, 0, 0, 0);
                }
            }

            String name = selection.label;
            // TextUtils.isEmpty treats null as empty, so a missing label hides the title but keeps
            // its space. The content description is the label followed by the accessibility_button
            // string.
            if (!TextUtils.isEmpty(name)) {
                titleText.setText(name);
                titleText.setVisibility(View.VISIBLE);
                titleText.setContentDescription(name + Globals.getInstance().getString(R.string.accessibility_button));
            } else {
                titleText.setVisibility(View.INVISIBLE);
            }
            // The luxury backgrounds are set here and the layout's own backgrounds are restored
            // for non-luxury items, so a recycled holder does not keep them.
            if (SkuController.isLuxury(selection.sku)) {
                titleText.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                backgroundView.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            } else {
                titleText.setBackground(defaultTitleBackground);
                backgroundView.setBackground(defaultBackground);
            }

        }

        void setChecked(boolean isChecked) {
            // When findView found no checkmark view, the checked state is simply not shown.
            if (this.checkmarkView != null) {
                this.checkmarkView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        }
    }
}

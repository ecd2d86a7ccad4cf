/*
 * Contour color palette list: each color SKU becomes a ContourColorItem, and each row is drawn
 * either as a "no color" row or as a two-color palette row. An item's colors come from the
 * camera's current contour colors when its SKU is the selected contour SKU, and from the SKU
 * itself otherwise. getItemViewType chooses between the NONE and PALETTE factories by comparing
 * the row's palette GUID with the empty palette's GUID. Palette holders take their active and
 * inactive button drawables from one static bounded bitmap cache keyed by drawable resource id.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.cache.BoundedCache;
import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

public class ContourPaletteAdapter extends DefaultItemColorAdapter<ColorItem, ColorViewHolder> {
    public ContourPaletteAdapter(Activity activity) {
        // Hands every ViewType constant, in declaration order, to the base as the holder
        // factories; getItemViewType returns those constants' ordinals.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected List<YMKPrimitiveData.Color> getColors(ColorItem item) {
        return item.getColors();
    }

    @Override
    protected ColorItem createColorItem(SkuController.ColorSku sku) {
        return new ContourColorItem(sku);
    }

    @Override
    public int getItemViewType(final int position) {
        ViewType type;

        // For example, a row whose palette GUID equals Palette.EMPTY's GUID gives NONE (ordinal
        // 0), and any other row gives PALETTE (ordinal 1).
        if(setSerialVisibility(position)) {
            type = ViewType.NONE;
        }
        else {
            type = ViewType.PALETTE;
        }

        return type.ordinal();
    }

    /** True for the "no color" row (the empty palette), which is drawn by the NONE holder. */
    private boolean setSerialVisibility(final int position) {
        // Calling equals on the EMPTY GUID means an item whose palette GUID is null gives false
        // and is drawn as a palette row.
        return YMKPrimitiveData.Palette.EMPTY.getGuid().equals(getItem(position).getPaletteGuid());
    }

    /**
     * Each constant's createViewHolder delegates to its own createHolder, which inflates the row
     * layout with attachToRoot false, so parent only supplies layout params.
     */
    protected enum ViewType implements ViewTypeFactory<ColorViewHolder> {
        NONE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }
            public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new NoneColorViewHolder(inflater.inflate(R.layout.item_color_none_eye_color_video, parent, false));
            }
        },
        PALETTE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }
            public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new NoneColorViewHolder.PaletteColorViewHolder(inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false));
            }
        }
    }

    static class ContourColorItem extends ColorItem {
        public ContourColorItem(SkuController.ColorSku raw) {
            super(raw);
        }

        // Prefers the colors the camera currently holds when this SKU is the selected contour SKU.
        @Override
        public List<YMKPrimitiveData.Color> getColors() {
            String savedSkuId = MakeupCameraManager.getInstance().getSelectedSkuId(BeautyMode.FACE_CONTOUR);
            SkuController.ColorSku sku = getSku();
            // The id match ignores case, and a null or empty saved id skips the camera lookup
            // entirely.
            if (!TextUtils.isEmpty(savedSkuId) && sku.getId().equalsIgnoreCase(savedSkuId)) {
                List<YMKPrimitiveData.Color> colors = MakeupCameraManager.getInstance().getColorsForMode(BeautyMode.FACE_CONTOUR);
                // A null or empty camera list falls back to the SKU's colors; otherwise callers
                // get a read-only view of the camera's list, so they cannot change it through this
                // item.
                return (colors == null || colors.isEmpty()) ? super.getColors() : Collections.unmodifiableList(colors);
            } else {
                return super.getColors();
            }
        }
    }

    static class NoneColorViewHolder extends ColorViewHolder {

        NoneColorViewHolder(View itemView) {
            super(itemView);
        }

        final static class PaletteColorViewHolder extends NoneColorViewHolder {

            // Falls back to decoding the resource, then to a 1x1 placeholder bitmap.
            private final static BoundedCache<Integer> bitmapCache = new BoundedCache<Integer>(64){
                @Override
                protected Bitmap create(final Integer id) {
                    // The base cache's own create is tried first; the resource is decoded only
                    // when that yields no valid bitmap.
                    final Bitmap cached = super.create(id);
                    if (Bitmaps.isValid(cached)) {
                        return cached;
                    }
                    final Bitmap bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), id);
                    if (Bitmaps.isValid(bitmap)) {
                        return bitmap;
                    }
                    // Because of this last fallback, create never returns null, so the
                    // BitmapDrawables built in the constructor always wrap a real bitmap.
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            };
            private final ColorChooserPanel colorChooser;

            PaletteColorViewHolder(View itemView) {
                super(itemView);
                // Uses only the first two chooser ids, matching the two-color row layout, with no
                // arrows and selection enabled; the two decoded bitmaps are shared through the
                // static cache, though each holder wraps them in its own BitmapDrawable.
                colorChooser = new ColorChooserPanel.Builder(itemView)
                        .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0,2))
                        .setArrowIds(Collections.emptyList())
                        .enableSelection()
                        .setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setInactiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();

                // INVISIBLE hides the close icon but keeps its space in the row, so the layout
                // does not shift.
                findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
            }

            @Override
            public void setColors(List<YMKPrimitiveData.Color> colors) {
                colorChooser.setColors(colors);
                // The row is made visible on every color update, whatever visibility it had
                // before.
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }
}

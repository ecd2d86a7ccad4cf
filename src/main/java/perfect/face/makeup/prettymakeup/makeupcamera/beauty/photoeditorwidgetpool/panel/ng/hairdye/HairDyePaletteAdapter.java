/*
 * Shows hair dye palette SKUs in a recycler list, with a plain none row for SKUs that carry no
 * colors and a thumbnail row for the rest. setItems hands the SKUs to the base adapter and starts
 * loading their thumbnails by SKU id through VenusHelper. When that completes on the main thread
 * every row is rebound, and color rows load the thumbnail of the SKU's first color with Glide. The
 * static checks isNone and isOriginal classify a SKU by its color list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.rx.RxUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

public class HairDyePaletteAdapter extends BaseColorAdapter<BaseColorAdapter.ColorItem, HairDyePaletteAdapter.HairDyePaletteViewHolder> {

    HairDyePaletteAdapter(final Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @SuppressLint("CheckResult")
    @Override
    public void setItems(final Iterable<SkuController.ColorSku> skus) {
        // skus is iterated here and again below, so it must be an Iterable that can be walked
        // twice.
        super.setItems(skus);

        createApplyPaletteTask(skus).subscribe(this::notifyItemsChanged, RxUtils.ERROR_CONSUMER);
    }

    public static io.reactivex.Completable createApplyPaletteTask(final Iterable<SkuController.ColorSku> skus) {
        List<String> ids = new ArrayList<>();
        for (SkuController.ColorSku item : skus) {
            ids.add(item.getId());
        }

        // Completes on the main thread without a value, so the subscriber in setItems can call
        // notifyItemsChanged directly.
        return VenusHelper.getInstance()
                .loadThumbnails(ids)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement();
    }

    @Override
    public int getItemViewType(final int index) {
        // A SKU with a null or empty color list gets the ORIGINAL row, so COLOR rows always have
        // at least one color to bind.
        return (isOriginal(getItem(index).getSku()) ? ViewType.ORIGINAL : ViewType.COLOR).ordinal();
    }

    /**
     * True for "no hair color": no SKU, the empty or none palette, or a palette without colors.
     */
    static boolean isNone(final SkuController.ColorSku sku) {
        // null is tested first because isOriginal reads sku.getColors and would fail on null.
        return sku == null || sku == SkuController.ColorSku.NONE || sku == SkuController.ColorSku.EMPTY || isOriginal(sku);
    }

    static boolean isOriginal(final SkuController.ColorSku sku) {
        final List<YMKPrimitiveData.MakeupColor> colors = sku.getColors();

        return (colors == null) || colors.isEmpty();
    }

    @Override
    public void onBindViewHolder(final HairDyePaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder,position);

        final ColorItem item = getItem(position);
        holder.bind(this,item);
    }

    @Override
    public ColorItem createColorItem(SkuController.ColorSku item) {
        return new ColorItem(item);
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<HairDyePaletteViewHolder> {
        ORIGINAL {
            @Override
            public HairDyePaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                return new HairDyePaletteViewHolder.HairDyePaletteOriginalViewHolder(
                        inflater.inflate(
                                R.layout.item_color_feature_none,
                                viewGroup,
                                false));
            }
        },
        COLOR {
            @Override
            public HairDyePaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                return new HairDyePaletteViewHolder.HairDyePaletteColorViewHolder(
                        inflater.inflate(
                                R.layout.item_color_hair_dye,
                                viewGroup,
                                false));
            }
        },
    }

    static class HairDyePaletteViewHolder extends ColorViewHolder {
        public HairDyePaletteViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Does nothing by default; the ORIGINAL row relies on this and shows only its static
         * layout.
         */
        void bind(HairDyePaletteAdapter adapter, BaseColorAdapter.ColorItem item) {
        }

        private static class HairDyePaletteOriginalViewHolder extends HairDyePaletteViewHolder {
            public HairDyePaletteOriginalViewHolder(View itemView) {
                super(itemView);
            }
        }

        private static class HairDyePaletteColorViewHolder extends HairDyePaletteViewHolder {
            final ImageView colorTexture;

            public HairDyePaletteColorViewHolder(View itemView) {
                super(itemView);

                colorTexture = itemView.findViewById(R.id.colorItemColorTexture);
            }

            @Override
            void bind(HairDyePaletteAdapter adapter, ColorItem item) {
                // Clears the recycled image first so the previous row's thumbnail does not linger
                // while Glide loads.
                colorTexture.setImageBitmap(null);

                // Guard for an empty color list; getItemViewType already routes such SKUs to the
                // ORIGINAL row.
                if (item.getSku().getColors().isEmpty()) {
                    return;
                }
                YMKPrimitiveData.Color color = item.getSku().getColors().get(0);

                // The thumbnail is looked up by the first color's value and shown without an
                // animated transition.
                Glide.with(adapter.getActivity())
                        .load(VenusHelper.getInstance().getHairDyeThumbnail(color.getColorValue()))
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition())
                        .into(colorTexture);
            }
        }
    }
}

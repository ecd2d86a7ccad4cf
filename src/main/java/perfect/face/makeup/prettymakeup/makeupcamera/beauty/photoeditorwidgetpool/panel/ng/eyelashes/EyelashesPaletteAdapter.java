/*
 * Lists eyelash palette choices in a recycler grid: one leading default entry, then one item per
 * color SKU. On bind, each non-default item looks up its palette's patterns in the readable
 * database and shows the first pattern's thumbnail through Glide. The name label is hidden when
 * the name is empty, or when the item is activated and its SKU is default-only, limited or
 * premium. getItemViewType returns a ViewType ordinal that picks one of two layouts, and the
 * constructor hands every ViewType to the base adapter in declaration order.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.app.Activity;

import com.bumptech.glide.Glide;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.utility.ListUtil;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

class EyelashesPaletteAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, EyelashesPaletteAdapter.EyelashesPaletteViewHolder> {

    EyelashesPaletteAdapter(Activity activity, List<SkuController.ColorSku> itemBodies) {
        // getItemViewType returns ordinals of this same enum, so the list is passed in declaration
        // order.
        super(activity, Arrays.asList(ViewType.values()));
        List<BaseColorAdapter.ColorItem> child = toItems(itemBodies);
        // The default item goes first, so item i+1 holds itemBodies[i]; three SKUs give four
        // items.
        List<BaseColorAdapter.ColorItem> nones = Collections.singletonList(defaultItem);
        replaceItems(ListUtil.concat(nones, child));
    }

    public static class EyelashesPaletteViewHolder extends BaseColorAdapter.ColorViewHolder {
        /**
         * These fields are filled by findView before the constructor body runs, so the constructor
         * can hide the icons at once.
         */
        private final TextView nameText = (TextView) findView(R.id.panel_beautify_template_name);
        private final View closeIcon = findView(R.id.panel_beautify_template_close_icon);
        private final View newIcon;

        public EyelashesPaletteViewHolder(View itemView) {
            super(itemView);
            // Both the close and new icons are hidden for every holder, whatever its layout.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(CharSequence name) {
            Log.d("eyelash", "itemName: " + name);
            nameText.setText(name);
        }

        /**
         * Shows the palette's pattern thumbnail; an empty path clears the image.
         */
        final void applyPalette(String thumbnail) {
            // The image view is looked up on each call, and a layout without it turns the call
            // into a no-op.
            final ImageView imageView = findView(R.id.panel_beautify_template_button_image);
            if (imageView == null) {
                return;
            }
            if (TextUtils.isEmpty(thumbnail)) {
                imageView.setImageDrawable(null);
                return;
            }
            // Glide.with(itemView) ties the image request to the item view.
            Glide.with(itemView).load(thumbnail).into(imageView);
        }

        final void setNameVisibility(int visibility) {
            if (nameText != null) {
                nameText.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onBindViewHolder(EyelashesPaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        BaseColorAdapter.ColorItem colorItem = getItem(position);
        SkuController.ColorSku colorSku = colorItem.getSku();

        // The default item skips the database lookup and gets a null pattern, so applyPalette
        // clears its image. The lookup runs again on every bind of a non-default item.
        YMKPrimitiveData.Pattern paletteData = isDefaultItemAt(position) ? null : resolvePaletteData(colorSku);
        holder.applyPalette(paletteData != null ? paletteData.getThumbnail() : null);

        holder.setItemName(colorItem.getName());
        // Hidden when the name is empty, or when the item is activated and its SKU is
        // default-only, limited or premium. For example, an activated premium item keeps its
        // thumbnail but shows no name.
        holder.setNameVisibility(
                TextUtils.isEmpty(colorItem.getName()) ||
                        (holder.itemView.isActivated() &&
                                (colorSku.isDefaultOnly() || colorSku.isLimited() || colorSku.isPremium()))
                        ? View.GONE
                        : View.VISIBLE);

    }

    /**
     * Queries the pattern ids for the SKU's palette with no source-type filter and keeps the first
     * one. If none are found it keeps the DEFAULT pattern id, logs through Log.wtf with a
     * Throwable for the stack trace, and still returns PanelDataCenter's pattern for that id.
     */
    private static YMKPrimitiveData.Pattern resolvePaletteData(final SkuController.ColorSku sku) {
        SQLiteDatabase database = AppContextHolder.getReadableDatabase();
        List<String> availablePatterns = ColorPatternRepository.ColorPatternQuery.query(database,
                sku.getData().getPaletteId(), (YMKPrimitiveData.SourceType) null);

        String patternId = YMKPrimitiveData.Pattern.DEFAULT.getPatternId();
        if (!availablePatterns.isEmpty()) {
            // get only first one
            patternId = availablePatterns.get(0);
        } else {
            Log.wtf("EyelashesPaletteAdapter", "no available pattern for the palette: " + sku, new Throwable());
        }
        return PanelDataCenter.getPattern(patternId);
    }

    /**
     * Position of the item whose palette has the guid, or -1.
     */
    int indexOfItem(String paletteGuid) {
        // Linear scan that returns the first match. Items whose SKU data is not a Palette never
        // match, and TextUtils.equals lets a null guid match a palette whose guid is null.
        for (int i = 0; i < getItemCount(); i++) {
            final Object data = getItem(i).getSku().getData();
            if (data instanceof YMKPrimitiveData.Palette && TextUtils.equals(((YMKPrimitiveData.Palette) data).getGuid(), paletteGuid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // Chosen by position only: the default position gets NONE and every other position gets
        // PATTERN.
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    @Override
    protected BaseColorAdapter.ColorItem createColorItem(SkuController.ColorSku body) {
        return new BaseColorAdapter.ColorItem(body);
    }

    /**
     * Both factories build the same holder class. NONE inflates with the inflater it is given,
     * while PATTERN inflates from the parent's context.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<EyelashesPaletteViewHolder> {
        NONE {
            @Override
            public EyelashesPaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new EyelashesPaletteViewHolder(view);
            }
        },

        PATTERN {
            @Override
            public EyelashesPaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eyelash_sku_feature, parent, false);
                return new EyelashesPaletteViewHolder(view);
            }
        },
    }
}

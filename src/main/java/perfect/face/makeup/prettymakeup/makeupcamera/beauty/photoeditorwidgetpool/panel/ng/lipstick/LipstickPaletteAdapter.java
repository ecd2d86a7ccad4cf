/*
 * Drives the lipstick colour list. Each row is either a "none" row or a colour row, and a colour
 * row's swatch shows a texture bitmap, which may be tinted and given a gloss layer. Colour data
 * for tinting is loaded lazily through a Guava LoadingCache whose loader is fetchColorData, and
 * refreshColor reloads an entry. setTextureAndKeyword stores a shared fallback texture and a
 * search keyword, then rebinds. Each bind copies the keyword into the SKU before the base binding
 * and then runs bindColor. getTextures derives the pattern list from the first non-default item,
 * falling back to the controller's default patterns.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorPatternQuery;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

public class LipstickPaletteAdapter extends DefaultItemColorAdapter<ColorItem, ColorViewHolder>
{
    /**
     * Fallback texture, used when a row's SKU yields no texture name of its own. It is null until
     * setTextureAndKeyword runs, and a null here makes bindColor pass a null bitmap.
     */
    private BitmapDrawable textureDrawable;
    /**
     * Built with no size limit or expiry, so entries stay until refreshColor reloads them.
     * bindColor reads it with the SKU id as key, and a miss calls fetchColorData with that key.
     */
    private final LoadingCache<String, CachedLipstickData> colorCache =
            CacheBuilder.newBuilder()
                        .build(CacheLoader.from(LipstickPaletteAdapter::fetchColorData));

    /**
     * Starts empty and is copied into every SKU as it is bound.
     */
    private String searchKeyword = "";

    LipstickPaletteAdapter(final Activity activity, final List<ColorSku> colorSkuList)
    {
        // Passes every ViewType in declaration order, so the ordinals returned by getItemViewType
        // index this list: NONE is 0 and COLOR is 1.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(colorSkuList);
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ColorViewHolder>
    {
        NONE
                {
                    @Override
                    public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final int layoutId = R.layout.item_color_feature_none_ex;
                        final View view = inflater.inflate(layoutId, parent, false);

                        return new ColorViewHolder(view);
                    }
                },

        COLOR
                {
                    @Override
                    public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_ex, parent, false);
                        return new ColorViewHolder(view);
                    }
                };
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, final int position)
    {
        final ColorSku colorSku = getItem(position).getSku();
        // The keyword is placed on the SKU before the base binding and the gradient run, so both
        // see the current value.
        colorSku.setSearchKeyword(searchKeyword);
        super.onBindViewHolder(holder, position);
        holder.bindGradient(colorSku);

        bindColor(holder, colorSku, textureDrawable, colorCache);
    }

    /**
     * Loader for colorCache. It always asks for the holographic lipstick type with the given key,
     * and any exception it throws reaches loadCachedColor, which maps it to EMPTY.
     */
    static private CachedLipstickData fetchColorData(final String colorLoc)
    {
        return PanelDataCenter.getCachedLipstick(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getKey(), colorLoc);
    }

    @Override
    public int getItemViewType(final int position)
    {
        ViewType viewType = ViewType.COLOR;
        // Rows for which isDefaultItemAt reports true use the NONE layout; the returned
        // ordinal must match the ViewType order passed to the constructor.
        if (isDefaultItemAt(position))
        {
            viewType = ViewType.NONE;
        }

        return viewType.ordinal();
    }

    public void setTextureAndKeyword(final String textureName, final String keyword)
    {
        textureDrawable = ImageLoader2.forActivity(getActivity()).getDrawable(textureName);
        searchKeyword = keyword;
        // Rebinds the rows so the new fallback texture and keyword reach every visible row.
        notifyItemsChanged();
    }

    /**
     * Static, so any holder, fallback texture and cache can be passed in. A non-custom SKU takes
     * its texture from the first pattern id stored for it, and that id also replaces the SKU guid
     * in the gloss check. A custom SKU keeps its guid and uses the fallback texture. With gloss,
     * the texture is tinted with the cached colour and a gloss bitmap is added; without gloss, the
     * texture is shown as is.
     */
    public static void bindColor(final ColorViewHolder holder,
                                 final ColorSku colorSku,
                                 final BitmapDrawable textureDrawable,
                                 final LoadingCache<String, CachedLipstickData> colorCache)
    {
        String skuId = colorSku.getSkuGuid();
        boolean isCustom = colorSku.isCustom();
        final String textureName;
        if (!isCustom)
        {
            final List<String> patternIds = ColorPatternQuery.query(AppContextHolder.getReadableDatabase(), colorSku.getId(), null);
            textureName = !patternIds.isEmpty()
                    ? YMKPrimitiveData.LipstickType.fromPatternId(patternIds.get(0)).getTextureName()
                    : null;
            // An SKU with no stored pattern gets "" here, so hasGloss is asked about an empty id
            // rather than the SKU guid.
            skuId = !patternIds.isEmpty() ? patternIds.get(0) : "";
        }
        else
        {
            textureName = null;
        }
        // A pattern texture wins over the fallback. For example, a custom SKU has a null
        // textureName and therefore gets the adapter's textureDrawable.
        BitmapDrawable texDrawable = textureName != null
                ? ImageLoader2.forView(holder.itemView).getDrawable(textureName)
                : textureDrawable;

        if (YMKPrimitiveData.hasGloss(skuId))
        {
            final CachedLipstickData cachedData = loadCachedColor(colorSku.getId(), colorCache);
            // EMPTY is compared by identity, so both a failed load and an EMPTY entry fall back to
            // DEFAULT_COLOR.
            final int color = cachedData != ColorCacheEntryHolder.EMPTY
                    ? cachedData.getColor()
                    : YMKPrimitiveData.DEFAULT_COLOR;

            holder.setImageBitmapTinted(texDrawable != null ? texDrawable.getBitmap() : null, color);
            BitmapDrawable glossDrawable = ImageLoader2.forView(holder.itemView).getDrawable(YMKPrimitiveData.getGlossTextureName());
            holder.setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap() : null);
        }
        else
        {
            // Holders are recycled, so the gloss layer from an earlier glossy row must be hidden
            // explicitly.
            holder.hideGloss();
            holder.setImageBitmap(texDrawable != null ? texDrawable.getBitmap() : null);
        }
    }

    /**
     * Catches Throwable, so errors from the loader or the cache never escape a bind. The EMPTY
     * sentinel stands for every failure.
     */
    private static CachedLipstickData loadCachedColor(final String colorKey,
                                                      LoadingCache<String, CachedLipstickData> colorCache)
    {
        try
        {
            return colorCache.get(colorKey);
        }
        catch (Throwable e)
        {
            return ColorCacheEntryHolder.EMPTY;
        }
    }

    void refreshColor(final String colorLoc)
    {
        // Reloads the entry for this key. Under Guava's rules, a failed reload keeps the old
        // value.
        colorCache.refresh(colorLoc);
    }

    @Override
    public ColorItem createColorItem(final ColorSku colorSku)
    {
        return new ColorItem(colorSku);
    }

    @Override
    public List<PatternData> getTextures(SkuController skuController)
    {
        // Only the first non-default item decides the textures. A list with no such item gives an
        // empty list rather than the default patterns.
        final int index = indexOfFirstNonDefault();
        if (index == -1)
        {
            return Collections.emptyList();
        }

        final List<PatternData> patternDataList = new ArrayList<>();
        // Custom SKUs skip the database query, so they always end with the controller's default
        // patterns.
        final List<String> pids = (!getItem(index).getSku().isCustom())
                ? ColorPatternQuery.query(AppContextHolder.getReadableDatabase(),
                        getItem(index).getSku().getId(), null)
                : Collections.emptyList();

        // The null-or-empty check also covers a null query result.
        if (!CollectionUtils.isNullOrEmpty(pids))
        {
            for (final String pid : pids)
            {
                // Each pattern id is paired with the controller's selected SKU, not with the SKU
                // of the item that was queried.
                patternDataList.add(new SkuController.PatternData(skuController.getSelectedSku(), pid));
            }
        }

        return patternDataList.isEmpty() ? skuController.getDefaultPatterns() : patternDataList;
    }
}

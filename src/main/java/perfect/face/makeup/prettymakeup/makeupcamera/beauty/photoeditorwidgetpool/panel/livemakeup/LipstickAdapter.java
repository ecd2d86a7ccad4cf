/*
 * Lists lipstick colours and draws rows differently when the lipstick type is holographic. It
 * tints the mask with a per-item colour from cached holographic lipstick data and shows a gloss
 * mask. Other types hide the gloss mask and use the base rendering. Holographic data is memoized
 * per item id in a Guava LoadingCache built with no size or expiry limits.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

final class LipstickAdapter extends BeautyToolPanelItemAdapter
{
    /**
     * Starts as NONE and is changed by setLipstickType; callers must notify the adapter for rows
     * to redraw.
     */
    private YMKPrimitiveData.LipstickType lipstickType = YMKPrimitiveData.LipstickType.NONE;
    /**
     * Entries load on first lookup through loadHolographicData and are kept for the adapter's
     * lifetime.
     */
    private final LoadingCache<String, CachedLipstickData> thumbnailCache
            = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickAdapter::loadHolographicData));

    LipstickAdapter(final Context context, final BeautyMode beautyMode)
    {
        super(context, beautyMode);
    }

    private static CachedLipstickData loadHolographicData(String itemId)
    {
        return PanelDataCenter.getCachedLipstick(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getPatternGuid(), itemId);
    }

    void setLipstickType(YMKPrimitiveData.LipstickType type)
    {
        lipstickType = type;
    }

    @Override
    protected void bindImage(LiveHairPaletteItemView view, int position)
    {
        final String itemId = getItemName(position);
        // Only holographic rows with an item id take this path; row 0 has none.
        if (YMKPrimitiveData.LipstickType.HOLOGRAPHIC == lipstickType && !StringUtils.isEmpty(itemId))
        {
            final CachedLipstickData data = getCachedData(itemId, thumbnailCache);
            // When loading failed or found nothing, the EMPTY marker is returned, and the row is
            // tinted with DEFAULT_COLOR.
            final int color = data != ColorCacheEntryHolder.EMPTY ? data.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
            view.setMaskBitmap(image, color);
            final BitmapDrawable drawable = ImageLoader2.forView(view).withSize(YMKPrimitiveData.getMaskSize());
            view.showGlossMask(null != drawable ? drawable.getBitmap() : null);
        }
        else
        {
            // Hiding first keeps a reused row view from keeping the gloss mask of an earlier
            // holographic row.
            view.hideGlossMask();
            super.bindImage(view, position);
        }
    }

    private String getItemName(int position)
    {
        // Row 0 maps to no item, and row n maps to panelIds[n - 1]; for example, row 3 reads index
        // 2.
        return null != panelIds && 0 < position ? panelIds.get(position - 1) : null;
    }

    private static CachedLipstickData getCachedData(final String itemGuidKey, final LoadingCache<String, CachedLipstickData> cache)
    {
        // Any failure while loading, checked or unchecked, yields the EMPTY marker instead of
        // propagating.
        try
        {
            return cache.get(itemGuidKey);
        }
        catch (Throwable throwable)
        {
            return ColorCacheEntryHolder.EMPTY;
        }
    }
}

/*
 * Assembles two read requests for content items, each paired with a converter that builds the
 * matching response object from the raw body. One is a paged item list filtered by a ContentQuery;
 * the other looks items up by GUID. Both suppliers read their inputs only inside get(), so query
 * getters, the base URL, common parameters and the country are taken when the URL is built, not
 * when the supplier is created. The converters share one pattern: convert hands the body to the
 * response constructor and rethrows any Throwable it raises.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.List;
import java.util.Objects;

import com.cyberlink.uma.internal.ThrowableHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlBuilderSupplier;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CollageLayoutType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.ContentQuery;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.OrderType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

final class ContentListRequest {

    /**
     * startIndex and count are sent as plain decimal text, so startIndex 20 with count 10 sends
     * sindex=20 and count=10. No range check is done here.
     */
    static UrlBuilderSupplier createItemListBuilder(
            final ContentQuery query,
            final int startIndex,
            final int count,
            final long customId,
            final boolean beforeAfterFlag,
            final String eventId,
            final String brandId,
            final String cv) {
        return new UrlBuilderSupplier() {
            @Override
            public UrlBuilder get() {
                final OrderType orderType = query.getOrderType();
                final CategoryType categoryType = query.getCategoryType();

                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getItemListUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);

                urlBuilder.addParameter("sindex", String.valueOf(startIndex));
                urlBuilder.addParameter("count", String.valueOf(count));
                // orderType and categoryType must be non-null, since name() is called on each, and
                // the enum constant names are what the request carries.
                urlBuilder.addParameter("ordertype", orderType.name());
                urlBuilder.addParameter("categorytype", categoryType.name());
                urlBuilder.addParameter("beforeAfterFlag", String.valueOf(beforeAfterFlag));
                // String.valueOf turns a null eventId into the text "null", while brandId on the
                // next line is handed over unchanged.
                urlBuilder.addParameter("eventId", String.valueOf(eventId));
                urlBuilder.addParameter("brandId", brandId);

                CommonParams.addCountry(urlBuilder, "country");

                // customerId is left out when customId equals the default SKU order or -2. Any
                // other value, for example 5, adds customerId=5.
                if (customId != SkuInfo3.DEFAULT.getOrder() && customId != -2) {
                    urlBuilder.addParameter("customerId", String.valueOf(customId));
                }

                // The collage layout parameter is sent only for collage queries, and a NONE layout
                // is passed as null instead of its name.
                if (categoryType == CategoryType.COLLAGES) {
                    final CollageLayoutType collageLayoutType = query.getCollageLayoutType();
                    final String layoutType = (collageLayoutType != CollageLayoutType.NONE) ? collageLayoutType.name() : null;
                    urlBuilder.addParameter("collagelayout", layoutType);
                }

                urlBuilder.addParameter("contentVer", cv);

                return urlBuilder;
            }
        };
    }

    static ResponseConverter<ItemListResponse> createItemListConverter() {
        return new ResponseConverter() {

            @Override
            public ItemListResponse convert(final String rawData) {
                return parseResponse(rawData);
            }

            public ItemListResponse parseResponse(String rawData) {
                try {
                    return new ItemListResponse(rawData);
                } catch (Throwable t) {
                    // requireNonNull gives the throw statement a non-null Throwable; should
                    // propagate return null, a NullPointerException is thrown in its place.
                    throw Objects.requireNonNull(ThrowableHelper.propagate(t));
                }
            }

        };
    }

    public static UrlBuilderSupplier createGuidListBuilder(final List<String> guids, final String brandId, final String contentVersion) {
        return new UrlBuilderSupplier() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getItemsByGuidsUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);

                urlBuilder.addParameter("contentVer", contentVersion);
                // IdListUtils joins the GUIDs into one value, so the whole list travels in a
                // single guids parameter.
                urlBuilder.addParameter("guids", IdListUtils.join(guids));
                urlBuilder.addParameter("brandId", brandId);
                CommonParams.addCountry(urlBuilder, "country");

                return urlBuilder;
            }
        };
    }

    public static ResponseConverter<GuidListResponse> createGuidListConverter() {
        return new ResponseConverter() {
            @Override
            public GuidListResponse convert(final String rawData) {
                return parseResponse(rawData);
            }

            public GuidListResponse parseResponse(String rawData) {
                try {
                    return new GuidListResponse(rawData);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(ThrowableHelper.propagate(t));
                }
            }
        };
    }

}

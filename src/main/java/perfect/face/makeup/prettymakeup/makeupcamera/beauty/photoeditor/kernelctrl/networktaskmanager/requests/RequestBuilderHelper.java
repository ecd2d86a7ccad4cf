/*
 * Builds RequestTask.Builder objects for the app's network endpoints, one static factory per
 * request and no fields, so calls share no state. Each factory pairs a URL supplier with a
 * converter that turns the response body string into a typed response, and most hand the pair to
 * NetworkApi.newTask. Many factories delegate both halves to request classes such as SkuRequests
 * or ContentListRequest. The rest assemble the URL inline from a YMKNetworkAPI endpoint plus query
 * parameters, and they do this inside the supplier, so device values such as language, locale and
 * country are read when the supplier runs, not when the factory returns. Inline converters
 * construct the response type from the body and rethrow any failure through ThrowableUtils.unwrap
 * and StringNormalizer.toRuntime, so a body that cannot be turned into a response never comes back
 * as null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.internal.ThrowableUtils;
import com.pf.common.check.StringNormalizer;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlSupplier;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.ContentQuery;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkuIdGroup;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandItemEnvelope;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandPayload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DetailResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AdUnitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.FilmListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ConsultationModeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ContestListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.EventsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PostIdsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LookMatchResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCategoryResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProfileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PageListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.TemplateVersionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.GetSkusResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequest.SkuRequestParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * Every member is a static factory or a private helper. Arguments are passed to
 * StringNormalizer.checkNotNull before the task is created, where a factory checks them at all.
 * Values used only inside a supplier are captured by reference and read later, when that supplier
 * produces the URL.
 */
public final class RequestBuilderHelper {
    /**
     * Has no inputs and no checks; the URL supplier and the converter both come from
     * CategoryListRequests.
     */
    public static RequestTask.Builder<CategoryListResponse> a() {
        return NetworkApi.newTask(CategoryListRequests.categoryListRequest(), CategoryListRequests.categoryListConverter());
    }

    /**
     * brandID and displayType are checked here so a null is reported when the builder is created
     * rather than later inside MakeupTemplateRequest; tid is a primitive and needs no check.
     */
    public static RequestTask.Builder<MakeupTreeResponse> a(String brandID, long tid, MakeupItemTreeManager.DisplayMakeupType displayType) {
        StringNormalizer.checkNotNull(brandID, "brandId must not be null");
        StringNormalizer.checkNotNull(displayType, "displayType must not be null");
        return NetworkApi.newTask(MakeupTemplateRequest.createMakeupTemplateBuilder(brandID, tid, displayType), MakeupTemplateRequest.createMakeupTemplateConverter());
    }

    /**
     * Overload resolution decides which endpoint a call reaches. A single Collection<String>
     * argument lands here, a List<String> lands on a(List<String>) for makeup collections, and
     * only a plain Iterable reaches a(Iterable<String>) for ad units.
     */
    public static RequestTask.Builder<UrlListResponse> a(Collection<String> names) {
        StringNormalizer.checkNotNull(names, "names must not be null");
        return NetworkApi.newTask(NameRequests.nameRequest(names), NameRequests.nameConverter());
    }

    /**
     * Forwards the category ids unchanged after the null check; the response type is
     * MakeupCategoryResponse, not the item list that c(Collection<Long>) returns.
     */
    public static RequestTask.Builder<MakeupCategoryResponse> b(Collection<Long> categories) {
        StringNormalizer.checkNotNull(categories, "categories must not be null");
        return NetworkApi.newTask(CategoryRequests.categoryRequest(categories), CategoryRequests.categoryConverter());
    }

    /**
     * Looks makeup items up by numeric id through MakeupIdsRequests. It returns the same
     * MakeupItemListResponse type as the guid and category lookups below, so callers can share
     * handling code.
     */
    public static RequestTask.Builder<MakeupItemListResponse> c(Collection<Long> mkIds) {
        StringNormalizer.checkNotNull(mkIds, "ids must not be null");
        return NetworkApi.newTask(MakeupIdsRequests.mkIdsRequest(mkIds), MakeupIdsRequests.mkIdsConverter());
    }

    /**
     * Only guids and relation are checked; preserveHd, checkExpire and beautyPass are forwarded
     * unchanged to GetMakeupItemByGuids to shape the request.
     */
    public static RequestTask.Builder<MakeupItemListResponse> a(Collection<String> guids, boolean preserveHd, GetMakeupItemByGuids.Relation relation, boolean checkExpire, boolean beautyPass) {
        StringNormalizer.checkNotNull(guids, "guids must not be null");
        StringNormalizer.checkNotNull(relation, "relation must not be null");
        return NetworkApi.newTask(GetMakeupItemByGuids.createMakeupItemByGuidsRequest(guids, preserveHd, relation, checkExpire, beautyPass), GetMakeupItemByGuids.makeupItemByGuidsConverter());
    }

    /**
     * Only the start date is checked; page and pageSize are passed to DateRangeRequests without
     * any range check here, so zero or negative values reach that class as given.
     */
    public static RequestTask.Builder<NoticeListResponse> a(Date start, int page, int pageSize) {
        StringNormalizer.checkNotNull(start, "beginDate must not be null");
        return NetworkApi.newTask(DateRangeRequests.dateRangeRequest(start, page, pageSize), DateRangeRequests.dateRangeConverter());
    }

    /**
     * The action collection is checked and then handed to ResultPagesRequests, which also supplies
     * the GetResultPagesResponse converter.
     */
    public static RequestTask.Builder<GetResultPagesResponse> d(Collection<String> action) {
        StringNormalizer.checkNotNull(action, "action must not be null");
        return NetworkApi.newTask(ResultPagesRequests.resultPages(action), ResultPagesRequests.resultPagesResponse());
    }

    /**
     * order is the only object parameter and the only one checked; categoryId, offset and limit go
     * to GetMakeupItemList without range checks.
     */
    public static RequestTask.Builder<MakeupItemListResponse> a(final long categoryId, final int offset, final int limit, GetMakeupItemList.Order order) {
        StringNormalizer.checkNotNull(order, "order must not be null");
        return NetworkApi.newTask(
                GetMakeupItemList.createMakeupItemListRequest(categoryId, offset, limit, order), GetMakeupItemList.makeupItemListConverter());
    }

    /**
     * Sends each id as its own repeated mkIds parameter and keeps the body as a raw String through
     * ResponseConverter.StringConverter. For tids 3 and 7 the builder gets mkIds=3 and mkIds=7,
     * and an empty collection adds no mkIds at all.
     */
    public static RequestTask.Builder<String> e(final Collection<Long> tids) {
        StringNormalizer.checkNotNull(tids, "tids must not be null");
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getMkIdsUrl());
                        // The loop runs each time get() is called, so it sees the collection as it
                        // is then, not as it was when e returned. A null element becomes the text
                        // "null" because String.valueOf with a Long resolves to the Object
                        // overload.
                        for (Long tid : tids) {
                            builder.add("mkIds", String.valueOf(tid));
                        }
                        return builder;
                    }
                },
                new ResponseConverter.StringConverter());
    }

    /**
     * Unlike e, this sends all ids in a single tids parameter built by IdListUtils.join, together
     * with a mid value, and it also returns the raw body as a String.
     */
    public static RequestTask.Builder<String> f(final Collection<Long> tids) {
        StringNormalizer.checkNotNull(tids, "tids must not be null");
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTidsUrl());
                        // getMid() is read when the supplier runs, so the mid sent is the value
                        // current at that moment.
                        builder.add("mid", String.valueOf(YMKNetworkAPI.getMid()));
                        builder.add("tids", IdListUtils.join(tids));
                        return builder;
                    }
                },
                new ResponseConverter.StringConverter());
    }

    /**
     * Builds the color code request from common parameters plus language and country. The same
     * parameter set is used by f() against a different endpoint.
     */
    public static RequestTask.Builder<ColorCodeResponse> b() {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getColorCodeUrl());
                        // Common parameters are added first, then lang from Value.getLanguage()
                        // and the country under the key "country" through CommonParams.
                        YMKNetworkAPI.addCommonParams(builder);
                        builder.add("lang", Value.getLanguage());
                        CommonParams.addCountry(builder, "country");
                        return builder;
                    }
                },
                new ResponseConverter<ColorCodeResponse>() {
                    @Override
                    public ColorCodeResponse convert(String response) {
                        try {
                            return new ColorCodeResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * setting is used twice: once to build the request and once to build the converter, so the
     * parsing of the response depends on the same parameters that shaped the request.
     */
    public static RequestTask.Builder<GetSkusResponse> a(SkuRequestParams setting) {
        StringNormalizer.checkNotNull(setting, "setting must not be null");
        return NetworkApi.newTask(SkuRequests.createSkuByGuidRequest(setting), SkuRequests.skuByGuidConverter(setting));
    }

    /**
     * Checks both arguments, then builds an SKU tree request for the brand; the converter from
     * SkuRequests.convert() takes no setting, unlike the by-guid variants.
     */
    public static RequestTask.Builder<SkuTreeResponse> a(String brandId, SkuRequestParams setting) {
        StringNormalizer.checkNotNull(brandId, "type must not be null");
        StringNormalizer.checkNotNull(setting, "setting must not be null");
        return NetworkApi.newTask(SkuRequests.createSkuTreeRequest(brandId, setting), SkuRequests.convert());
    }

    /**
     * Uses the V2 by-guid request but the same skuByGuidConverter(setting) as a(SkuRequestParams),
     * so both overloads yield GetSkusResponse parsed the same way.
     */
    public static RequestTask.Builder<GetSkusResponse> a(Collection<String> brandIds, SkuRequestParams setting) {
        StringNormalizer.checkNotNull(brandIds, "guids must not be null");
        StringNormalizer.checkNotNull(setting, "setting must not be null");
        return NetworkApi.newTask(SkuRequests.createSkuByGuidV2Request(brandIds, setting), SkuRequests.skuByGuidConverter(setting));
    }

    /**
     * brandId alone selects the brand settings request; the result is a
     * ConsultationModeListResponse from BrandSettingsRequests.
     */
    public static RequestTask.Builder<ConsultationModeListResponse> a(String brandId) {
        StringNormalizer.checkNotNull(brandId, "brandId must not be null");
        return NetworkApi.newTask(BrandSettingsRequests.brandSettingsRequest(brandId), BrandSettingsRequests.brandSettingsConverter());
    }

    public static RequestTask.Builder<ItemListResponse> a(
            ContentQuery type,
            int id,
            int offset,
            long categoryId,
            boolean visibility,
            String limit,
            String brandId,
            String lastGuid) {
        // type, limit and brandId are checked; lastGuid may be null and is passed through
        // unchecked, while id, offset, categoryId and visibility are primitives.
        StringNormalizer.checkNotNull(type, "type must not be null");
        StringNormalizer.checkNotNull(limit, "eventId must not be null");
        StringNormalizer.checkNotNull(brandId, "brandId must not be null");
        return NetworkApi.newTask(
                ContentListRequest.createItemListBuilder(type, id, offset, categoryId, visibility, limit, brandId, lastGuid), ContentListRequest.createItemListConverter());
    }

    /**
     * guids and offset are checked; limit is forwarded unchecked to
     * ContentListRequest.createGuidListBuilder.
     */
    public static RequestTask.Builder<GuidListResponse> a(List<String> guids, String offset, String limit) {
        StringNormalizer.checkNotNull(guids, "guids must not be null");
        StringNormalizer.checkNotNull(offset, "brandId must not be null");
        return NetworkApi.newTask(ContentListRequest.createGuidListBuilder(guids, offset, limit), ContentListRequest.createGuidListConverter());
    }

    /**
     * Item settings need only the common parameters, with no language, country or id arguments.
     */
    public static RequestTask.Builder<ItemSettingResponse> c() {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getItemSettingUrl());
                        YMKNetworkAPI.addCommonParams(builder);
                        return builder;
                    }
                },
                new ResponseConverter<ItemSettingResponse>() {
                    @Override
                    public ItemSettingResponse convert(String response) {
                        try {
                            return new ItemSettingResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * Builds the customer request from YMKNetworkAPI.getCustomerUrl() plus the common parameters
     * only, and parses the body into CustomerInfoByAppResponse.
     */
    public static RequestTask.Builder<CustomerInfoByAppResponse> d() {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getCustomerUrl());
                        YMKNetworkAPI.addCommonParams(builder);
                        return builder;
                    }
                },
                new ResponseConverter<CustomerInfoByAppResponse>() {
                    @Override
                    public CustomerInfoByAppResponse convert(String response) {
                        try {
                            return new CustomerInfoByAppResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * Does not call addCommonParams. Instead it sends fixed product, version, versiontype and
     * platform strings plus the account locale and app version, which are read each time the
     * supplier runs.
     */
    public static RequestTask.Builder<GetLauncherFeedResponse> e() {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLauncherFeedUrl());
                        builder.add("product", "Face Makeup ");
                        builder.add("version", "1.0");
                        builder.add("versiontype", "for Android");
                        builder.add("platform", "Android");
                        // AccountManager.getLocale() is sent as returned; unlike g(), there is no
                        // fallback when it is empty.
                        builder.add("locale", AccountManager.getLocale());
                        builder.add("appVersion", Value.getAppVersion());
                        return builder;
                    }
                },
                new ResponseConverter<GetLauncherFeedResponse>() {
                    @Override
                    public GetLauncherFeedResponse convert(String response) {
                        try {
                            return new GetLauncherFeedResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * adUnitIDs is checked and then passed with isFirst to AdUnitRequests, which also supplies the
     * DetailResponse converter.
     */
    public static RequestTask.Builder<DetailResponse> a(Iterable<String> adUnitIDs, boolean isFirst) {
        StringNormalizer.checkNotNull(adUnitIDs, "adUnitIDs must not be null");
        return NetworkApi.newTask(AdUnitRequests.adUnitRequest(adUnitIDs, isFirst), AdUnitRequests.adUnitResponse());
    }

    /**
     * The single string argument is checked and then passed to InitRequest for both the URL and
     * the InitResponse converter.
     */
    public static RequestTask.Builder<InitResponse> b(String min) {
        StringNormalizer.checkNotNull(min, "domain must not be null");
        return NetworkApi.newTask(InitRequest.createInitBuilderSupplier(min), InitRequest.createInitConverter());
    }

    /**
     * Sends one id as the filmIds parameter. The long needs no null check, and the body is
     * returned as a raw String.
     */
    public static RequestTask.Builder<String> a(final long filmId) {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getFilmIdsUrl());
                        builder.add("filmIds", String.valueOf(filmId));
                        return builder;
                    }
                },
                new ResponseConverter.StringConverter());
    }

    /**
     * type and version are checked before the supplier captures them, because they are used only
     * later, when the URL is built.
     */
    public static RequestTask.Builder<TemplateVersionResponse> a(final String type, final String version) {
        StringNormalizer.checkNotNull(type, "type must not be null");
        StringNormalizer.checkNotNull(version, "version must not be null");
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplateUrl());
                        YMKNetworkAPI.addCommonParams(builder);
                        // JSONObject.accumulate declares the checked JSONException, which get()
                        // cannot throw, so the JSON step is wrapped and rethrown through the same
                        // unwrap and toRuntime path as the converters.
                        try {
                            final JSONArray jsonArray = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            // On a fresh object with two distinct keys, accumulate acts like put;
                            // a repeated key would instead turn that value into an array.
                            jsonObject.accumulate("type", type);
                            jsonObject.accumulate("ver", version);
                            jsonArray.put(jsonObject);
                            // templateVer carries the text of a one-element JSON array. Calling
                            // with type t and version 1 sends an array holding one object with
                            // type=t and ver=1, so each request carries exactly one type and
                            // version pair.
                            builder.add("templateVer", jsonArray.toString());
                            return builder;
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                },
                new ResponseConverter<TemplateVersionResponse>() {
                    @Override
                    public TemplateVersionResponse convert(String response) {
                        try {
                            return new TemplateVersionResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * With two ints this overload returns a CategoryPageResponse from ContentListRequests; offset
     * and limit are not range checked.
     */
    public static RequestTask.Builder<CategoryPageResponse> a(int offset, int limit) {
        return NetworkApi.newTask(ContentListRequests.contentListRequest(offset, limit), ContentListRequests.contentListResponse());
    }

    /**
     * A call with three int arguments, such as a(5, 0, 20), resolves here because the first int
     * widens to long. Adding an Order as a fourth argument selects the makeup item list overload
     * instead.
     */
    public static RequestTask.Builder<FilmListResponse> a(long categoryId, int offset, int limit) {
        return NetworkApi.newTask(ContentListRequests.categoryListRequest(categoryId, offset, limit), ContentListRequests.categoryListResponse());
    }

    /**
     * Sends the same common, lang and country parameters as b(), but to getContentUrl(), and
     * parses the body into a ShoppingLinkResponse.
     */
    public static RequestTask.Builder<ShoppingLinkResponse> f() {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getContentUrl());
                        YMKNetworkAPI.addCommonParams(builder);
                        builder.add("lang", Value.getLanguage());
                        CommonParams.addCountry(builder, "country");
                        return builder;
                    }
                },
                new ResponseConverter<ShoppingLinkResponse>() {
                    @Override
                    public ShoppingLinkResponse convert(String response) {
                        try {
                            return new ShoppingLinkResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * Sends only a lang value, taken from the account locale when there is one; no common
     * parameters are added.
     */
    public static RequestTask.Builder<PostIdsResponse> g() {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLangSettingUrl());
                        final String lang = AccountManager.getLocale();
                        // TextUtils.isEmpty is true for both null and "", so either case falls
                        // back to Value.getLanguage().
                        builder.add("lang", TextUtils.isEmpty(lang) ? Value.getLanguage() : lang);
                        return builder;
                    }
                },
                new ResponseConverter<PostIdsResponse>() {
                    @Override
                    public PostIdsResponse convert(String response) {
                        try {
                            return new PostIdsResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * exclusiveId is checked and then sent with the template and SKU format versions. Here the
     * common parameters are appended after the specific ones, the reverse of most other builders
     * in this class.
     */
    public static RequestTask.Builder<BaseResponse2> c(final String exclusiveId) {
        StringNormalizer.checkNotNull(exclusiveId, "exclusiveId must not be null");
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getExclusiveUrl());
                        // makeupVer is TemplateUtils.VERSION, so it follows the template format
                        // this build parses.
                        builder.add("makeupVer", String.valueOf(TemplateUtils.VERSION));
                        // String.valueOf(4.0f) produces the text "4.0", so skuFormatVer is always
                        // sent as 4.0.
                        builder.add("skuFormatVer", String.valueOf(4.0f));
                        builder.add("exclusiveId", exclusiveId);
                        YMKNetworkAPI.addCommonParams(builder);
                        return builder;
                    }
                },
                new ResponseConverter<BaseResponse2>() {
                    @Override
                    public BaseResponse2 convert(String response) {
                        try {
                            return new BaseResponse2(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * Reports a phone on/off flag with fixed product strings and the phone id. The flag is sent as
     * capitalized "True" or "False", not in Boolean.toString form.
     */
    public static RequestTask.Builder<BaseResponse2> a(final boolean on) {
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getPhoneUrl());
                        builder.add("product", "Face Makeup ");
                        builder.add("version", "1.0");
                        builder.add("versiontype", "for Android");
                        builder.add("platform", "Android");
                        builder.add("phoneId", Value.getPhoneId());
                        // With on set to true the parameter is on=True, and with false it is
                        // on=False; buildContentParams, by contrast, sends lowercase true or
                        // false.
                        builder.add("on", on ? "True" : "False");
                        return builder;
                    }
                },
                new ResponseConverter<BaseResponse2>() {
                    @Override
                    public BaseResponse2 convert(String response) {
                        try {
                            return new BaseResponse2(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * Each event id becomes a repeated eventIds parameter, placed between the common parameters
     * and the country. For ids e1 and e2 the builder gets two eventIds entries.
     */
    public static RequestTask.Builder<EventsResponse> g(final Collection<String> eventIds) {
        StringNormalizer.checkNotNull(eventIds, "eventIds must not be null");
        return NetworkApi.newTask(
                new UrlSupplier() {
                    @Override
                    public UrlBuilder get() {
                        final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getEventsUrl());
                        YMKNetworkAPI.addCommonParams(builder);
                        for (final String id : eventIds) {
                            builder.add("eventIds", id);
                        }
                        CommonParams.addCountry(builder, "country");
                        return builder;
                    }
                },
                new ResponseConverter<EventsResponse>() {
                    @Override
                    public EventsResponse convert(String response) {
                        try {
                            return new EventsResponse(response);
                        } catch (Throwable e) {
                            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                        }
                    }
                });
    }

    /**
     * The two lambdas fill the URL-supplier and converter roles that anonymous classes fill
     * elsewhere. type is not checked, so a null is passed to builder.add when the supplier runs.
     */
    public static RequestTask.Builder<ProfileResponse> a(final String type, final boolean makeupCollection, final boolean inplace) {
        return NetworkApi.newTask(
                () -> buildContentParams(makeupCollection, type,inplace),
                body -> parseNetworkResponse(body));
    }

    /**
     * Combines version parameters chosen by makeupCollection, then lang, contentVer, type, inplace
     * and country, all read at the moment the supplier runs.
     */
    private static UrlBuilder buildContentParams(boolean makeupCollection, String type, boolean inplace) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getInplaceUrl());

        // makeupCollection picks both the version type here and the contentVer below. True gives
        // MAKEUP_COLLECTION with contentVer 4.0; false gives DEFAULT with TemplateUtils.VERSION.
        YMKNetworkAPI.addVersionParams(builder,  makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);

        builder.add("lang", Value.getLanguage());
        // The collection variant pins contentVer to "4.0". Otherwise the current
        // TemplateUtils.VERSION is sent, which must match the template format this build can
        // parse.
        builder.add("contentVer", makeupCollection ? "4.0" : String.valueOf(TemplateUtils.VERSION));
        builder.add("type", type);
        // Boolean.valueOf(inplace).toString() yields lowercase "true" or "false".
        builder.add("inplace", Boolean.valueOf(inplace).toString());
        CommonParams.addCountry(builder, "country");
        return builder;
    }

    /**
     * Follows the same pattern as the inline converters: a failure while building ProfileResponse
     * is unwrapped and rethrown as the unchecked result of toRuntime.
     */
    private static ProfileResponse parseNetworkResponse(String body) {
        try {
            return new ProfileResponse(body);
        } catch (Throwable e) {
            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
        }
    }

    /**
     * Page-list lookup by id through EcLinkRequests; i() uses the same class for the replaced-link
     * request and response.
     */
    public static RequestTask.Builder<PageListResponse> h(Collection<String> ids) {
        StringNormalizer.checkNotNull(ids, "ids must not be null");
        return NetworkApi.newTask(EcLinkRequests.ids(ids), EcLinkRequests.pageListResponse());
    }

    /**
     * pageIds is checked and then handed to EcLinkRequests, whose replaced-link converter yields a
     * GetReplacedECLinkResponse.
     */
    public static RequestTask.Builder<GetReplacedECLinkResponse> i(Collection<String> pageIds) {
        StringNormalizer.checkNotNull(pageIds, "ids must not be null");
        return NetworkApi.newTask(EcLinkRequests.replacedLinkRequest(pageIds), EcLinkRequests.replacedLinkResponse());
    }

    /**
     * The params object is checked as a whole; its fields are read by BrandInfoRequests, and the
     * reply stays a raw String.
     */
    public static RequestTask.Builder<String> a(BrandInfoRequests.BrandInfoParams params) {
        StringNormalizer.checkNotNull(params, "emailContent must not be null");
        return NetworkApi.newTask(BrandInfoRequests.brandInfoRequest(params), BrandInfoRequests.stringConverter());
    }

    /**
     * guids is checked and then handed to CustomerRequests for both the request and the
     * CustomerInfoResponse converter.
     */
    public static RequestTask.Builder<CustomerInfoResponse> j(Collection<String> guids) {
        StringNormalizer.checkNotNull(guids, "customerIds must not be null");
        return NetworkApi.newTask(CustomerRequests.customerRequest(guids), CustomerRequests.customerConverter());
    }

    /**
     * Only the upload file is checked; brandId, lookId and skuGuidList go to AiTransferRequest
     * unchecked.
     */
    public static RequestTask.Builder<LookMatchResponse> a(String brandId, String lookId, String skuGuidList, NetworkFile.UploadInfo file) {
        StringNormalizer.checkNotNull(file, "Ai transfer file must not be null");

        return NetworkApi.newTask(AiTransferRequest.createAiTransferRequest(brandId, lookId, skuGuidList, file), AiTransferRequest.aiTransferConverter());
    }

    /**
     * Has no inputs; ProductInfoRequests supplies both the request and the IbonSettingResponse
     * converter.
     */
    public static RequestTask.Builder<IbonSettingResponse> h() {
        return NetworkApi.newTask(ProductInfoRequests.productInfoRequest(), ProductInfoRequests.productInfoConverter());
    }

    /**
     * Has no inputs; SkuIdGroup supplies the skin care status request and its parser.
     */
    public static RequestTask.Builder<SkinCareListResponse> i() {
        return NetworkApi.newTask(SkuIdGroup.skinCareStatusRequest(), SkuIdGroup.skinCareStatusParser());
    }

    /**
     * Has no inputs; the brand list request and its parser both come from SkuIdGroup, and the
     * result is a BrandPayload.
     */
    public static RequestTask.Builder<BrandPayload> j() {
        return NetworkApi.newTask(SkuIdGroup.brandListRequest(), SkuIdGroup.brandListParser());
    }

    /**
     * query is not checked here and goes straight to SkuIdGroup.brandInfoRequest.
     */
    public static RequestTask.Builder<BrandItemEnvelope> k(Collection<String> query) {
        return NetworkApi.newTask(SkuIdGroup.brandInfoRequest(query), SkuIdGroup.brandInfoParser());
    }

    /**
     * As with k, query is forwarded unchecked to SkuIdGroup; the result is a ProductListResponse.
     */
    public static RequestTask.Builder<ProductListResponse> l(Collection<String> query) {
        return NetworkApi.newTask(SkuIdGroup.productInfoRequest(query), SkuIdGroup.productInfoParser());
    }

    /**
     * Has no inputs; ContentRequests provides the request and the GuidListResponse2 converter.
     */
    public static RequestTask.Builder<GuidListResponse2> k() {
        return NetworkApi.newTask(ContentRequests.contentRequest(), ContentRequests.contentConverter());
    }

    /**
     * Neither argument is checked. A null type throws a NullPointerException at type.toString()
     * inside buildContestParams, and only when the supplier runs, not when this method returns.
     */
    public static RequestTask.Builder<ContestListResponse> a(List<String> guids, ContestType type) {
        return NetworkApi.newTask(
                () -> buildContestParams(guids, type),
                body -> parseContestResponse(body));
    }

    private static UrlBuilder buildContestParams(final List<String> guids, final ContestType type) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getContestUrl());
        // All guids are joined by IdListUtils.join into a single guid parameter rather than
        // repeated entries.
        builder.add("guid", IdListUtils.join(guids));
        builder.add("type", type.toString().toLowerCase(Locale.ENGLISH));
        // bcLocale is the account locale as returned, with no fallback to Value.getLanguage().
        builder.add("bcLocale", AccountManager.getLocale());
        return builder;
    }

    private static ContestListResponse parseContestResponse(String body) {
        try {
            return new ContestListResponse(body);
        } catch (Throwable e) {
            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
        }
    }

    /**
     * Uses the lambda form: buildLangParams supplies the URL and parseConfigListResponse turns the
     * body into an ItemsResponse.
     */
    public static RequestTask.Builder<ItemsResponse> l() {
        return NetworkApi.newTask(
                () -> buildLangParams(),
                body -> parseConfigListResponse(body));
    }

    /**
     * Sends only the account locale as lang. Unlike g(), an empty or null locale is passed to
     * builder.add unchanged.
     */
    private static UrlBuilder buildLangParams() {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLangUrl());
        builder.add("lang", AccountManager.getLocale());
        return builder;
    }

    /**
     * Any failure while building ItemsResponse is rethrown through unwrap and toRuntime, so the
     * task never yields a null ItemsResponse.
     */
    private static ItemsResponse parseConfigListResponse(String body) {
        try {
            return new ItemsResponse(body);
        } catch (Throwable e) {
            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
        }
    }

    /**
     * location, brandId and guid are forwarded unchecked to BannerRequests, which also supplies
     * the ItemListResponse2 converter.
     */
    public static RequestTask.Builder<ItemListResponse2> a(BannerUtils.BannerAdUnitType location, String brandId, String guid) {
        return NetworkApi.newTask(BannerRequests.bannerRequest(location, brandId, guid), BannerRequests.bannerResponse());
    }

    /**
     * Has no inputs; CountryRequests supplies the request and a converter that yields a
     * BrandListResponse.
     */
    public static RequestTask.Builder<BrandListResponse> m() {
        return NetworkApi.newTask(CountryRequests.countryRequest(), CountryRequests.countryResponse());
    }

    /**
     * Neither argument is checked; both are passed to BrandStoreRequests as given.
     */
    public static RequestTask.Builder<StoreSettingResponse> b(String brandId, String settingsQueryLang) {
        return NetworkApi.newTask(BrandStoreRequests.brandStoreRequest(brandId, settingsQueryLang), BrandStoreRequests.brandStoreConverter());
    }

    /**
     * guids and key are forwarded unchecked to BarcodeRequest.
     */
    public static RequestTask.Builder<BarcodeListResponse> a(Collection<String> guids, String key) {
        return NetworkApi.newTask(BarcodeRequest.createBarcodeRequest(guids, key), BarcodeRequest.barcodeConverter());
    }

    /**
     * Because a(Collection<String>) is more specific, a Collection argument never reaches this
     * overload. Only an Iterable that is not a Collection, or one cast to Iterable, lands here.
     */
    public static RequestTask.Builder<AdUnitResponse> a(Iterable<String> locations) {
        return NetworkApi.newTask(AdUnitRequests2.adUnitIds(locations), AdUnitRequests2.adUnitResponse());
    }

    /**
     * Takes the same argument types as d(String, String) and returns the same BaseResponse2 type,
     * but builds its request through PayloadRequests rather than the inline getPayloadUrl
     * supplier.
     */
    public static RequestTask.Builder<BaseResponse2> c(final String payload, final String env) {
        StringNormalizer.checkNotNull(payload, "payload must not be null");
        StringNormalizer.checkNotNull(env, "env must not be null");
        return NetworkApi.newTask(PayloadRequests.payloadRequest(payload, env), PayloadRequests.payloadResponse());
    }

    /**
     * All four strings and the file are checked before FileUploadRequests builds the upload
     * request, so a missing zip file is reported here rather than during upload.
     */
    public static RequestTask.Builder<BaseResponse2> a(final String payload,
                                           final File zipFile,
                                           final String secretKey,
                                           final String additionalPayload) {
        StringNormalizer.checkNotNull(payload, "secretId must not be null");
        StringNormalizer.checkNotNull(zipFile, "zipFile must not be null");
        StringNormalizer.checkNotNull(secretKey, "name must not be null");
        StringNormalizer.checkNotNull(additionalPayload, "guid must not be null");
        return NetworkApi.newTask(
                FileUploadRequests.uploadZipRequest(payload, zipFile, secretKey, additionalPayload), FileUploadRequests.uploadZipResponse());
    }

    /**
     * All three strings are checked; BrandPayloadRequests builds the request, and the reply is
     * kept as a String.
     */
    public static RequestTask.Builder<String> a(String payload, String guid, String env) {
        StringNormalizer.checkNotNull(payload, "brandId must not be null");
        StringNormalizer.checkNotNull(guid, "email must not be null");
        StringNormalizer.checkNotNull(env, "payload must not be null");
        return NetworkApi.newTask(BrandPayloadRequests.brandPayloadRequest(payload, guid, env), BrandPayloadRequests.brandPayloadResponse());
    }

    /**
     * A List<String> argument resolves here rather than to a(Collection<String>); guids is not
     * checked.
     */
    public static RequestTask.Builder<MakeupCollectionResponse> a(List<String> guids) {
        return NetworkApi.newTask(MakeupCollectionRequests.makeupCollectionRequest(guids), MakeupCollectionRequests.makeupCollectionConverter());
    }

    /**
     * Both arguments are checked, then captured by the lambda and read only when
     * buildPayloadParams runs.
     */
    public static RequestTask.Builder<BaseResponse2> d(final String payload,
                                           final String env) {
        StringNormalizer.checkNotNull(payload, "payload must not be null");
        StringNormalizer.checkNotNull(env, "env must not be null");
        return NetworkApi.newTask(
                () -> buildPayloadParams(payload,env),
                body -> parsePayloadResponse(body));
    }

    /**
     * Sends exactly payload and env to getPayloadUrl(), with no common parameters.
     */
    private static UrlBuilder buildPayloadParams(String payload, String env) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getPayloadUrl());
        builder.add("payload", payload);
        builder.add("env", env);
        return builder;
    }

    /**
     * The unwrapped cause is passed through StringNormalizer.toRuntime, like the other
     * converters.
     */
    private static BaseResponse2 parsePayloadResponse(String body) {
        try {
            return new BaseResponse2(body);
        } catch (Throwable e) {
            throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
        }
    }

    /**
     * ids is checked, then TemplateIdsRequests supplies the request and a converter that yields
     * TemplateLoader.TemplateResult.
     */
    public static RequestTask.Builder<TemplateLoader.TemplateResult> m(Collection<String> ids) {
        StringNormalizer.checkNotNull(ids, "ids must not be null");
        return NetworkApi.newTask(TemplateIdsRequests.idsRequest(ids), TemplateIdsRequests.templateConverter());
    }

    /**
     * Builds the RequestTask.Builder directly with its constructor instead of through
     * NetworkApi.newTask, which every other factory here uses.
     */
    public static RequestTask.Builder<CollectionResponse> n() {
        return new RequestTask.Builder<>(
           MakeupCollectionRequest.createCollectionBuilderSupplier(), MakeupCollectionRequest.createCollectionConverter()
        );
    }

    /** The luxury status of the SKUs (which customers' SKUs are luxury ones). */
    public static RequestTask.Builder<LuxuryStatusResponse> buildConfigRequest() {
        // The lambdas are inlined here instead of split into private helpers. The URL carries only
        // the common parameters, and a parse failure is rethrown like the other converters.
        return NetworkApi.newTask(
                () -> {
                    UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getLuxuryStatusUrl());
                    YMKNetworkAPI.addCommonParams(builder);
                    return builder;
                },
                body -> {
                    try {
                        return new LuxuryStatusResponse(body);
                    } catch (Throwable e) {
                        throw StringNormalizer.toRuntime(ThrowableUtils.unwrap(e));
                    }
                });
    }

    /**
     * Each constant's lowercased name is the type value sent by buildContestParams, so renaming a
     * constant changes the request parameter.
     */
    public enum ContestType {
        LOOK,
        COLLAGE
    }
}

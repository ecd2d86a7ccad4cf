/*
 * Pairs each skin-care endpoint with a request factory and a Gson parser: status with
 * SkinCareListResponse, brand list with BrandPayload, brand info with BrandItemEnvelope and
 * product info with ProductListResponse. Each request is a lambda that builds its URL only when
 * invoked, starting from the endpoint URL and adding the common parameters. The status and
 * brand-list URLs also carry the country, while the info URLs carry the joined ids instead.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseParser;
import com.pf.common.network.SkuRequest;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class SkuIdGroup {
   public static SkuRequest skinCareStatusRequest() {
      // A method reference, so the URL and its parameters are rebuilt each time the request is
      // asked for one.
      return SkuIdGroup::buildSkinCareStatusUrl;
   }

   private static UrlBuilder buildSkinCareStatusUrl() {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareStatusUrl());
      YMKNetworkAPI.addCommonParams(builder);
      // The country goes under the key country; the brand-info and product URLs below do not add
      // it.
      CommonParams.addCountry(builder, "country");
      return builder;
   }

   public static ResponseParser<SkinCareListResponse> skinCareStatusParser() {
      // Gson needs the TypeToken subclass to keep the generic response type; BaseResponse.GSON
      // is passed along with it.
      return new ResponseParser.GsonParser<>(BaseResponse.GSON, new TypeToken<SkinCareListResponse>() {});
   }

   public static SkuRequest brandListRequest() {
      return SkuIdGroup::buildBrandListUrl;
   }

   private static UrlBuilder buildBrandListUrl() {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareBrandListUrl());
      YMKNetworkAPI.addCommonParams(builder);
      CommonParams.addCountry(builder, "country");
      return builder;
   }

   public static ResponseParser<BrandPayload> brandListParser() {
      return new ResponseParser.GsonParser<>(BaseResponse.GSON, new TypeToken<BrandPayload>() {});
   }

   public static SkuRequest brandInfoRequest(Collection<String> brandIds) {
      // The collection is captured by reference and joined only when the URL is built, so changes
      // made to it before then are sent.
      return () -> {
         return buildBrandInfoUrl(brandIds);
      };
   }

   private static UrlBuilder buildBrandInfoUrl(Collection brandIds) {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareBrandInfoUrl());
      YMKNetworkAPI.addCommonParams(builder);
      // All ids go into one brandIds parameter, joined by IdListUtils.
      builder.addParam("brandIds", IdListUtils.join(brandIds));
      return builder;
   }

   public static ResponseParser<BrandItemEnvelope> brandInfoParser() {
      return new ResponseParser.GsonParser<>(BaseResponse.GSON, new TypeToken<BrandItemEnvelope>() {});
   }

   public static SkuRequest productInfoRequest(Collection<String> productIds) {
      return () -> {
         return buildProductInfoUrl(productIds);
      };
   }

   private static UrlBuilder buildProductInfoUrl(Collection productIds) {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareProductInfoUrl());
      YMKNetworkAPI.addCommonParams(builder);
      // Same shape as the brand-info URL, with the ids under productIds.
      builder.addParam("productIds", IdListUtils.join(productIds));
      return builder;
   }

   public static ResponseParser<ProductListResponse> productInfoParser() {
      return new ResponseParser.GsonParser<>(BaseResponse.GSON, new TypeToken<ProductListResponse>() {});
   }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseParser;
import com.pf.common.network.SkuRequest;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class SkuIdGroup {
   /**
    * Each request is a supplier of its URL, so the URL is built when the request runs, not when it
    * is created.
    */
   public static SkuRequest skinCareStatusRequest() {
      return SkuIdGroup::buildSkinCareStatusUrl;
   }

   private static UrlBuilder buildSkinCareStatusUrl() {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareStatusUrl());
      YMKNetworkAPI.appendCommonParams(builder);
      // Status and brand list requests add the country; brand and product info requests do not.
      CommonParams.addCountry(builder, "country");
      return builder;
   }

   public static ResponseParser<SkinCareListResponse> skinCareStatusParser() {
      // Gson needs the TypeToken subclass to keep the generic response type; BaseResponse.DEFAULT
      // is passed along with it.
      return new ResponseParser.GsonParser<>(BaseResponse.DEFAULT, new TypeToken<SkinCareListResponse>() {});
   }

   public static SkuRequest brandListRequest() {
      return SkuIdGroup::buildBrandListUrl;
   }

   private static UrlBuilder buildBrandListUrl() {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareBrandListUrl());
      YMKNetworkAPI.appendCommonParams(builder);
      CommonParams.addCountry(builder, "country");
      return builder;
   }

   public static ResponseParser<BrandPayload> brandListParser() {
      return new ResponseParser.GsonParser<>(BaseResponse.DEFAULT, new TypeToken<BrandPayload>() {});
   }

   public static SkuRequest brandInfoRequest(Collection<String> brandIds) {
      // The lambda keeps the caller's collection, so changes made before the request runs show up
      // in the URL.
      return () -> {
         return buildBrandInfoUrl(brandIds);
      };
   }

   private static UrlBuilder buildBrandInfoUrl(Collection brandIds) {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareBrandInfoUrl());
      YMKNetworkAPI.appendCommonParams(builder);
      // All ids go into one comma-style parameter built by RequestHelper.join, so one request can
      // ask for many brands.
      builder.addParam("brandIds", RequestHelper.join(brandIds));
      return builder;
   }

   public static ResponseParser<BrandItemEnvelope> brandInfoParser() {
      return new ResponseParser.GsonParser<>(BaseResponse.DEFAULT, new TypeToken<BrandItemEnvelope>() {});
   }

   public static SkuRequest productInfoRequest(Collection<String> productIds) {
      return () -> {
         return buildProductInfoUrl(productIds);
      };
   }

   private static UrlBuilder buildProductInfoUrl(Collection productIds) {
      UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkinCareProductInfoUrl());
      YMKNetworkAPI.appendCommonParams(builder);
      // Same joining as brandIds, under the key "productIds".
      builder.addParam("productIds", RequestHelper.join(productIds));
      return builder;
   }

   public static ResponseParser<ProductListResponse> productInfoParser() {
      return new ResponseParser.GsonParser<>(BaseResponse.DEFAULT, new TypeToken<ProductListResponse>() {});
   }
}

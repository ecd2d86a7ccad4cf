/*
 * Holds the product-info response: a list of envelopes, each pairing a product id and
 * last-modified time with a ProductDetail payload. The payload holds names, URLs, prices, stock
 * flags, badges, an age range and per-concern score ranges. The constructors set the value each
 * field keeps when its key is absent from the JSON, and the list getters turn null into an empty
 * list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;

@JsonKeep
public final class ProductListResponse extends BaseResponse {
   private final List<ProductEnvelope> productIds;

   public ProductListResponse() {
      this.productIds = Collections.emptyList();
   }

   public ProductListResponse(List<ProductEnvelope> list) {
      // Stores the given list by reference; getProductIds wraps it in a read-only view.
      this.productIds = list;
   }

   public List<ProductEnvelope> getProductIds() {
      // Null becomes an empty list, so iteration never needs a null check.
      return this.productIds != null ? Collections.unmodifiableList(this.productIds) : Collections.emptyList();
   }

   @JsonKeep
   public static final class ScoreRange {
      private final int minScore;
      private final int maxScore;

      /**
       * A range object present in the JSON starts at 0 to 100 and keeps the default for whichever
       * bound it omits: a range giving only maxScore 80 becomes 0 to 80.
       */
      ScoreRange() {
         this.minScore = 0;
         this.maxScore = 100;
      }

      public int getMinScore() {
         return this.minScore;
      }

      public int getMaxScore() {
         return this.maxScore;
      }
   }

   @JsonKeep
   public static final class SkinCareScore {
      /**
       * Keys are upper-case in the JSON. Each range stays null unless its key is present, so
       * callers must check before reading bounds.
       */
      @SerializedName("SPOT")
      private final ScoreRange spot = null;
      @SerializedName("WRINKLE")
      private final ScoreRange wrinkle = null;
      @SerializedName("TEXTURE")
      private final ScoreRange texture = null;
      @SerializedName("DARK_CIRCLE")
      private final ScoreRange darkCircle = null;

      SkinCareScore() {
      }

      public ScoreRange getSpot() {
         return this.spot;
      }

      public ScoreRange getWrinkle() {
         return this.wrinkle;
      }

      public ScoreRange getTexture() {
         return this.texture;
      }

      public ScoreRange getDarkCircle() {
         return this.darkCircle;
      }
   }

   @JsonKeep
   public static final class ProductEnvelope {
      private final String productId;
      private final ProductDetail payload;
      private final long lastModified;

      /**
       * Defaults give an empty id, a last-modified of 0 and an empty ProductDetail, so getPayload
       * is non-null unless the JSON sets payload to null.
       */
      ProductEnvelope() {
         this.productId = "";
         this.payload = new ProductDetail();
         this.lastModified = 0L;
      }

      public String getProductId() {
         return this.productId;
      }

      public ProductDetail getPayload() {
         return this.payload;
      }

      public long getLastModified() {
         return this.lastModified;
      }
   }

   @JsonKeep
   public static final class ProductDetail {
      private final String routineId;
      private final String productId;
      private final String productName;
      private final String productDesc;
      private final String brandName;
      private final String brandImageUrl;
      private final String imageUrl;
      private final String detailUrl;
      private final String postUrl;
      private final String findStoreUrl;
      /**
       * Numeric prices sit beside preformatted strings; both default to 0 and empty, and nothing
       * here keeps them in step.
       */
      private final float originalPrice;
      private final String formattedOriginalPrice;
      private final float sellingPrice;
      private final String formattedSellingPrice;
      private final boolean isSoldOut;
      private final boolean isBuyable;
      private final boolean isPriceDisplayed;
      private final String titleOfProductDetailUrl;
      /**
       * The JSON key ends in a lower-case url, unlike the field name.
       */
      @SerializedName("iconTypeOfProductDetailurl")
      private final String iconTypeOfProductDetailUrl;
      private final String productDetailUrl;
      private final List<String> badges;
      private final int minAge;
      private final int maxAge;
      private final SkinCareScore skinCareScore;

      ProductDetail() {
         this.routineId = "";
         this.productId = "";
         this.productName = "";
         this.productDesc = "";
         this.brandName = "";
         this.brandImageUrl = "";
         this.imageUrl = "";
         this.detailUrl = "";
         this.postUrl = "";
         this.findStoreUrl = "";
         this.originalPrice = 0.0F;
         this.formattedOriginalPrice = "";
         this.sellingPrice = 0.0F;
         this.formattedSellingPrice = "";
         // A product whose response lacks the stock and purchase flags is treated as sold out, not
         // buyable and without a shown price.
         this.isSoldOut = true;
         this.isBuyable = false;
         this.isPriceDisplayed = false;
         this.titleOfProductDetailUrl = "";
         this.iconTypeOfProductDetailUrl = "";
         this.productDetailUrl = "";
         this.badges = Collections.emptyList();
         // Age bounds default to 0 through Integer.MAX_VALUE, so a product without age keys spans
         // every non-negative age.
         this.minAge = 0;
         this.maxAge = Integer.MAX_VALUE;
         // The default score holder has all four ranges null, so a missing skinCareScore and one
         // with no concern keys look the same to callers.
         this.skinCareScore = new SkinCareScore();
      }

      public String getRoutineId() {
         return this.routineId;
      }

      public String getProductId() {
         return this.productId;
      }

      public String getProductName() {
         return this.productName;
      }

      public String getProductDesc() {
         return this.productDesc;
      }

      public String getBrandName() {
         return this.brandName;
      }

      public String getBrandImageUrl() {
         return this.brandImageUrl;
      }

      public String getImageUrl() {
         return this.imageUrl;
      }

      public String getDetailUrl() {
         return this.detailUrl;
      }

      public String getPostUrl() {
         return this.postUrl;
      }

      public String getFindStoreUrl() {
         return this.findStoreUrl;
      }

      public float getOriginalPrice() {
         return this.originalPrice;
      }

      public String getFormattedOriginalPrice() {
         return this.formattedOriginalPrice;
      }

      public float getSellingPrice() {
         return this.sellingPrice;
      }

      public String getFormattedSellingPrice() {
         return this.formattedSellingPrice;
      }

      public boolean isSoldOut() {
         return this.isSoldOut;
      }

      public boolean isBuyable() {
         return this.isBuyable;
      }

      public boolean isPriceDisplayed() {
         return this.isPriceDisplayed;
      }

      public String getTitleOfProductDetailUrl() {
         return this.titleOfProductDetailUrl;
      }

      public String getIconTypeOfProductDetailUrl() {
         return this.iconTypeOfProductDetailUrl;
      }

      public String getProductDetailUrl() {
         return this.productDetailUrl;
      }

      public List<String> getBadges() {
         // Read-only view of the badges, or an empty list when the JSON set them to null.
         return this.badges != null ? Collections.unmodifiableList(this.badges) : Collections.emptyList();
      }

      public int getMinAge() {
         return this.minAge;
      }

      public int getMaxAge() {
         return this.maxAge;
      }

      public SkinCareScore getSkinCareScore() {
         return this.skinCareScore;
      }
   }
}

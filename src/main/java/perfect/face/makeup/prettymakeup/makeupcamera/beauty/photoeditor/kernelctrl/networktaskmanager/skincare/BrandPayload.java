/*
 * Holds the brand-list response: for each brand, its id, last-modified time, default and premium
 * flags, and the ids and last-modified times of its products. Lists are never returned null, and
 * fields missing from the JSON keep the defaults set in the constructors.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;

@JsonKeep
public final class BrandPayload extends BaseResponse {
   private final String message;
   private final List<BrandStatus> brandIds;

   public BrandPayload() {
      this.message = "";
      this.brandIds = Collections.emptyList();
   }

   public List<BrandStatus> getBrandIds() {
      // A null list from the JSON becomes an empty list; otherwise callers get a read-only view.
      return this.brandIds != null ? Collections.unmodifiableList(this.brandIds) : Collections.emptyList();
   }

   @JsonKeep
   public static final class BrandStatus {
      private final String brandId;
      private final long lastModified;
      private final List<ProductEntry> products;
      /**
       * The JSON key is def, not isDefault.
       */
      @SerializedName("def")
      private final boolean isDefault;
      /** Whether the brand is a paid (premium) one; false unless the response says so. */
      private boolean premium;

      BrandStatus() {
         this.brandId = "";
         this.lastModified = 0L;
         // Empty products list as the default, so a brand without a products key has none.
         this.products = Collections.emptyList();
         this.isDefault = false;
      }

      public String getBrandId() {
         return this.brandId;
      }

      public long getLastModified() {
         return this.lastModified;
      }

      public List<ProductEntry> getProducts() {
         return this.products != null ? Collections.unmodifiableList(this.products) : Collections.emptyList();
      }

      public boolean isDefault() {
         return this.isDefault;
      }

      public boolean isPremium() {
         return this.premium;
      }
   }

   @JsonKeep
   public static final class ProductEntry {
      private final String productId;
      private final long lastModified;

      /**
       * A product entry missing keys gets an empty id and a last-modified of 0.
       */
      ProductEntry() {
         this.productId = "";
         this.lastModified = 0L;
      }

      public String getProductId() {
         return this.productId;
      }

      public long getLastModified() {
         return this.lastModified;
      }
   }
}

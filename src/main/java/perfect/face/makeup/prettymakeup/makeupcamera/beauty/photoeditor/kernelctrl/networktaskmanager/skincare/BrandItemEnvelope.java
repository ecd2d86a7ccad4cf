/*
 * Holds the response that carries full brand details: a list of headers, each with a brand id, a
 * last-modified time and a BrandInfo payload. Getters never return a null list. The no-argument
 * constructors give every field an empty default, which the JSON parser overwrites when a key is
 * present.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare;

import com.pf.common.annotation.JsonKeep;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;

@JsonKeep
public final class BrandItemEnvelope extends BaseResponse {
   private final List<EnvelopeHeader> brandIds;

   public BrandItemEnvelope() {
      this.brandIds = Collections.emptyList();
   }

   public BrandItemEnvelope(List<EnvelopeHeader> brandIds) {
      // Keeps the given list itself, not a copy, so later changes to it show through getBrandIds.
      this.brandIds = brandIds;
   }

   public List<EnvelopeHeader> getBrandIds() {
      // Returns a read-only view, or an empty list when the field was set to null, so callers can
      // iterate without a null check.
      return this.brandIds != null ? Collections.unmodifiableList(this.brandIds) : Collections.emptyList();
   }

   @JsonKeep
   public static final class EnvelopeHeader {
      private final String brandId;
      private final BrandInfo payload;
      private final long lastModified;

      // Defaults are set here rather than inline so they stay overridable by JSON deserialization.
      EnvelopeHeader() {
         this.brandId = "";
         this.payload = new BrandInfo();
         this.lastModified = 0L;
      }

      public String getBrandId() {
         return this.brandId;
      }

      /** The id of the brand this header announces. */
      public String getId() {
         return getBrandId();
      }

      public BrandInfo getPayload() {
         return this.payload;
      }

      public long getLastModified() {
         return this.lastModified;
      }

      /** The brand image announced by the payload. */
      public Image getImage() {
         // A new Image is built on each call; a null payload yields an image whose URL is the
         // empty string.
         return new Image(this.payload != null ? this.payload.getBrandImage() : "");
      }
   }

   /** An image reference of a brand. */
   public static final class Image {
      private final String url;

      Image(String url) {
         this.url = url;
      }

      public String getUrl() {
         return this.url;
      }
   }

   @JsonKeep
   public static final class BrandInfo {
      private final String brandId;
      private final String brandName;
      private final String brandImage;
      private final String description;

      /**
       * Every string starts empty, so a payload missing a key yields an empty value rather than
       * null.
       */
      BrandInfo() {
         this.brandId = "";
         this.brandName = "";
         this.brandImage = "";
         this.description = "";
      }

      public String getBrandId() {
         return this.brandId;
      }

      public String getBrandName() {
         return this.brandName;
      }

      public String getBrandImage() {
         return this.brandImage;
      }

      public String getId() {
         return getBrandId();
      }

      public String getName() {
         return getBrandName();
      }

      public String getDescription() {
         return this.description;
      }
   }
}

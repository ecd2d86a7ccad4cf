/*
 * Holds one shop look as an immutable value: its guid, image and thumbnail URLs, in-place and
 * not-in-place action links, promotion place string and in-place flag. Gson creates instances from
 * the cached JSON through the private no-arg constructor and sets the final fields reflectively.
 * The Builder offers a separate path in code.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public class ShopItem {

    /**
     * Pairs each constant with a type name string. The promotionPlace field is a plain String, and
     * nothing here converts between the two.
     */
    public enum PromotionPlace {
        PROMOTE_NATURAL("Makeup Cam/Nature"),
        PROMOTE_COSTUME("Costume");

        private final String typeName;

        PromotionPlace(String name) {
            typeName = name;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    private final String guid;
    private final String actionImageURL;
    private final String thumbnailURL;
    private final String actionLink;
    private final String promotionPlace;
    private final boolean inplace;
    private final String notInplaceActionImageURL;
    private final String notInplaceActionLink;

    /**
     * Gson uses this constructor, so any field missing from the JSON stays an empty string or
     * false instead of null.
     */
    private ShopItem() {
        guid = "";
        actionImageURL = "";
        thumbnailURL = "";
        actionLink = "";
        promotionPlace = "";
        inplace = false;
        notInplaceActionImageURL = "";
        notInplaceActionLink = "";
    }

    /**
     * Copies the builder's values as they are, so any setter that was never called leaves its
     * field null, unlike the JSON path.
     */
    private ShopItem(Builder builder) {
        guid = builder.guid;
        actionImageURL = builder.actionImageURL;
        thumbnailURL = builder.thumbnailURL;
        actionLink = builder.actionLink;
        promotionPlace = builder.promotionPlace;
        inplace = builder.inplace;
        notInplaceActionImageURL = builder.notInplaceActionImageURL;
        notInplaceActionLink = builder.notInplaceActionLink;
    }

    public String getGuid() {
        return guid;
    }

    public String getActionImageURL() {
        return actionImageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getActionLink() {
        return actionLink;
    }

    public String getPromotionPlace() {
        return promotionPlace;
    }

    public boolean isInplace() {
        return inplace;
    }

    public String getNotInplaceActionImageURL() {
        return notInplaceActionImageURL;
    }

    public String getNotInplaceActionLink() {
        return notInplaceActionLink;
    }

    /**
     * The guid is fixed when the builder is created, and each setter returns the builder for
     * chaining. build performs no validation.
     */
    public static final class Builder {
        private final String guid;
        private String actionImageURL;
        private String thumbnailURL;
        private String actionLink;
        private String promotionPlace;
        private boolean inplace;
        private String notInplaceActionImageURL;
        private String notInplaceActionLink;

        public Builder(String guid) {
            this.guid = guid;
        }

        public Builder setActionImageURL(String actionImageURL) {
            this.actionImageURL = actionImageURL;
            return this;
        }

        public Builder setThumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
            return this;
        }

        public Builder setActionLink(String actionLink) {
            this.actionLink = actionLink;
            return this;
        }

        public Builder setPromotionPlace(String promotionPlace) {
            this.promotionPlace = promotionPlace;
            return this;
        }

        public Builder setInplace(boolean inplace) {
            this.inplace = inplace;
            return this;
        }

        public Builder setNotInplaceActionImageURL(String notInplaceActionImageURL) {
            this.notInplaceActionImageURL = notInplaceActionImageURL;
            return this;
        }

        public Builder setNotInplaceActionLink(String notInplaceActionLink) {
            this.notInplaceActionLink = notInplaceActionLink;
            return this;
        }

        public ShopItem build() {
            return new ShopItem(this);
        }
    }
}

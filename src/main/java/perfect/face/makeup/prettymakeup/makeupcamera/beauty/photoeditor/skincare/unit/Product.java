package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.ProductListResponse;

/**
 * A skin-care product as the diary shows it: from a brand's product list (with the score ranges
 * and ages it suits) or from the product query of a check; optionally tied to the concern it is
 * recommended for.
 */
public final class Product {
    /** The skin concerns a product can be recommended for. */
    public enum Type {SPOT, WRINKLE, TEXTURE, DARK_CIRCLE}

    /** The scores a product suits, both ends included. */
    public static final class ScoreRange {
        /**
         * Both ends are included: a range of 40 to 70 takes 40 and 70 but not 39 or 71.
         */
        private final int min;
        private final int max;

        ScoreRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /** Whether the score reaches the range's lower end and stays within it. */
        public boolean isAtLeast(int score) {
            return score >= min && score <= max;
        }
    }

    private final String productId;
    private final String routineId;
    private final String productName;
    private final String brandIconUrl;
    private final String imageUrl;
    private final String detailUrl;
    private final String storeUrl;
    private final String readMoreUrl;
    private final String brandId;
    private final boolean soldOut;
    private final boolean buyable;
    private final int minAge;
    private final int maxAge;
    /**
     * Always an ImmutableMap. The concern copy made by Product(Product, Type) shares it with its
     * source rather than copying it.
     */
    private final Map<Type, ScoreRange> scores;
    private final Type type;

    private Product(String productId, String routineId, String productName, String brandIconUrl, String imageUrl,
                    String detailUrl, String storeUrl, String readMoreUrl, String brandId, boolean soldOut, boolean buyable, int minAge, int maxAge,
                    Map<Type, ScoreRange> scores, Type type) {
        this.productId = productId;
        this.routineId = routineId;
        this.productName = productName;
        this.brandIconUrl = brandIconUrl;
        this.imageUrl = imageUrl;
        this.detailUrl = detailUrl;
        this.storeUrl = storeUrl;
        this.readMoreUrl = readMoreUrl;
        this.brandId = brandId;
        this.soldOut = soldOut;
        this.buyable = buyable;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.scores = scores;
        this.type = type;
    }

    /** A product of the check's product query; it carries no score ranges or ages. */
    public Product(SkinCareDaily.Product p) {
        this(p.productId, p.routineId, p.productName, p.brandImageUrl, p.imageUrl, p.detailUrl, p.findStoreUrl, p.postUrl, p.brandId,
                p.isSoldOut, p.isBuyable, 0, Integer.MAX_VALUE, ImmutableMap.<Type, ScoreRange>of(), null);
    }

    /** The same product, recommended for one concern. */
    public Product(Product p, Type type) {
        this(p.productId, p.routineId, p.productName, p.brandIconUrl, p.imageUrl, p.detailUrl, p.storeUrl, p.readMoreUrl, p.brandId,
                p.soldOut, p.buyable, p.minAge, p.maxAge, p.scores, type);
    }

    /** A product of a brand's product list; a concern without a range in the payload is left out. */
    public static Product fromPayload(ProductListResponse.ProductEnvelope envelope) {
        ProductListResponse.ProductDetail d = envelope.getPayload();
        ImmutableMap.Builder<Type, ScoreRange> scores = ImmutableMap.builder();
        ProductListResponse.SkinCareScore s = d.getSkinCareScore();
        if (s != null) {
            put(scores, Type.SPOT, s.getSpot());
            put(scores, Type.WRINKLE, s.getWrinkle());
            put(scores, Type.TEXTURE, s.getTexture());
            put(scores, Type.DARK_CIRCLE, s.getDarkCircle());
        }
        // The payload's own id wins; the envelope's id is used only when the payload has none.
        String id = d.getProductId() != null ? d.getProductId() : envelope.getProductId();
        return new Product(id, d.getRoutineId(), d.getProductName(), d.getBrandImageUrl(), d.getImageUrl(),
                d.getDetailUrl(), d.getFindStoreUrl(), d.getPostUrl(), null, d.isSoldOut(), d.isBuyable(), d.getMinAge(), d.getMaxAge(),
                scores.build(), null);
    }

    private static void put(ImmutableMap.Builder<Type, ScoreRange> scores, Type type, ProductListResponse.ScoreRange range) {
        // ImmutableMap.Builder throws at build() on a duplicate key, so each concern must be put
        // at most once.
        if (range != null) scores.put(type, new ScoreRange(range.getMinScore(), range.getMaxScore()));
    }

    public String getProductId() {
        return productId;
    }

    public String getRoutineId() {
        return routineId;
    }

    public String getProductName() {
        return productName;
    }

    public String getBrandIconUrl() {
        return brandIconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    /** The routine's article, for the tip's "read more". */
    public String getReadMoreUrl() {
        return readMoreUrl;
    }

    /** The brand's id, when the product query gave it; null for a brand's product list. */
    public String getBrandId() {
        return brandId;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public boolean isBuyable() {
        return buyable;
    }

    /** The concern this product is recommended for, or null. */
    public Type getType() {
        return type;
    }

    public boolean isAgeSuitable(int age) {
        // Both ages are included: minAge 18 and maxAge 30 suit 18 and 30 but not 31.
        return age >= minAge && age <= maxAge;
    }

    public Map<Type, ScoreRange> getScores() {
        return scores;
    }

    public Optional<ScoreRange> getScore(Type type) {
        // Absent when the product has no range for the concern, which is always the case for
        // products of the check's query.
        return Optional.fromNullable(scores.get(type));
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

/**
 * Immutable pair of a series and a type. equals and hashCode are not overridden, so two keys are
 * equal only if they are the same instance.
 */
public class SkuLogoKey {
    private final String series;
    private final String type;

    public SkuLogoKey(String series, String type) {
        this.series = series;
        this.type = type;
    }

    public String getSeries() {
        return series;
    }

    public String getType() {
        return type;
    }

    /** The series (customer) id; {@link #getSeries()}. */
    public String getSeriesId() {
        return series;
    }

    /** The second value of the pair, which the customer info response fills with the logo's image url. */
    public String getImageUrl() {
        return type;
    }
}

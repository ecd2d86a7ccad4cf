package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import java.util.Objects;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/**
 * Simple struct containing both the JSON representation and the {@link SkuMetadata} representation of a single SKU.
 */
public final class SkuRecord {

    /**
     * Both fields are required non-null at construction.
     */
    private final JSONObject json;
    private final SkuMetadata metadata;

    public SkuRecord(JSONObject json, SkuMetadata metadata) {
        this.json = Objects.requireNonNull(json);
        this.metadata = Objects.requireNonNull(metadata);
    }

    public JSONObject getJson() {
        return json;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }
}

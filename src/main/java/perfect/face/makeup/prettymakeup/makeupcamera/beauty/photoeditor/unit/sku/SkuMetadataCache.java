/*
 * Caches a pattern and a color SKU per SKU, keyed by the metadata's GUID, so metadata objects with
 * the same GUID share one entry and a later put replaces the earlier one.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

final class SkuMetadataCache {

    private final Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

    void put(SkuMetadata key, CacheEntry entry) {
        entries.put(key.getGuid(), entry);
    }

    /**
     * An entry stored as null counts as absent.
     */
    boolean contains(SkuMetadata key) {
        return entries.get(key.getGuid()) != null;
    }

    SkuController.PatternData getFirst(SkuMetadata key) {
        CacheEntry entry = entries.get(key.getGuid());
        // Returns null both when no entry exists and when the entry holds no pattern.
        return (entry != null) ? entry.first : null;
    }

    SkuController.ColorSku getSecond(SkuMetadata key) {
        CacheEntry entry = entries.get(key.getGuid());
        return (entry != null) ? entry.second : null;
    }

    void clear() {
        entries.clear();
    }

    static class CacheEntry {
        SkuController.PatternData first;
        SkuController.ColorSku second;

        CacheEntry(SkuController.PatternData first, SkuController.ColorSku second) {
            this.first = first;
            this.second = second;
        }
    }
}

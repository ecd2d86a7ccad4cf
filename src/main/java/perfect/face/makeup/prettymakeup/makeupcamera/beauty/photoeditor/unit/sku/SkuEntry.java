/*
 * An immutable entry holding an item id, a label and a sort order, filled in through its Builder.
 * Fields that are never set keep Java defaults: 0 for the longs and null for the label. Each build
 * call makes a new entry from the builder's current values, so one builder can produce several
 * entries.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

public class SkuEntry {
    public final long itemId;
    public final String label;
    public final long sortOrder;

    private SkuEntry(Builder builder) {
        this.itemId = builder.itemId;
        this.label = builder.label;
        this.sortOrder = builder.sortOrder;
    }

    public static class Builder {

        private long itemId;
        private String label;
        private long sortOrder;

        public Builder setItemId(long itemId) {
            this.itemId = itemId;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setSortOrder(long sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public SkuEntry build() {
            return new SkuEntry(this);
        }
    }
}

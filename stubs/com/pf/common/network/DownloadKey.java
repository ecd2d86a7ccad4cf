// Stands in for com.pf.common.network.DownloadKey of the vendor common library: the identity of a download (a guid,
// a name or a url).
package com.pf.common.network;

public class DownloadKey implements NetworkDownload.Key, RequestKeys.Key, com.pf.common.network.key.NetworkKey {
    /** The key of downloads that name none. */
    public static final DownloadKey DEFAULT = new DownloadKey("");

    private final String value;

    protected DownloadKey(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && value.equals(((DownloadKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + value + ")";
    }

    public static class Key extends DownloadKey {
        Key(String value) {
            super(value);
        }

        public static Key of(String value) {
            return new Key(value);
        }
    }

    public static class GuidKey extends DownloadKey {
        GuidKey(String guid) {
            super(guid);
        }

        public static GuidKey create(String guid) {
            return new GuidKey(guid);
        }

        public String getGuid() {
            return getValue();
        }
    }

    public static class Guid extends DownloadKey {
        Guid(String guid) {
            super(guid);
        }

        public static Guid create(String guid) {
            return new Guid(guid);
        }

        public String getGuid() {
            return getValue();
        }
    }

    public static final class Looks {
        private Looks() {
        }

        public static Key of(String guid) {
            return Key.of(guid);
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public static Key create(Object value) {
            return Key.of(String.valueOf(value));
        }
    }
}

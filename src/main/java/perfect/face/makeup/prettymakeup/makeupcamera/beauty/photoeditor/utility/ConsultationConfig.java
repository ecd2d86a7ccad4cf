package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

/** The consultation configuration that the server last sent, kept in memory. */
public final class ConsultationConfig {
    private ConsultationConfig() {
    }

    /** The in-memory copy of the configuration (JSON); cleared when the user's purchases change. */
    public static final class Cache {
        /**
         * volatile makes a put or clear on one thread visible to readers on others. There is no
         * lock, so when a put and a clear race, whichever runs last wins.
         */
        private static volatile String config;

        private Cache() {
        }

        /** The kept configuration, or null when none is kept. */
        public static String getConfig() {
            return config;
        }

        public static void putConfig(String value) {
            config = value;
        }

        /** Drops the kept configuration, so that the next reader fetches it again. */
        public static void clearConfig() {
            config = null;
        }
    }
}

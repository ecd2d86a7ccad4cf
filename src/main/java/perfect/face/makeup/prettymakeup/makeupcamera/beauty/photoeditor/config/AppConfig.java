package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.config;

/** App-wide settings that the editor panels read (one shared instance). */
public final class AppConfig {

    /**
     * Created eagerly. The private constructor keeps this the only instance.
     */
    public static final AppConfig INSTANCE = new AppConfig();

    /** Hair detection keeps the mask found earlier for the same image; it runs again only when none was found. */
    private final HairDetectOptions hairDetectOptions = new HairDetectOptions(false);

    private AppConfig() {
    }

    public HairDetectOptions getHairDetectOptions() {
        return hairDetectOptions;
    }

    /** How the hair mask is detected before hair dye or a wig is applied. */
    public static final class HairDetectOptions {
        private final boolean forceDetect;

        /**
         * Fixed at creation. The shared instance is built with false, and nothing here changes it.
         */
        public HairDetectOptions(boolean forceDetect) {
            this.forceDetect = forceDetect;
        }

        /** True: detect again even when the hair of this image was found before. */
        public boolean isForceDetect() {
            return forceDetect;
        }
    }
}

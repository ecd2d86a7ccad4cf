package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.DisplayNameResolver;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

/**
 * Immutable set of options for one SKU task, built through SkuTaskParamsBuilder; fields are read
 * directly by classes in this package.
 */
public class SkuTaskParams {

    /**
     * Read from CommonParams at construction time, not copied from the builder, so every instance
     * takes the current source.
     */
    final String source = CommonParams.getSource();
    final boolean preview;
    final boolean previewOnly;
    final boolean useCache;
    final boolean forceRefresh;
    final boolean requireNetwork;
    final boolean silent;
    /** Whether SKUs are taken whatever their release status (e.g. unreleased ones of a demo). */
    final boolean ignoreStatus;
    final NetworkTaskManager.TaskPriority priority;
    final String displayName;
    final String type;
    /**
     * The app language when the params were made; SkuManager2 drops results of an earlier one.
     */
    final String requestLanguage = CommonParams.getCurrentLanguage();
    final boolean filterGenericSkus = false;
    final String tag = "";
    final String scope = "";
    final String origin = "";

    private SkuTaskParams(SkuTaskParamsBuilder builder) {
        preview = builder.preview;
        previewOnly = builder.previewOnly;
        useCache = builder.useCache;
        forceRefresh = builder.forceRefresh;
        requireNetwork = builder.requireNetwork;
        silent = builder.silent;
        ignoreStatus = builder.ignoreStatus;
        priority = builder.priority;
        displayName = builder.displayName;
        type = builder.type;
    }

    /**
     * Copies params with only the display name replaced.
     */
    static SkuTaskParams withDisplayName(SkuTaskParams params, final String displayName) {
        return new SkuTaskParamsBuilder()
                .preview(params.preview)
                .previewOnly(params.previewOnly)
                .useCache(params.useCache)
                .forceRefresh(params.forceRefresh)
                .priority(params.priority)
                .requireNetwork(params.requireNetwork)
                .silent(params.silent)
                .setIgnoreStatus(params.ignoreStatus)
                .displayName(displayName)
                .type(params.type)
                .build();
    }

    /**
     * Defaults: useCache true, priority NORMAL, type "DOWNLOAD", every other flag false, and the
     * display name resolved when the builder is created.
     */
    public static final class SkuTaskParamsBuilder {
        private boolean preview;
        private boolean previewOnly;
        private boolean forceRefresh;
        private boolean requireNetwork;
        private boolean silent;
        private boolean ignoreStatus;
        private boolean useCache = true;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        /**
         * Resolved once per builder instance, so a builder kept across a display name change holds
         * the earlier value.
         */
        private String displayName = DisplayNameResolver.resolve();
        private String type = "DOWNLOAD";

        public SkuTaskParamsBuilder preview(boolean preview) {
            this.preview = preview;
            return this;
        }

        public SkuTaskParamsBuilder previewOnly(boolean previewOnly) {
            this.previewOnly = previewOnly;
            return this;
        }

        public SkuTaskParamsBuilder useCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public SkuTaskParamsBuilder forceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public SkuTaskParamsBuilder priority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public SkuTaskParamsBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
            return priority(priority);
        }

        /** Asks for fresh data from the server instead of the cached one. */
        public SkuTaskParamsBuilder setForceUpdate(boolean forceUpdate) {
            return forceRefresh(forceUpdate);
        }

        /** Downloads again from the server even when the data is cached. */
        public SkuTaskParamsBuilder setForceDownload(boolean forceDownload) {
            return forceRefresh(forceDownload);
        }

        /**
         * A download for a link that returns to the app that opened it: the SKU is tried on
         * (applied as a preview) rather than added for good.
         */
        public SkuTaskParamsBuilder setBackTarget(boolean hasBackTarget) {
            return preview(hasBackTarget);
        }

        /**
         * A download for an exclusive campaign or a consultation: like the exclusive mode's own
         * downloads, it asks the server for fresh data.
         */
        public SkuTaskParamsBuilder setExclusive(boolean exclusive) {
            return exclusive ? forceRefresh(true) : this;
        }

        public SkuTaskParamsBuilder requireNetwork(boolean requireNetwork) {
            this.requireNetwork = requireNetwork;
            return this;
        }

        public SkuTaskParamsBuilder silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public SkuTaskParamsBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /** The language the SKUs are taken in; {@link #displayName}. */
        public SkuTaskParamsBuilder setLanguage(String language) {
            return displayName(language);
        }

        /** Takes the SKUs whatever their release status, so that their date window is not checked. */
        public SkuTaskParamsBuilder setIgnoreStatus(boolean ignoreStatus) {
            this.ignoreStatus = ignoreStatus;
            return this;
        }

        public SkuTaskParamsBuilder type(String value) {
            this.type = value;
            return this;
        }

        public SkuTaskParams build() {
            return new SkuTaskParams(this);
        }
    }
}

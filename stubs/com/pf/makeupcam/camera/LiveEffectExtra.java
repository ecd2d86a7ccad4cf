// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import java.util.ArrayList;
import java.util.List;

/** Extra data that goes with a live effect: the SKUs and the items applied. */
public class LiveEffectExtra {

    private final List<String> skuGuids;
    private final List<?> items;

    LiveEffectExtra(List<String> skuGuids, List<?> items) {
        this.skuGuids = new ArrayList<>(skuGuids);
        this.items = new ArrayList<>(items);
    }

    public static LiveEffectExtra fromSkus(List<String> skuGuids, List<?> items) {
        return new LiveEffectExtra(skuGuids, items);
    }

    public static class Builder {

        private LiveEffectExtra extra;

        public Builder set(LiveEffectExtra extra) {
            this.extra = extra;
            return this;
        }

        public LiveEffectExtra build() {
            return extra;
        }
    }
}

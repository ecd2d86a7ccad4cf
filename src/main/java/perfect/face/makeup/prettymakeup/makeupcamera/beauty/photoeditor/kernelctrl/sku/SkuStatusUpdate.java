package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.common.annotation.JsonKeep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Kept for JSON mapping: the SKU sets (by their language name) whose status the last query
 * brought up to date. The no-argument constructor yields an empty list.
 */
@JsonKeep
public final class SkuStatusUpdate {

    private final Collection<String> skus;

    public SkuStatusUpdate() {
        skus = Collections.emptyList();
    }

    SkuStatusUpdate(Collection<String> skus) {
        // The caller's collection is copied, so its later changes do not reach this list; null
        // becomes empty.
        this.skus = skus == null ? Collections.<String>emptyList() : new ArrayList<>(skus);
    }

    /** True when every one of the given sets is in the list; an empty request is always met. */
    public boolean hasSkus(Collection<String> names) {
        // A null request also counts as met, and so does an empty one, since containsAll of
        // nothing is true.
        return names == null || skus.containsAll(names);
    }
}

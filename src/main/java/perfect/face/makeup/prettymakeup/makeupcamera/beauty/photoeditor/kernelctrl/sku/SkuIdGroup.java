/*
 * Holds a group of SKU ids. isMultiple is true only for more than one id, so EMPTY and single-id
 * groups give false.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

public final class SkuIdGroup {
    final static SkuIdGroup EMPTY = new SkuIdGroup(Collections.<String>emptyList());
    private final Collection<String> skuIds;

    public SkuIdGroup(final Collection<String> skuIds) {
        this.skuIds = skuIds;
    }

    boolean isMultiple() {
        return !CollectionUtils.isEmpty(skuIds) && skuIds.size() > 1;
    }
}

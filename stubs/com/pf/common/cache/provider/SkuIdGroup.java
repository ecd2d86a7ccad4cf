// Stands in for com.pf.common.cache.provider.SkuIdGroup of the vendor common library: a keyed cache of json kept in the
// preferences the subclass creates.
package com.pf.common.cache.provider;

import com.pf.common.cache.core.JsonCache;

public abstract class SkuIdGroup extends JsonCache {
}

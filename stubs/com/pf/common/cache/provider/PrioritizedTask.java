// Stands in for com.pf.common.cache.provider.PrioritizedTask of the vendor common library: a keyed cache of text kept in the
// preferences the subclass creates.
package com.pf.common.cache.provider;

import com.pf.common.cache.core.ObjectCache;

public abstract class PrioritizedTask extends ObjectCache {
}

// Stands in for com.pf.common.cache.provider.SkuRequest of the vendor common library: a keyed cache of JSON objects
// kept in the preferences the subclass creates, whose entries expire after the periods the subclass sets.
package com.pf.common.cache.provider;

public abstract class SkuRequest extends SkuIdGroup {
}

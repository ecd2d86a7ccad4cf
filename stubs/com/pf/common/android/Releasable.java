// Stands in for com.pf.common.android.Releasable of the vendor common library: something that holds resources to free.
package com.pf.common.android;

public interface Releasable {
    void release();
}

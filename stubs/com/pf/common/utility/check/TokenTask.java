// Stands in for com.pf.common.utility.check.TokenTask of the vendor common library: a condition asked before work runs.
package com.pf.common.utility.check;

public interface TokenTask {
    /** True while the work guarded by this token may still run (e.g. its activity is alive). */
    boolean pass();
}

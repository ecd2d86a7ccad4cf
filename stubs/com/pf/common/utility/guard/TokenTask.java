// Stands in for com.pf.common.utility.guard.TokenTask of the vendor common library: a condition asked before work runs.
package com.pf.common.utility.guard;

public interface TokenTask extends com.pf.common.utility.check.TokenTask {
}

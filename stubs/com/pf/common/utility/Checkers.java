// Stands in for com.pf.common.utility.Checkers of the vendor common library: holder of the token type.
package com.pf.common.utility;

public final class Checkers {
    private Checkers() {
    }

    public interface TokenTask extends com.pf.common.utility.check.TokenTask {
    }
}

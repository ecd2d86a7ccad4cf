// Stands in for com.pf.common.utility.FragmentUtils of the vendor common library: fragment liveness tokens.
package com.pf.common.utility;

import android.support.v4.app.Fragment;

public final class FragmentUtils {
    private FragmentUtils() {
    }

    public static PromisedTaskUtils.TokenTask from(Fragment f) {
        return PromisedTaskUtils.forFragment(f);
    }
}

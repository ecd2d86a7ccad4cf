// Stands in for com.pf.common.utility.ClickGuard of the vendor common library: click listeners that run only while a
// token passes.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public final class ClickGuard {
    private ClickGuard() {
    }

    public static PromisedTaskUtils.TokenTask forActivity(Activity a) {
        return PromisedTaskUtils.forActivity(a);
    }

    public static PromisedTaskUtils.TokenTask forFragment(Fragment f) {
        return PromisedTaskUtils.forFragment(f);
    }

    public static PromisedTaskUtils.TokenTask allOf(com.pf.common.utility.check.TokenTask... t) {
        return PromisedTaskUtils.combine(t);
    }

    public static View.OnClickListener wrap(com.pf.common.utility.check.TokenTask token, View.OnClickListener l) {
        return PermissionChecker.wrap(token, l);
    }

    /** Lets a click through only when the view is attached to a window. */
    public static View.OnClickListener wrap(final View.OnClickListener l) {
        return v -> {
            if (v.isAttachedToWindow()) {
                l.onClick(v);
            }
        };
    }
}

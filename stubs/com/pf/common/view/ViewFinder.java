// Stands in for com.pf.common.view.ViewFinder of the vendor common library: a null-checked view.
package com.pf.common.view;

import android.view.View;

public final class ViewFinder {
    private ViewFinder() {
    }

    /** The view; throws when it is null. */
    public static View from(View view) {
        if (view == null) {
            throw new NullPointerException("view is null");
        }
        return view;
    }
}

// Stands in for com.pf.common.utility.ViewFinder of the vendor common library: finds views by id.
package com.pf.common.utility;

import android.view.View;

public final class ViewFinder {
    private ViewFinder() {
    }

    /** The view with the id under the root; throws when there is none. */
    public static View find(View root, Integer id) {
        View v = root.findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("No view with id " + id);
        }
        return v;
    }
}

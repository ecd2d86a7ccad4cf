// Stand-in for the social (beauty circle) SDK RecyclerViewUtils (not rebuilt): RecyclerView helpers.
package com.cyberlink.beautycircle.utility;

import android.support.v7.widget.RecyclerView;

public final class RecyclerViewUtils {
    private RecyclerViewUtils() {
    }

    public static void scrollToPosition(RecyclerView view, int position) {
        if (view != null && position >= 0) {
            view.scrollToPosition(position);
        }
    }
}

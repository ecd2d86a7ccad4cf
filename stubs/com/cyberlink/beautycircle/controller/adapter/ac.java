// Stand-in for the social (beauty circle) SDK ac (not rebuilt): list decorations.
package com.cyberlink.beautycircle.controller.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class ac {
    private ac() {
    }

    /** Spaces the items of a list by a dimension resource on every side. */
    public static class d extends RecyclerView.ItemDecoration {
        private final int spacingResId;

        public d(int spacingResId) {
            this.spacingResId = spacingResId;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int space = view.getResources().getDimensionPixelSize(spacingResId) / 2;
            outRect.set(space, space, space, space);
        }
    }
}

// Stand-in for the social (beauty circle) SDK EndlessProgressItem (not rebuilt): the row shown at the end of a list while more is loaded.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

public class EndlessProgressItem extends AbstractFlexibleItem<RecyclerView.ViewHolder> {
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    /** A plain one-line row. */
    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, RecyclerView.ViewHolder holder, int position,
                               List<Object> payloads) {
    }
}

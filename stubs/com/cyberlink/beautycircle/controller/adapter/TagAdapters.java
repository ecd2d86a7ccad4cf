// Stand-in for the social (beauty circle) SDK TagAdapters (not rebuilt): the list of a post's tags.
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public final class TagAdapters {
    private TagAdapters() {
    }

    /** One text row per tag. */
    public static class TagListAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
        private final List<String> tags;

        public TagListAdapter(Context context, List<String> tags) {
            this.tags = tags;
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SimpleViewHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tags.get(position));
        }

        @Override
        public int getItemCount() {
            return tags != null ? tags.size() : 0;
        }
    }
}

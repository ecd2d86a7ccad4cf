// Stand-in for the social (beauty circle) SDK BaseViewHolder (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}

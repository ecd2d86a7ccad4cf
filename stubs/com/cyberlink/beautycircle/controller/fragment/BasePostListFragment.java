// Stand-in for the social (beauty circle) SDK BasePostListFragment (not rebuilt): a page built around a list of posts, with a footer and pull-to-refresh.
package com.cyberlink.beautycircle.controller.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.adapter.PfBasePostListAdapter;

public class BasePostListFragment extends PageFragment {
    /** Told of touches on the list's posts. */
    public static class TouchCallback {
    }

    protected AbsListView pullListView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected View footerView;
    protected PfBasePostListAdapter listAdapter;
    protected boolean customHeader;
    private LayoutInflater inflater;
    private Integer footerLayout;

    /**
     * Finds the list and the refresh layout in {@code root} and adds the footer inflated from
     * {@code footerLayout} to the list.
     */
    protected void initListView(LayoutInflater inflater, View root, View header, Integer footerLayout) {
        this.inflater = inflater;
        this.footerLayout = footerLayout;
        pullListView = find(root, AbsListView.class);
        swipeRefreshLayout = find(root, SwipeRefreshLayout.class);
        if (header != null && pullListView instanceof ListView) {
            ((ListView) pullListView).addHeaderView(header, null, false);
        }
        setupFooter();
        if (pullListView instanceof ListView) {
            // No posts without the service: an empty list, so that the headers and the footer show.
            ((ListView) pullListView).setAdapter(new android.widget.ArrayAdapter<Object>(root.getContext(), 0));
        }
    }

    /** Inflates the footer and adds it below the list. */
    public void setupFooter() {
        if (footerLayout == null || !(pullListView instanceof ListView)) {
            return;
        }
        footerView = inflater.inflate(footerLayout, pullListView, false);
        ((ListView) pullListView).addFooterView(footerView, null, false);
    }

    protected void setListActive(boolean active) {
        if (listAdapter != null) {
            listAdapter.setLoadEnabled(active);
        }
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

// Stand-in for the social (beauty circle) SDK PfBasePostListAdapter (not rebuilt): a list adapter of posts; with no service there are no posts to load.
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.fragment.BasePostListFragment;
import com.cyberlink.beautycircle.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PfBasePostListAdapter extends BaseAdapter {
    /** Follow state by user id, as the user changed it on this list. */
    public final Map<Long, Boolean> followStates = new HashMap<>();
    /** Ids of the posts the user has seen. */
    public final Set<Long> viewedPostIds = new LinkedHashSet<>();
    public boolean needReload;
    private final List<Post> posts = new ArrayList<>();
    private boolean loadEnabled;

    public PfBasePostListAdapter(Activity activity, ListView listView, int itemLayout, String listType, String source,
                                 BasePostListFragment.TouchCallback touchCallback) {
        if (listView != null) {
            listView.setAdapter(this);
        }
    }

    public void setLoadEnabled(boolean enabled) {
        loadEnabled = enabled;
    }

    /** Asks for the first page of posts; there is no service, so the list stays empty. */
    public void loadFirstPage() {
        needReload = false;
        Log.d("PfBasePostListAdapter", "loadFirstPage: no service, no posts");
    }

    public void resumeQuery() {
        if (loadEnabled && needReload) {
            loadFirstPage();
        }
    }

    public void clearPosts() {
        posts.clear();
        notifyDataSetChanged();
    }

    public void updateFollowState(long userId, boolean follow) {
        followStates.put(userId, follow);
    }

    public void refreshViews() {
        notifyDataSetChanged();
    }

    public void refreshImpression() {
    }

    public boolean isImpressionEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new IllegalStateException("no posts are ever held");
    }
}

// Stand-in for the social (beauty circle) SDK FollowingPostListAdapter (not rebuilt): the list of posts from followed users.
package com.cyberlink.beautycircle.controller.adapter;

import android.app.Activity;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.fragment.BasePostListFragment;

public class FollowingPostListAdapter extends PfBasePostListAdapter {
    public FollowingPostListAdapter(Activity activity, ListView listView, int itemLayout, String listType, String source,
                                    BasePostListFragment.TouchCallback touchCallback) {
        super(activity, listView, itemLayout, listType, source, touchCallback);
    }
}

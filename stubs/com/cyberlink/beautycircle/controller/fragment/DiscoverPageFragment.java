// Stand-in for the social (beauty circle) SDK DiscoverPageFragment (not rebuilt): the discover page, here without a feed; it keeps the scroll counters the app reads.
package com.cyberlink.beautycircle.controller.fragment;

public class DiscoverPageFragment extends ArcMenuPageFragment {
    public long releaseTouchCount;
    public long directScrollCount;
    private int scrollDepth;
    private int scrollCount;

    public int getScrollDepth() {
        return scrollDepth;
    }

    public int getScrollCount() {
        return scrollCount;
    }

    public void onLeavePage() {
        scrollDepth = 0;
        scrollCount = 0;
    }
}

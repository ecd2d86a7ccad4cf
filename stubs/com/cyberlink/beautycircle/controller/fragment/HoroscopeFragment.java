// Stand-in for the social (beauty circle) SDK HoroscopeFragment (not rebuilt): the daily horoscope card; with no service it has nothing to show and says so.
package com.cyberlink.beautycircle.controller.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter;
import com.pf.common.AppContextHolder;

public class HoroscopeFragment extends Fragment {
    private static final String PREFS = "bc_horoscope";

    private Runnable onShowListener;
    private Runnable onShowAllListener;
    private Runnable onEmptyListener;
    private HoroscopeAdapter.OnItemClickListener onItemClickListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private boolean expanded;

    private static SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the user skipped the horoscope; never, as it never showed. */
    public static boolean isSkipped() {
        return prefs().getBoolean("skipped", false);
    }

    /** When the horoscope last showed; 0, as it never did. */
    public static long getTimestamp() {
        return prefs().getLong("timestamp", 0L);
    }

    public void setOnShowListeners(Runnable onShow, Runnable onShowAll) {
        onShowListener = onShow;
        onShowAllListener = onShowAll;
    }

    public void setOnEmptyListener(Runnable listener) {
        onEmptyListener = listener;
    }

    public void setOnItemClickListener(HoroscopeAdapter.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Runs the action now: an empty horoscope is ready at once. */
    public void runWhenReady(Runnable action) {
        action.run();
    }

    /** The horoscope holds no pages, so it has no adapter. */
    public HoroscopeAdapter getAdapter() {
        return null;
    }

    public void onParentScroll() {
    }

    /** Loads again: there is still nothing, so the empty listener is told. */
    public void refresh() {
        if (onEmptyListener != null) {
            onEmptyListener.run();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }
}

// Stand-in for the social (beauty circle) SDK BottomBarFragment (not rebuilt): the main tab bar, here as an empty bar that forwards tab choices.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomBarFragment extends Fragment {
    public enum Tab {
        Home, Search, Shop, Add, Notifications, Me
    }

    public interface OnTabSelectListener {
        boolean onTabSelect(Tab tab);
    }

    /** Set when the user tapped a tab; the app reads and clears it. */
    public boolean tabClicked;
    private OnTabSelectListener onTabSelectListener;
    private boolean addTabEnabled;
    private Runnable cameraAction;
    private Runnable launcherAction;

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    /** The actions of the Add tab: one opens the camera, the other the launcher page. */
    public void setAddTabActions(boolean enabled, Runnable cameraAction, Runnable launcherAction) {
        this.addTabEnabled = enabled;
        this.cameraAction = cameraAction;
        this.launcherAction = launcherAction;
    }

    /** Selects a tab as if tapped, asking the listener first when {@code notify} is set. */
    public void selectTab(Tab tab, boolean notify) {
        if (notify && onTabSelectListener != null) {
            onTabSelectListener.onTabSelect(tab);
        }
    }

    /** The bar shows no tab buttons here: an empty strip (a layout's fragment tag needs a view). */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The bar has no badges or counters to refresh here. */
    public void refresh() {
    }
}

// Stand-in for the social (beauty circle) SDK PageFragment (not rebuilt): a page of the main tabs, told when its tab is shown and hidden.
package com.cyberlink.beautycircle.controller.fragment;

import android.support.v4.app.Fragment;

public class PageFragment extends Fragment {
    /** Whether this page's tab is the selected one. */
    protected boolean tabSelected;
    /** True until the page's tab is selected for the first time. */
    protected boolean firstSelection = true;

    public void onTabSelected(int position) {
        tabSelected = true;
    }

    public void onTabUnselected() {
        tabSelected = false;
        firstSelection = false;
    }

    /** A tab shown before the page has its view; it is selected when the page starts. */
    private int pendingPosition = -1;

    public void onTabShown(int position) {
        if (getView() == null) {
            pendingPosition = position;
            return;
        }
        onTabSelected(position);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pendingPosition >= 0) {
            int position = pendingPosition;
            pendingPosition = -1;
            onTabSelected(position);
        }
    }

    public void onTabHidden() {
        pendingPosition = -1;
        onTabUnselected();
    }

    /** Reloads the page's content; a placeholder page has none. */
    public void reload() {
    }
}

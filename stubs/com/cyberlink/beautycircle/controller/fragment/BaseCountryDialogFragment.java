// Stand-in for the social (beauty circle) SDK BaseCountryDialogFragment (not rebuilt): a country picker whose subclass makes the adapter.
package com.cyberlink.beautycircle.controller.fragment;

import android.widget.ListAdapter;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;

public class BaseCountryDialogFragment extends CountryPickerFragment {
    protected CountryAdapter adapter;

    /** Sets {@link #adapter}; called when the list is made. */
    protected void initAdapter() {
    }

    @Override
    protected ListAdapter getListAdapter() {
        initAdapter();
        return adapter;
    }
}

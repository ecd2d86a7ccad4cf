// Stand-in for the social (beauty circle) SDK CountryPickerFragment (not rebuilt): a list of countries to pick from; shown in place or as a dialog.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyberlink.beautycircle.model.Country;

public class CountryPickerFragment extends DialogFragment {
    private AdapterView.OnItemClickListener onItemClickListener;
    private Country activatedCountry;
    private ListView listView;

    /** The row the user taps becomes the activated country, then the listener hears of it. */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        onItemClickListener = (parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            activatedCountry = item instanceof Country ? (Country) item : null;
            listener.onItemClick(parent, view, position, id);
        };
        if (listView != null) {
            listView.setOnItemClickListener(onItemClickListener);
        }
    }

    /** The country the user picked, or null. */
    public Country getActivatedCountry() {
        return activatedCountry;
    }

    public void resetSelection() {
        activatedCountry = null;
        if (listView != null) {
            listView.clearChoices();
        }
    }

    /** The list's adapter; none by default. */
    protected ListAdapter getListAdapter() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(getListAdapter());
        return listView;
    }
}

// Stand-in for the social (beauty circle) SDK CountryPickerFragment (not rebuilt): a list of countries to pick from; shown in place or as a dialog.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.model.Country;
import com.pf.common.utility.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

    /** The code of the country marked as the current one (argument BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE), or null. */
    private String getPreActivatedCode() {
        return getArguments() != null ? getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE") : null;
    }

    private boolean getFlag(String key) {
        return getArguments() != null && getArguments().getBoolean(key, false);
    }

    /** The list's adapter: every country that java.util.Locale knows, named in the current language. */
    protected ListAdapter getListAdapter() {
        Locale display = LocaleHelper.getCurrentLocale();
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(new Locale(display.getLanguage(), code), display));
        }
        return new CountryAdapter(getActivity(), countries, getPreActivatedCode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        listView.setOnItemClickListener(onItemClickListener);
        final ListAdapter adapter = getListAdapter();
        if (getFlag("BUNDLE_KEY_SHOW_SEARCH_BAR") && adapter instanceof Filterable) {
            EditText search = new EditText(inflater.getContext());
            search.setId(android.R.id.input);
            search.setSingleLine(true);
            search.setHint(android.R.string.search_go);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ((Filterable) adapter).getFilter().filter(s);
                }
            });
            root.addView(search, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // The current country heads the list, marked, when the arguments ask for it.
        String current = getPreActivatedCode();
        if (getFlag("BUNDLE_KEY_SHOW_CURRENT_COUNTRY") && !TextUtils.isEmpty(current)) {
            Locale display = LocaleHelper.getCurrentLocale();
            Country country = new Country(new Locale(display.getLanguage(), current), display);
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, listView, false);
            row.setText(country.toString());
            row.setChecked(true);
            listView.addHeaderView(row, country, true);
        }
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }
}

// Stand-in for the social (beauty circle) SDK CountryAdapter (not rebuilt): a list adapter of countries by name, one line each, the activated one marked.
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.cyberlink.beautycircle.model.Country;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Object> {
    private final String activatedCountry;

    public CountryAdapter(Context context, List<?> countries, String activatedCountry) {
        super(context, android.R.layout.simple_list_item_single_choice, sortedByName(countries));
        this.activatedCountry = activatedCountry;
    }

    private static List<Object> sortedByName(List<?> countries) {
        List<Object> sorted = new ArrayList<Object>(countries);
        final Collator collator = Collator.getInstance();
        Collections.sort(sorted, (a, b) -> collator.compare(a.toString(), b.toString()));
        return sorted;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Object item = getItem(position);
        ((CheckedTextView) view).setChecked(item instanceof Country && ((Country) item).getCode().equalsIgnoreCase(activatedCountry));
        return view;
    }
}

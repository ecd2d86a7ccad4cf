// Stand-in for the social (beauty circle) SDK CountryAdapter (not rebuilt): a list adapter of countries, one line each.
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Object> {
    private final String activatedCountry;

    @SuppressWarnings("unchecked")
    public CountryAdapter(Context context, List<?> countries, String activatedCountry) {
        super(context, android.R.layout.simple_list_item_1, (List<Object>) countries);
        this.activatedCountry = activatedCountry;
    }
}

// Stand-in for the social (beauty circle) SDK Country (not rebuilt): a country of the picker, named in a display locale.
package com.cyberlink.beautycircle.model;

import java.util.Locale;

public class Country {
    private final Locale locale;
    private final Locale displayLocale;

    public Country(Locale locale, Locale displayLocale) {
        this.locale = locale;
        this.displayLocale = displayLocale;
    }

    /** The ISO country code. */
    public String getCode() {
        return locale.getCountry();
    }

    /** The country's name in the display locale, as the picker's rows show it. */
    @Override
    public String toString() {
        return locale.getDisplayCountry(displayLocale);
    }
}

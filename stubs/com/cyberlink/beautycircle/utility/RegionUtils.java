// Stand-in for the social (beauty circle) SDK RegionUtils (not rebuilt): region helpers.
package com.cyberlink.beautycircle.utility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class RegionUtils {
    /** The member states of the European Union, by ISO 3166 code. */
    private static final Set<String> EU = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE"));

    private RegionUtils() {
    }

    public static boolean isEU(String countryCode) {
        return countryCode != null && EU.contains(countryCode.toUpperCase(Locale.US));
    }
}

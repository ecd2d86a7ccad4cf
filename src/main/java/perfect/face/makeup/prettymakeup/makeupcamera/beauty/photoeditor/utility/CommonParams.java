package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Country;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.TagLogger;
import com.pf.common.utility.UrlBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The country and language the requests and events carry. The user may pick a country (consultation
 * settings, account locale); until then the device's country is used.
 */
public final class CommonParams {
    private static final TagLogger prefs = new TagLogger("YMK_COMMON_PARAMS");
    private static final String KEY_COUNTRY = "COUNTRY_CODE";
    private static final String KEY_LANGUAGE = "LOCALE_LANGUAGE";

    /** Where the current requests come from (e.g. a campaign or deep link); "" for the app itself. */
    private static volatile String source = "";

    private CommonParams() {
    }

    /** The source that sku and template requests carry; "" when none was set. */
    public static String getSource() {
        return source;
    }

    public static void setSource(String value) {
        // null is kept as "" so that getSource never answers null.
        source = value != null ? value : "";
    }

    /** The country the user picked, or "" when none was picked. */
    public static String getCountryCode() {
        return prefs.getString(KEY_COUNTRY, "");
    }

    /** The country in use: the one picked, else the device's. */
    public static String getCountry() {
        final String code = getCountryCode();
        // This falls back to the device's default locale, not the app's chosen language.
        return TextUtils.isEmpty(code) ? Locale.getDefault().getCountry() : code;
    }

    public static void setCountry(Country country) {
        // The app language at the moment of picking is stored with the country, and
        // getLocaleLanguage keeps answering it after the app language changes. A null country
        // stores "", which sends getCountry back to the device's country.
        prefs.putString(KEY_COUNTRY, country != null ? country.getCode() : "");
        prefs.putString(KEY_LANGUAGE, LocaleHelper.getCurrentLocale().getLanguage());
    }

    /** The language stored with the picked country, else the app's. */
    public static String getLocaleLanguage() {
        final String language = prefs.getString(KEY_LANGUAGE, "");
        return TextUtils.isEmpty(language) ? LocaleHelper.getCurrentLocale().getLanguage() : language;
    }

    public static String getLocaleCountry() {
        return getCountry();
    }

    /** The name of the country in use, in the app's language. */
    public static String getCountryName() {
        // A locale with only a country, e.g. "JP" shown in English, gives "Japan".
        return new Locale("", getCountry()).getDisplayCountry(LocaleHelper.getCurrentLocale());
    }

    /** The app's language, e.g. "en_US". */
    public static String getCurrentLanguage() {
        return LocaleHelper.getLocaleParam();
    }

    /** Splits "en_US" (or "en-US") into language and country; null when it is not of that form. */
    public static String[] splitCountryCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        // "en_US" gives ["en", "US"]. "zh-Hant-TW" has three parts and gives null. "en_" splits to
        // ["en"] because trailing empty strings are dropped, so it gives null. "_US" gives null
        // through the empty check.
        final String[] parts = code.split("[_-]");
        if (parts.length != 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
            return null;
        }
        return parts;
    }

    /** Every ISO country, named in the app's language. */
    public static ListenableFuture<List<Country>> getCountries() {
        final Locale display = LocaleHelper.getCurrentLocale();
        final List<Country> countries = new ArrayList<>();
        // These are the two-letter ISO codes. The list is built on the calling thread, and the
        // future is already complete when returned.
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(new Locale(display.getLanguage(), code), display));
        }
        return Futures.immediateFuture(countries);
    }

    /** Adds the country in use to the request under the given key. */
    public static void addCountry(UrlBuilder builder, String key) {
        builder.addParameter(key, getCountry());
    }
}

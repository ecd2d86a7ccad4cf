package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

/**
 * The language in which SKUs are queried and downloaded. The default setting names no language, so
 * the server's language for the device applies.
 */
public final class LanguageSetting {

    public static final LanguageSetting DEFAULT = new LanguageSetting("");

    private final String language;

    public LanguageSetting(String language) {
        // A null language is stored as "", so getLanguage never returns null and a null language
        // counts as the default.
        this.language = language == null ? "" : language;
    }

    /** No language of its own is set. */
    public boolean isDefault() {
        return TextUtils.isEmpty(language);
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return isDefault() ? "default" : language;
    }
}

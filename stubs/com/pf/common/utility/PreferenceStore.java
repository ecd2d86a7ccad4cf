// Stands in for com.pf.common.utility.PreferenceStore of the vendor common library: a named SharedPreferences file.
package com.pf.common.utility;

import java.util.Collection;

public class PreferenceStore extends TagLogger {
    public PreferenceStore(String name) {
        super(name);
    }

    /** Removes the keys. */
    public void remove(String key, String... more) {
        Editor e = edit().remove(key);
        for (String k : more) {
            e.remove(k);
        }
        e.apply();
    }

    @Override
    public void removeKeys(Collection<String> keys) {
        super.removeKeys(keys);
    }
}

// Stands in for com.pf.common.android.PreferenceFiles of the vendor common library: the app's SharedPreferences files.
package com.pf.common.android;

import com.pf.common.AppContext;

import java.io.File;

public final class PreferenceFiles {
    private PreferenceFiles() {
    }

    /** The files of the app's shared_prefs folder (empty when there is none). */
    public static File[] listAll() {
        File dir = new File(AppContext.get().getApplicationInfo().dataDir, "shared_prefs");
        File[] files = dir.listFiles();
        return files != null ? files : new File[0];
    }
}

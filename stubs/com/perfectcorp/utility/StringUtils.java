// Stand-in for the vendor service SDK StringUtils (not rebuilt): string helpers.
package com.perfectcorp.utility;

import java.io.File;

public final class StringUtils {
    private StringUtils() {
    }

    public static String joinPath(String folder, String name) {
        return new File(folder, name).getPath();
    }
}

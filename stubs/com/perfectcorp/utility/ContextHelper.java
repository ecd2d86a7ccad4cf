// Stand-in for the vendor service SDK ContextHelper (not rebuilt): wraps the context the service's helpers take.
package com.perfectcorp.utility;

import android.content.Context;

public final class ContextHelper {
    private final Context context;

    private ContextHelper(Context context) {
        this.context = context;
    }

    public static ContextHelper from(Context context) {
        return new ContextHelper(context.getApplicationContext());
    }
}

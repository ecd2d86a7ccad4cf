// Stand-in for the ad SDK AdConfig (not rebuilt): the ad settings the app fills in; no ad is ever loaded.
package com.pfAD;

import android.content.Context;

public class AdConfig {
    protected static boolean isExternalPackage;
    protected static Context context;
}

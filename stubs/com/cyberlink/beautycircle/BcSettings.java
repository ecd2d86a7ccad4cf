// Stand-in for the social (beauty circle) SDK BcSettings (not rebuilt): its preferences are a private local store.
package com.cyberlink.beautycircle;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContextHolder;

public final class BcSettings {
    private BcSettings() {
    }

    public static SharedPreferences getPreferences() {
        return AppContextHolder.getContext().getSharedPreferences("bc_BcSettings", Context.MODE_PRIVATE);
    }
}

// Stand-in for the social (beauty circle) SDK Config (not rebuilt): its preferences are a private local store.
package com.cyberlink.beautycircle;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContextHolder;

public final class Config {
    private Config() {
    }

    public static SharedPreferences getPreferences() {
        return AppContextHolder.getContext().getSharedPreferences("bc_Config", Context.MODE_PRIVATE);
    }
}

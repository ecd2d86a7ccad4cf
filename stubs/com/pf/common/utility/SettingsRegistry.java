// Stands in for com.pf.common.utility.SettingsRegistry of the vendor common library: keeps the registered settings
// mode in SharedPreferences and tells the listener when the mode differs from the one stored before.
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class SettingsRegistry {
    private static final String PREFS = "com.pf.common.utility.SettingsRegistry";
    private static final String KEY_MODE_ID = "modeId";

    private SettingsRegistry() {
    }

    /** Told when a newly registered mode differs from the stored one. */
    public interface Listener {
        void onModeChanged(long oldModeId, long newModeId);
    }

    public static final class Config {
        final long modeId;
        final Listener listener;

        Config(Builder b) {
            this.modeId = b.modeId;
            this.listener = b.listener;
        }

        public static final class Builder {
            private long modeId;
            private Listener listener;

            public Builder setModeId(long modeId) {
                this.modeId = modeId;
                return this;
            }

            public Builder setListener(Listener listener) {
                this.listener = listener;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }

    public static synchronized void register(Config config) {
        SharedPreferences prefs = AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long old = prefs.getLong(KEY_MODE_ID, config.modeId);
        prefs.edit().putLong(KEY_MODE_ID, config.modeId).apply();
        if (old != config.modeId && config.listener != null) {
            config.listener.onModeChanged(old, config.modeId);
        }
    }
}

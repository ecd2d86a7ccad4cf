// Stands in for com.pf.common.browser.CustomTabsHelper of the vendor common library: the callbacks bound to the custom
// tabs session that hear its tab events.
package com.pf.common.browser;

import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class CustomTabsHelper {
    private static final Set<TabCallback> BOUND = new CopyOnWriteArraySet<>();

    private CustomTabsHelper() {
    }

    /** Hears the events of custom tabs (e.g. 5 = shown, 6 = hidden) while bound. */
    public abstract static class TabCallback {
        public abstract void onTabEvent(int event, Bundle extras);

        /** The custom tabs service went away. */
        protected void onServiceLost() {
        }

        protected static void bindCallback(TabCallback callback) {
            BOUND.add(callback);
        }

        protected static void unbindCallback(TabCallback callback) {
            BOUND.remove(callback);
        }
    }
}

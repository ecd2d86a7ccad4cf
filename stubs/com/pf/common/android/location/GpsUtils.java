// Stands in for com.pf.common.android.location.GpsUtils of the vendor common library: picks the better of two location
// fixes.
package com.pf.common.android.location;

import android.location.Location;
import android.location.LocationManager;

public final class GpsUtils {
    private static final long SIGNIFICANTLY_NEWER_MS = 2 * 60 * 1000L;

    private GpsUtils() {
    }

    /**
     * The better fix: one much newer wins; else the more accurate one, and of equal accuracy the newer. Nulls lose.
     */
    public static Location getBetterLocation(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        long dt = a.getTime() - b.getTime();
        if (dt > SIGNIFICANTLY_NEWER_MS) {
            return a;
        }
        if (dt < -SIGNIFICANTLY_NEWER_MS) {
            return b;
        }
        float da = a.getAccuracy() - b.getAccuracy();
        if (da < 0) {
            return a;
        }
        if (da > 0) {
            return b;
        }
        return dt >= 0 ? a : b;
    }

    /** The provider's last known fix if better than the given one; without the permission, the given one. */
    public static Location getLastKnownLocation(LocationManager manager, String provider, Location current) {
        try {
            return getBetterLocation(manager.getLastKnownLocation(provider), current);
        } catch (SecurityException | IllegalArgumentException e) {
            return current;
        }
    }
}

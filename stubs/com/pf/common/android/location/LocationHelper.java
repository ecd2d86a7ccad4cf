// Stands in for com.pf.common.android.location.LocationHelper of the vendor common library: follows the device's
// location while enabled (with the location permission) and keeps the best fix.
package com.pf.common.android.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationHelper {
    private static final long MIN_TIME_MS = 60 * 1000L;
    private static final float MIN_DISTANCE_M = 100f;

    private final LocationManager manager;
    private final LocationListener listener;
    private Location last;
    private boolean enabled;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            last = GpsUtils.getBetterLocation(location, last);
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** The listener (may be null) hears every new fix. */
    public LocationHelper(Activity activity, LocationListener listener) {
        this.manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public void setEnabled(boolean enable) {
        if (enable == enabled || manager == null) {
            return;
        }
        enabled = enable;
        if (!enable) {
            manager.removeUpdates(updates);
            return;
        }
        for (String provider : manager.getProviders(true)) {
            try {
                last = GpsUtils.getLastKnownLocation(manager, provider, last);
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, updates, Looper.getMainLooper());
            } catch (SecurityException e) {
                enabled = false;
                return;
            }
        }
    }

    /** The best fix so far, or null. */
    public Location getLastLocation() {
        return last;
    }
}

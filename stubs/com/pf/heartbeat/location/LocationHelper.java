// Stand-in for the heartbeat/work SDK LocationHelper (not rebuilt): reads no location; requests answer with an error.
package com.pf.heartbeat.location;

import android.content.Context;
import android.location.Location;

import io.reactivex.Single;

public final class LocationHelper {
    public LocationHelper(Context context) {
    }

    /** Rounds a coordinate to two decimals, so that no exact place is kept. */
    public static double roundCoordinate(double value) {
        return Math.round(value * 100d) / 100d;
    }

    public Single<Location> requestLocation() {
        return Single.error(new IllegalStateException("LocationHelper: no location is read"));
    }
}

// Stand-in for the heartbeat/work SDK LocationFetcher (not rebuilt): reads no location; requests answer with an error.
package com.pf.heartbeat.location;

import android.content.Context;
import android.location.Location;

import io.reactivex.Single;

public final class LocationFetcher {
    public LocationFetcher(Context context) {
    }

    public Single<Location> getLocationObservable() {
        return Single.error(new IllegalStateException("LocationFetcher: no location is read"));
    }
}

/*
 * Keeps one process-wide best-known device location by merging caller-supplied fixes with the last
 * known fixes from the system providers. Locations are copied on every store and every read, so
 * outside code never holds the cached instance itself.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pf.common.android.location.GpsUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

/**
 * Location缓存
 */
public final class LocationCache {

    /**
     * Declared volatile so that readers on other threads see the most recently stored reference.
     */
    private volatile Location lastLocation;

    private LocationCache() {
    }

    public static LocationCache getInstance() {
        return LocationCache.InstanceHolder.instance;
    }

    /**
     * Picks among up to three candidates: the given fix, the cached fix and a fresh system lookup.
     * The result is whichever one GpsUtils.getBetterLocation prefers. Passing null refreshes from
     * the cache and the system alone.
     */
    public void updateLocation(Location newLocation) {
        Location savedLocation = this.lastLocation;
        if (newLocation == null) {
            if (savedLocation == null) {
                Location expectedLocation = this.findLocation(Globals.getContext());
                // With nothing cached, nothing passed and no provider fix, the cache stays null.
                this.lastLocation = expectedLocation != null ? new Location(expectedLocation) : null;
            } else {
                this.lastLocation = new Location(GpsUtils.getBetterLocation(savedLocation, this.findLocation(Globals.getContext())));
            }
        } else if (savedLocation == null) {
            this.lastLocation = new Location(GpsUtils.getBetterLocation(newLocation, this.findLocation(Globals.getContext())));
        } else {
            Location expectedLocation = this.findLocation(Globals.getContext());
            this.lastLocation = new Location(GpsUtils.getBetterLocation(newLocation, GpsUtils.getBetterLocation(savedLocation, expectedLocation)));
        }

    }

    public Location getLastLocation() {
        return this.lastLocation == null ? null : new Location(this.lastLocation);
    }

    private Location findLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return this.getLastLocation();
        } else {
            // Providers are tried in this order, and the first one that yields a fix wins.
            String[] providers = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

            for (String provider : providers) {
                Location location = GpsUtils.getLastKnownLocation(manager, provider, this.lastLocation);
                if (location != null) {
                    return location;
                }
            }

            return null;
        }
    }

    private static class InstanceHolder {
        private static final LocationCache instance = new LocationCache();
    }
}

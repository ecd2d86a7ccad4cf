// Stand-in for the ad SDK AdData (not rebuilt): a loaded ad; none ever loads, so it is never loaded or available.
package com.pfAD;

public class AdData {
    public boolean isLoaded() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }
}

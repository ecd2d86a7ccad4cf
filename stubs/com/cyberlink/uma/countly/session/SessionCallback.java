// Stand-in for the analytics SDK SessionCallback (not rebuilt): told when an analytics session begins and ends.
package com.cyberlink.uma.countly.session;

public interface SessionCallback {
    void onSessionBegin(String key, String value);

    void onSessionEnd(String key, String value);
}

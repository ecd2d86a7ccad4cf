// Stand-in for the analytics SDK EventCallback (not rebuilt): told when an analytics event starts and ends.
package com.cyberlink.uma.countly.callback;

public interface EventCallback {
    void onEventStart(String key, String value);

    void onEventEnd(String key, String value);
}

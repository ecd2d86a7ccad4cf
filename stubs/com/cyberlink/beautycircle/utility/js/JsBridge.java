// Stand-in for the social (beauty circle) SDK JsBridge (not rebuilt): runs the app's script calls in its own web view, once the page is ready.
package com.cyberlink.beautycircle.utility.js;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class JsBridge {
    /** A script call into the page. */
    public interface Call {
        String toScript();
    }

    public interface JsCall extends Call {
    }

    public interface JsEvent extends Call {
    }

    /** A call built by the app; it serves as any kind of call. */
    public interface Command extends JsCall, JsEvent {
    }

    private final WebView webView;
    private final List<String> pending = new ArrayList<>();
    private boolean webReady;

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    /** Runs the event's script now, or once the page is ready. */
    public void executeEvent(JsEvent event) {
        if (event == null) {
            return;
        }
        String script = event.toScript();
        if (webReady) {
            webView.loadUrl(script);
        } else {
            pending.add(script);
        }
    }

    /** The page finished loading: same as {@link #onWebReady()}. */
    public void onPageReady() {
        onWebReady();
    }

    /** The web view goes away: calls still waiting are dropped and no later call runs. */
    public void release() {
        webReady = false;
        pending.clear();
    }

    public void onWebReady() {
        webReady = true;
        for (String script : pending) {
            webView.loadUrl(script);
        }
        pending.clear();
    }
}

package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.uma.UMA;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Base of every analytics event: a name, an optional version ("ver") and the parameters a subclass
 * sets. On send, the default parameters are put first and the event's own parameters over them,
 * and the event goes to the analytics agent.
 */
public class AnalyticsEvent {
    private static final String TAG = "AnalyticsEvent";

    /** Intent extra that carries the event session id from one activity to the next. */
    private static final String EXTRA_EVENT_SESSION_ID = "EVENT_SESSION_ID";

    /** Where the current session came from: "launcher" until an intent or a push says otherwise. */
    private static String sessionSource = "launcher";
    /**
     * Set only by a push click; handleIntent clears it, so a push id never outlives its session.
     */
    private static String sessionInitialId;
    private static String eventSessionId;

    protected final String name;
    private final String version;
    /**
     * Subclasses may put into this map directly, as the tryout events do.
     */
    protected Map<String, String> params = new HashMap<>();

    public AnalyticsEvent(String name) {
        this(name, null);
    }

    public AnalyticsEvent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /** A new map holding this event's version, if it has one. */
    protected Map<String, String> createParams() {
        final Map<String, String> map = new HashMap<>();
        if (version != null) {
            map.put("ver", version);
        }
        return map;
    }

    /** A new map holding the given version and operation. */
    public static Map<String, String> createParams(String version, String operation) {
        final Map<String, String> map = new HashMap<>();
        map.put("ver", version);
        map.put("operation", operation);
        return map;
    }

    /** Replaces the event's parameters by the given map. */
    protected void setParams(Map<String, String> params) {
        // A null map becomes an empty one, so addParams and collectParams never meet null.
        this.params = params != null ? params : new HashMap<String, String>();
    }

    /** Adds the given parameters to those already set, replacing equal keys. */
    protected void addParams(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
    }

    /** Parameters every event carries unless a subclass overrides this. */
    public Map<String, String> getDefaultParams() {
        final Map<String, String> map = new HashMap<>();
        if (eventSessionId != null) {
            map.put("event_session_id", eventSessionId);
        }
        return map;
    }

    /** True for events sent at once on the caller's thread rather than through the event scheduler. */
    boolean forceSend() {
        return false;
    }

    private Map<String, String> collectParams() {
        // Defaults go in first, so an event's own value wins on an equal key, e.g. its own
        // "event_session_id".
        final Map<String, String> map = new HashMap<>(getDefaultParams());
        map.putAll(params);
        return map;
    }

    public void send() {
        if (forceSend()) {
            sendEventNow();
            return;
        }
        // Parameters are collected on the caller's thread, so the session id is the one current at
        // send, not when the scheduler runs.
        final Map<String, String> map = collectParams();
        CLFlurryAgentHelper.SCHEDULER.scheduleDirect(new Runnable() {
            @Override
            public void run() {
                CLFlurryAgentHelper.logEvent(name, map);
            }
        });
    }

    /** Logs the event on the caller's thread and flushes it out at once. */
    public void sendEventNow() {
        CLFlurryAgentHelper.logEvent(name, collectParams());
        UMA.flush();
    }

    public static String getYesOrNo(boolean value) {
        return value ? "yes" : "no";
    }

    /** A duration in nanoseconds, as whole seconds. */
    protected static String formatDuration(long nanos) {
        // Negative durations count as 0, and part seconds are dropped: 2,500,000,000 ns gives "2".
        return String.valueOf(TimeUnit.NANOSECONDS.toSeconds(Math.max(0, nanos)));
    }

    /** Puts where the current session came from, and the push id when a push started it. */
    static void addSessionSource(Map<String, String> map) {
        map.put("source", sessionSource);
        if (sessionInitialId != null) {
            map.put("initial_id", sessionInitialId);
        }
    }

    /** A session opened from a link or a shared file counts as coming from that link. */
    public static void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A view intent without data, or any other action, leaves the source as it was.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            sessionSource = "deeplink";
            sessionInitialId = null;
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            sessionSource = "share";
            sessionInitialId = null;
        }
    }

    public static void onPushClicked(String initialId) {
        sessionSource = "push";
        sessionInitialId = initialId;
    }

    /**
     * Takes the event session id the intent carries; an intent without one starts a new session id,
     * which is written back to the intent so that the activities it starts keep it.
     */
    public static void setupEventSessionId(Intent intent) {
        // A null intent still gets a fresh id; there is just nowhere to write it back.
        String id = intent != null ? intent.getStringExtra(EXTRA_EVENT_SESSION_ID) : null;
        // An empty extra counts as missing and is replaced by a new id.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            if (intent != null) {
                intent.putExtra(EXTRA_EVENT_SESSION_ID, id);
            }
        }
        eventSessionId = id;
        Log.debug(TAG, "event session id " + id);
    }
}

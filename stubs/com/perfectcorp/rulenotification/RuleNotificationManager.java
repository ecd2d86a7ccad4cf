// Stand-in for the vendor service SDK RuleNotificationManager (not rebuilt): no rule-based reminder is scheduled, so none has a run time.
package com.perfectcorp.rulenotification;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuleNotificationManager {
    private RuleNotificationManager() {
    }

    public static long getExecTime() {
        return 0L;
    }

    /** Takes the app's reminder rules; no reminder is scheduled from them here. */
    public static void setRules(JSONArray rules, JSONObject setting) {
        Log.d("RuleNotificationManager", "no reminders scheduled from " + (rules != null ? rules.length() : 0) + " rules");
    }

    /** Takes the request that would report the next run; nothing runs, so it is not sent. */
    public static void handleRequest(Object request) {
        Log.d("RuleNotificationManager", "request not sent");
    }
}

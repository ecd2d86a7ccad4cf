// Stand-in for the vendor service SDK RuleNotificationHelper (not rebuilt): keeps the times the rule-based reminders read; no reminder is scheduled here.
package com.perfectcorp.rulenotification;

public final class RuleNotificationHelper {
    private static volatile long lastActiveTime;
    private static volatile long lastLeaveTime;
    private static volatile boolean disabled;

    private RuleNotificationHelper() {
    }

    public static void updateLastActiveTime(long time) {
        lastActiveTime = time;
    }

    public static void setLastLeaveTime(long time) {
        lastLeaveTime = time;
    }

    public static void setDisabled(boolean value) {
        disabled = value;
    }
}

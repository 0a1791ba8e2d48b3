/*
 * Sends locker events to EventTracker under a lock_ prefix; for example logLockerState(true) logs
 * lock_state_on.
 */
package com.talmeria.magicwallpaper.wallpaper.board.lockscreen;

import analytics.event.tracker.EventTracker;

/**
 * Analytics events of the lock-screen locker.
 */
public class LockScreenAnalytics {

    public static void logEvent(String name) {
        EventTracker.logEvent("lock_" + name);
    }

    public static void logLockerState(boolean enabled) {
        logEvent(enabled ? "state_on" : "state_off");
    }
}

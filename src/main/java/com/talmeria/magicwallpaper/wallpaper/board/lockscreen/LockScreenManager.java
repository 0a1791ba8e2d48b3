/*
 * Stores the locker flags in the private preferences file lock_conf, through one instance that
 * init creates from the application context.
 */
package com.talmeria.magicwallpaper.wallpaper.board.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the lock-screen locker's flags (enabled, opened, paid user) in preferences. init must be
 * called before getInstance.
 */
public class LockScreenManager {

    private static LockScreenManager instance;

    private final SharedPreferences prefs;

    private LockScreenManager(Context context) {
        prefs = context.getSharedPreferences("lock_conf", Context.MODE_PRIVATE);
    }

    /**
     * Repeated calls keep the first instance, so later contexts are ignored; the application calls
     * this at start-up.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LockScreenManager(context.getApplicationContext());
        }
    }

    public static LockScreenManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("LockScreenManager should init first!");
        }
        return instance;
    }

    public boolean isLockerEnabled() {
        // A flag never written reads as false, so the locker starts off.
        return prefs.getBoolean("locker_enabled", false);
    }

    public void setLockerEnabled(boolean enabled) {
        // apply returns at once and writes to disk in the background; a read right after it
        // already sees the new value.
        prefs.edit().putBoolean("locker_enabled", enabled).apply();
    }

    public void setLockerOpened(boolean opened) {
        prefs.edit().putBoolean("locker_opened", opened).apply();
    }

    public void setPaidUser(boolean paidUser) {
        prefs.edit().putBoolean("paid_user", paidUser).apply();
    }
}

/*
 * Holds the board's settings in the private preferences file wallpaper_board_preferences behind
 * one instance built from the application context, so any context returns the same store. The
 * backup_available and favorites_restored flags combine in isRestorePending to tell whether a
 * found backup still waits to be restored.
 */
package com.talmeria.magicwallpaper.wallpaper.board.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The board's settings and first-run flags.
 */
public class Preferences {

    private static Preferences instance;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("wallpaper_board_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences get(Context context) {
        if (instance == null) {
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("dark_theme", false);
    }

    public void setDarkTheme(boolean darkTheme) {
        prefs.edit().putBoolean("dark_theme", darkTheme).apply();
    }

    public boolean isFirstRun() {
        // An absent key reads as true, so a fresh install counts as a first run until
        // setFirstRun(false); the other flags here default to false.
        return prefs.getBoolean("first_run", true);
    }

    public void setFirstRun(boolean firstRun) {
        prefs.edit().putBoolean("first_run", firstRun).apply();
    }

    public boolean isLicensed() {
        return prefs.getBoolean("licensed", false);
    }

    public void setLicensed(boolean licensed) {
        prefs.edit().putBoolean("licensed", licensed).apply();
    }

    /**
     * Whether the first run found a favorites ".backup" file to restore.
     */
    public boolean isBackupAvailable() {
        return prefs.getBoolean("backup_available", false);
    }

    public void setBackupAvailable(boolean available) {
        prefs.edit().putBoolean("backup_available", available).apply();
    }

    public boolean isFavoritesRestored() {
        return prefs.getBoolean("favorites_restored", false);
    }

    public void setFavoritesRestored(boolean restored) {
        prefs.edit().putBoolean("favorites_restored", restored).apply();
    }

    /**
     * True while a found backup has not been restored yet, so a new backup must not overwrite it.
     */
    public boolean isRestorePending() {
        // Example: backup_available true and favorites_restored false give true; once
        // favorites_restored is set, or if no backup was found, it gives false.
        return isBackupAvailable() && !isFavoritesRestored();
    }

    public void setCropWallpaper(boolean crop) {
        prefs.edit().putBoolean("crop_wallpaper", crop).apply();
    }
}

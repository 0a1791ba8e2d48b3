/*
 * Persists user settings and counters in the private preference file wall_conf behind a singleton
 * that init creates and getInstance returns, throwing if init has not run. Seven values are read
 * once in the constructor and cached in fields: the paid flag, the key-icon click, effect
 * strength, the three ban counters and set-wallpaper success. Their getters skip the file, and
 * their setters update the field and the file together. All other keys are read from the file on
 * each call. Every write uses apply(), which updates the in-memory preferences at once and saves
 * to disk in the background.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockScreenManager;

public class ParallaxPrefs {
    public static final String LOG_TAG = "r";
    /**
     * Assigned by init; getInstance is the checked way to read it.
     */
    public static ParallaxPrefs instance;
    //data
    private boolean paidUser;
    private boolean keyIconClicked;

    //shared preference
    private SharedPreferences prefs;
    private int efStrength;
    private int mainBanEcTimes;
    private int setBanEcTimes;
    private int preBanEcTimes;
    private boolean setWallSucc;

    private ParallaxPrefs(Context appCtx) {
        prefs = appCtx.getSharedPreferences("wall_conf", Context.MODE_PRIVATE);
        paidUser = prefs.getBoolean("puser", false);
        int needFreeApply = prefs.getInt("free_apply_times", 0);

        mainBanEcTimes = prefs.getInt("main_ban_ec_times", 0);
        setBanEcTimes = prefs.getInt("set_ban_ec_times", 0);
        preBanEcTimes = prefs.getInt("pre_ban_ec_times", 0);

        boolean rateReward = prefs.getBoolean("rate_reword", false);

        // Effect strength is 85 until a value has been stored.
        efStrength = prefs.getInt("ef_strength_4d", 85);
        keyIconClicked = prefs.getBoolean("key_icon_cli", false);


        setWallSucc = prefs.getBoolean("set_wall_succ", false);
    }

    public static ParallaxPrefs getInstance() {
        if (instance == null) {
            Log.e(LOG_TAG,"init first!");
            throw new RuntimeException("ParallaxSPManager should init first!");
        }
        return instance;
    }

    public static void init(Context appCtx) {
        if (instance == null) {
            // The application context is used so the preferences are not tied to an Activity;
            // later init calls are ignored.
            instance = new ParallaxPrefs(appCtx.getApplicationContext());
        }
    }

    public void setSetBanEcTimes(int times) {
        this.setBanEcTimes = times;
        prefs.edit().putInt("set_ban_ec_times", this.setBanEcTimes).apply();
    }

    public void setSetWallSucc(boolean ok) {
        this.setWallSucc = ok;
        prefs.edit().putBoolean("set_wall_succ", this.setWallSucc).apply();
    }


    /**
     * Three separate edits, each applied on its own; getWallPath1 to getWallPath3 return an empty
     * string for any path not yet saved.
     */
    public void savePaths(String path1, String path2, String path3) {
        prefs.edit().putString("wall_path1", path1).apply();
        prefs.edit().putString("wall_path2", path2).apply();
        prefs.edit().putString("wall_path3", path3).apply();
    }

    public int getEfStrength() {
        return efStrength;
    }

    public int getMainBanEcTimes() {
        return mainBanEcTimes;
    }

    public int getOpenTimes() {
        // Not cached. setOpenTimes stores the given value as is, so a caller counting opens reads,
        // adds one and writes back.
        return prefs.getInt("open_times", 0);
    }

    public int getNewRatePopTime() {
        return prefs.getInt("new_rate_pop_time", 0);
    }

    public int getPreBanEcTimes() {
        return preBanEcTimes;
    }

    public int getRatePopTime() {
        return prefs.getInt("rate_pop_time", 0);
    }

    public int getSetBanEcTimes() {
        return setBanEcTimes;
    }

    public String getWallPath1() {
        return prefs.getString("wall_path1", "");
    }

    public String getWallPath2() {
        return prefs.getString("wall_path2", "");
    }

    public String getWallPath3() {
        return prefs.getString("wall_path3", "");
    }

    public boolean getSetWallSucc() {
        return setWallSucc;
    }

    public boolean isFirstTimePreview() {
        // Defaults to true, so a fresh install counts as a first preview until false is stored.
        return prefs.getBoolean("first_time_preview", true);
    }

    public boolean isPaidUser() {
        return paidUser;
    }


    public boolean isKeyIconClicked() {
        return keyIconClicked;
    }

    public void setEfStrength(int efStrength) {
        this.efStrength = efStrength;
        prefs.edit().putInt("ef_strength_4d", this.efStrength).apply();
    }

    public void setFirstTimePreview(boolean firstTime) {
        prefs.edit().putBoolean("first_time_preview", firstTime).apply();
    }

    public void setPaidUser(boolean paidUser) {
        this.paidUser = paidUser;
        prefs.edit().putBoolean("puser", this.paidUser).apply();
        // Also forwards the new paid state to LockScreenManager so both hold the same value.
        LockScreenManager.getInstance().setPaidUser(paidUser);
    }

    public void setKeyIconClicked(boolean clicked) {
        this.keyIconClicked = clicked;
        prefs.edit().putBoolean("key_icon_cli", this.keyIconClicked).apply();
    }

    public void setMainBanEcTimes(int mainBanEcTimes) {
        this.mainBanEcTimes = mainBanEcTimes;
        prefs.edit().putInt("main_ban_ec_times", this.mainBanEcTimes).apply();
    }

    public void setOpenTimes(int times) {
        prefs.edit().putInt("open_times", times).apply();
    }

    /**
     * canPopRate reads it back: a ticked never-ask box keeps the rate prompt away.
     */
    public void setNeverAskRate(boolean neverAsk) {
        prefs.edit().putBoolean("never_ask_rate", neverAsk).apply();
    }

    public boolean canPopRate() {
        // Negates the stored flag, so the prompt is allowed while the key has never been written.
        return !prefs.getBoolean("never_ask_rate", false);
    }

    public void setNewRatePopTime(int n) {
        prefs.edit().putInt("new_rate_pop_time", n).apply();
    }

    public void setPreBanEcTimes(int times) {
        this.preBanEcTimes = times;
        prefs.edit().putInt("pre_ban_ec_times", this.preBanEcTimes).apply();
    }

    /**
     * Takes an absolute count; RateDialog reads rate_pop_time and writes back one more each time
     * it is built.
     */
    public void setRatePopTime(int n) {
        prefs.edit().putInt("rate_pop_time", n).apply();
    }
}

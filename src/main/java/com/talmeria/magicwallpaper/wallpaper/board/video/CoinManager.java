/*
 * Keeps a coin balance and daily counters for free coins and reward-ad requests in a private
 * SharedPreferences file, and checks the counters against limits from Firebase Remote Config. init
 * must run once before getInstance, which throws otherwise, and the instance holds the application
 * context. The balance is cached in coinCount and written back on each add or spend, while the
 * daily counters live only in preferences. checkDayReset zeroes both counters when the day number
 * changes.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class CoinManager {

    /**
     * Kept in memory only, unlike the balance and the shared flag, so it starts false in each
     * process.
     */
    private boolean rewardUnlocked = false;
    private SharedPreferences prefs;
    private int coinCount;
    private boolean shared;

    private String trackingId;

    private static CoinManager instance;

    private CoinManager(Context context) {

        prefs = context.getSharedPreferences("cm_sp", Context.MODE_PRIVATE);

        if (!prefs.contains("ccount")) {
            // First run seeds a balance of 3 with commit, which writes synchronously so the value
            // is stored before the read below.
            prefs.edit().putInt("ccount", 3).commit();
        }

        coinCount = prefs.getInt("ccount", 3);
        boolean rated = prefs.getBoolean("rated", false);
        shared = prefs.getBoolean("shared", false);
    }

    public static CoinManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("init CoinManager first");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CoinManager(context.getApplicationContext());
        }
    }

    public void addCoins(int count) {
        coinCount += count;
        prefs.edit().putInt("ccount", coinCount).apply();
    }

    public void addTodayFreeCoin(){
        int lastTimes = prefs.getInt("today_free_coin", 0);
        prefs.edit().putInt("today_free_coin", lastTimes + 1).apply();
    }

    public void addRequestTimes(){
        int lastTimes = prefs.getInt("td_req_times", 0);

        prefs.edit().putInt("td_req_times", lastTimes + 1).apply();
    }

    public int getCoinCount() {
        return coinCount;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public boolean isRewardUnlocked() {
        return rewardUnlocked;
    }

    public boolean checkDayReset(){
        // The day number is milliseconds since the epoch divided by 86,400,000, so days roll over
        // at UTC midnight; for example, 1,700,000,000,000 ms gives day 19675.
        int currentDay = (int)(System.currentTimeMillis() / 24 / 3600 / 1000);
        try{
            long lastDay = prefs.getLong("last_day_tag", 0);
            if(currentDay != lastDay){
                prefs.edit().putLong("last_day_tag", currentDay).apply();

                //save req times
                prefs.edit().putInt("td_req_times", 0).apply();
                //save today free coin times
                prefs.edit().putInt("today_free_coin", 0).apply();
                // Returns false on the first call of a new day, after zeroing the counters, and
                // true when the stored day already matches.
                return false;
            }

            return true;
        }catch(Exception e){
            prefs.edit().putLong("last_day_tag", currentDay).apply();
            Analytics.logEvent("CoinManager116");
        }
        return true;
    }

    public boolean isShared(){
        return shared;
    }

    public void spendCoins(int count) {
        coinCount -= count;
        prefs.edit().putInt("ccount", coinCount).apply();
    }

    public boolean reachedRewardAdLimit(){
        int maxRequestCount = (int) FirebaseRemoteConfig.getInstance().getLong("reward_ad_day_times_limit");
        int currentRequestCount = prefs.getInt("td_req_times", 0);

        // With a remote limit of 5, this becomes true after five addRequestTimes calls in one day;
        // a limit of 0 makes it true from the start.
        return currentRequestCount >= maxRequestCount;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setRewardUnlocked(boolean rewardUnlocked) {
        this.rewardUnlocked = rewardUnlocked;
    }

    public void setShared(boolean shared) {
        this.shared = shared;

        prefs.edit().putBoolean("shared", shared).apply();
    }

    public boolean reachedFreeCoinLimit(){
        int maxFreeTimes = (int) FirebaseRemoteConfig.getInstance().getLong("just_add_coin_day_limit");
        int currentTimes = prefs.getInt("today_free_coin", 0);

        return currentTimes >= maxFreeTimes;
    }
}

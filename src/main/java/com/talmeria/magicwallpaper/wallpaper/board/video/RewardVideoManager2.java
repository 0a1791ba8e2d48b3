/*
 * Holds the app's rewarded video ad in a singleton that is also its own SDK listener, so ad events
 * update its flags directly. init must run before getInstance; the constructor registers the
 * listener and calls loadAd. loadAd returns early while isAdLoaded or isLoading is set, and
 * otherwise marks a load as pending. The load callbacks clear isLoading, and opening or starting
 * the video clears isAdLoaded. showAd stores a reward listener that is dropped when the ad closes.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import analytics.event.tracker.EventTracker;

public class RewardVideoManager2 implements RewardedVideoAdListener {
    public static RewardVideoManager2 instance;
    private RewardedVideoAd rewardedVideoAd;
    private RewardListener rewardListener;
    private boolean isAdLoaded;
    private boolean isLoading;
    private Context appContext;
    /**
     * Set at construction, so reloadIfStale measures the first hour from creation until the loaded
     * callback resets it.
     */
    private long lastLoadTime = System.currentTimeMillis();

    private RewardVideoManager2(Context context) {
        appContext = context.getApplicationContext();
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(appContext);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadAd();
    }

    public static RewardVideoManager2 getInstance() {
        if (instance == null) {
            throw new RuntimeException("need init first");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new RewardVideoManager2(context);
            Log.e("RewardVideoManager", "init reward video manager");
        }
    }

    public void reloadIfStale() {
        // 3600 * 1000 ms is one hour. Past it the loaded flag is dropped and loadAd runs, which
        // still returns early if a load is pending.
        if (System.currentTimeMillis() - lastLoadTime > 3600 * 1000) {
            Log.e("RewardVideoManager", ">1h, reload ad");
            isAdLoaded = false;
            loadAd();
        } else {
            Log.e("RewardVideoManager", "<1h, use cache");
        }

    }

    public void loadAd() {
        if (isAdLoaded) {
            Log.e("RewardVideoManager", "ad loaded, do nothing...");
            return;
        }

        if (isLoading) {
            Log.e("RewardVideoManager", "loading ad, just wait...");
            return;
        }
        Log.e("RewardVideoManager", "requesting reward video ad....");
        isLoading = true;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        lastLoadTime = System.currentTimeMillis();
        EventTracker.logEvent("v_ad_load");
        Log.d("RewardVideoManager", "onRewardedVideoAdLoaded");
        isAdLoaded = true;
        isLoading = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("RewardVideoManager", "onRewardedVideoAdOpened");
        // Cleared on open, so loadAd after the ad closes is not stopped by the isAdLoaded check.
        isAdLoaded = false;
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("RewardVideoManager", "onRewardedVideoStarted");
        isAdLoaded = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("RewardVideoManager", "onRewardedVideoAdClosed");
        // The listener is cleared on close, so a reward event arriving after this reaches no
        // caller.
        loadAd();
        rewardListener = null;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.d("RewardVideoManager", "onRewarded! currency: " + rewardItem.getType() + "  amount: " +
                rewardItem.getAmount());
        EventTracker.logEvent("v_ad_reward");
        if (rewardListener != null) {
            rewardListener.onRewardEarned();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("RewardVideoManager", "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        EventTracker.logEvent("load_v_ad_fail");
        Log.d("RewardVideoManager", "onRewardedVideoAdFailedToLoad");
        // Only the pending mark is cleared, so the next loadAd call can go ahead; isAdLoaded is
        // left as it was.
        isLoading = false;
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    public void clearRewardListener() {
        rewardListener = null;
    }

    public boolean showAd(RewardListener listener) {
        // Readiness comes from the SDK's own isLoaded, not from the isAdLoaded field.
        if (rewardedVideoAd.isLoaded()) {
            EventTracker.logEvent("v_ad_show");
            // Set just before show so onRewarded can reach this caller. It stays until the ad
            // closes or clearRewardListener runs.
            rewardListener = listener;
            rewardedVideoAd.show();
            return true;
        } else {
            EventTracker.logEvent("preparing_v_ad");
            loadAd();
            return false;
        }
    }

    public interface RewardListener {
        void onRewardEarned();
    }
}

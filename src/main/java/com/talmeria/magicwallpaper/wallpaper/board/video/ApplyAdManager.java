/*
 * Keeps one interstitial ad loaded for the whole app and shows it on request. init must run once
 * before getInstance, and the constructor starts the first load at once. The isLoading and
 * isLoaded flags gate loadAd, so only one request is pending at a time and a loaded ad is not
 * replaced. showAd uses up the loaded ad, and closing that ad starts the next load. The optional
 * open listener hears when the ad appears.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ApplyAdManager {
    public static final String TAG = "v";
    private static ApplyAdManager instance;
    private InterstitialAd interstitialAd;
    private boolean isLoaded;
    private boolean isLoading;
    /**
     * Starts at construction time, so the one-hour staleness window counts from creation until the
     * first ad loads.
     */
    private long loadedTime = System.currentTimeMillis();
    private AdOpenListener openListener;
    private Context appContext;

    private ApplyAdManager(Context context) {
        appContext = context.getApplicationContext();
        loadAd();
    }

    public static ApplyAdManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("should init first!");
        }
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new ApplyAdManager(context);
        }
    }

    public void reloadIfStale() {
        // 3600 * 1000 is 3,600,000 ms, one hour, and fits in an int. If a load is still pending,
        // loadAd below returns early because isLoading is true.
        if (System.currentTimeMillis() - loadedTime > 3600 * 1000) {
            Log.e(TAG, ">1h, reload ad");
            isLoaded = false;
            loadAd();
        } else {
            Log.e(TAG, "<1h, use cache");
        }
    }

    public void loadAd() {
        if (isLoading) {
            Log.d(TAG, "loading Apply ad ad, just wait...");
            return;
        }
        if (isLoaded) {
            Log.d(TAG, "Apply ad ad loaded, do nothing");
            return;
        }
        // Set before the request, so a second call made during loading stops at the isLoading
        // check.
        isLoading = true;
        isLoaded = false;
        Log.e(TAG, "load Apply ad admob ad");
        // Each load builds a new InterstitialAd whose unit id comes from the remote config key
        // admob_reward_inter.
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("admob_reward_inter"));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d(TAG, "Apply ad admob ad close");
                // showAd already cleared isLoaded, so this starts a fresh load for the next show.
                loadAd();
                openListener = null;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // isLoaded stays false, so the next showAd or loadAd call tries again.
                isLoading = false;
                Log.e(TAG, "Apply ad admob ad request failed");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.d(TAG, "Apply ad admob ad click");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "Apply ad admob ad load succ");
                isLoaded = true;
                isLoading = false;
                loadedTime = System.currentTimeMillis();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (openListener != null) {
                    openListener.onOpened();
                }
                Log.d(TAG, "Apply ad admob ad show");
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("1FC5C2F8CBFB52AE37826BEF285B9B00")
                .addTestDevice("9314FD45BFC683AEADA01643CF56515D")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    public void clearOpenListener() {
        openListener = null;
    }

    public boolean showAd(AdOpenListener adOpenListener) {
        Log.d(TAG, "show Apply ad ad");
        if (isLoaded) {
            openListener = adOpenListener;
            // Cleared before show, so the same ad is not shown twice and the load after closing is
            // not blocked.
            isLoaded = false;
            interstitialAd.show();
            return true;
        }

        Log.e(TAG, "Apply ad ad no ready");
        // With nothing loaded the caller gets false, and a load starts for a later attempt unless
        // one is already pending.
        loadAd();
        return false;
    }

    interface AdOpenListener {
        void onOpened();
    }
}

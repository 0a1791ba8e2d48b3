/*
 * Keeps one MoPub interstitial loaded for an activity, using loading and loaded flags so only one
 * load runs at a time. The constructor starts the first load and a dismissed ad triggers the next.
 * showIfLoaded either shows a ready ad or starts a fresh load and returns false.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class InterstitialManager {

    private Activity activity;
    private MoPubInterstitial interstitial;
    private String adUnitId = "";
    private boolean loading, loaded;

    public InterstitialManager(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;

        loadInterstitial();
    }

    public void loadInterstitial() {
        // Either flag blocks a new load. Only showIfLoaded clears loaded, and a failed load clears
        // loading so the next call retries.
        if (loading) return;
        if (loaded) return;

        loading = true;
        loaded = false;

        // The previous ad object is destroyed before a new one replaces it.
        if (interstitial != null) {
            interstitial.destroy();
        }

        interstitial = new MoPubInterstitial(activity, adUnitId);
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                loaded = true;
                loading = false;
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                loading = false;
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                loadInterstitial();
            }
        });

        interstitial.load();
    }

    public void destroy() {
        interstitial.destroy();
        activity = null;
    }

    public boolean showIfLoaded() {
        if (loaded) {
            // Cleared before the readiness check, so a loaded but not-ready ad lets
            // loadInterstitial start over instead of returning early.
            loaded = false;
            if (interstitial.isReady()) {
                interstitial.show();
                return true;
            } else {
                loadInterstitial();
                Analytics.logAdNotReady("inter1");
                return false;
            }
        } else {
            loadInterstitial();
            Analytics.logAdNotReady("inter2");
            return false;
        }
    }

}

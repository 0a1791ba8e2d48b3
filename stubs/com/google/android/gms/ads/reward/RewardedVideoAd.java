// Stand-in for the Google Mobile Ads rewarded video, as handed out by MobileAds.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAd {

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void show();
}

// Stand-in for the MoPub rewarded videos: no ad server, so every load fails with NO_FILL and
// no video is ever available.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

public class MoPubRewardedVideos {

    private static MoPubRewardedVideoListener listener;

    private MoPubRewardedVideos() {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener videoListener) {
        listener = videoListener;
    }

    /**
     * Reports NO_FILL on the main thread, to the listener set at that time.
     */
    public static void loadRewardedVideo(final String adUnitId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return false;
    }

    /**
     * Nothing is ever loaded, so there is nothing to show.
     */
    public static void showRewardedVideo(String adUnitId) {
    }
}

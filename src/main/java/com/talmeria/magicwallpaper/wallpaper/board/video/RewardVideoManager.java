/*
 * Wraps MoPub rewarded videos for one ad unit id read from remote config, as a singleton that init
 * must create before getInstance is used. A single listener registered with MoPubRewardedVideos
 * tracks readiness and loading, and passes completion to the callback given to showVideo. On
 * close, the listener loads the next video and drops the callback. Calling init on an existing
 * instance refreshes the id and reloads when the last load is more than an hour old.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

import analytics.event.tracker.EventTracker;

public class RewardVideoManager {

    public static RewardVideoManager instance;


    private String adUnitId = "";
    private boolean videoReady;
    /**
     * Set at construction time, so reloadIfExpired does nothing during the first hour even if no
     * video has loaded.
     */
    private long lastLoadTime = System.currentTimeMillis();
    private boolean loadingVideo;

    public interface RewardCallback {
        void onRewardEarned();
    }

    private RewardCallback rewardCallback;

    private MoPubRewardedVideoListener videoListener;

    private RewardVideoManager() {
        adUnitId = FirebaseRemoteConfig.getInstance().getString("mopub_reward_ad_id");

        videoListener = new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                lastLoadTime = System.currentTimeMillis();
                EventTracker.logEvent("v_ad_load_mp");
                videoReady = true;
                loadingVideo = false;
            }

            @Override
            public void onRewardedVideoStarted(String adUnitId) {
                // Cleared when playback starts, so the loadVideo call on close is not blocked by
                // the ready guard.
                videoReady = false;
            }

            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                EventTracker.logEvent("load_v_ad_fail_mp");
                loadingVideo = false;
            }

            @Override
            public void onRewardedVideoClicked(String adUnitId) {

            }

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {

            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                EventTracker.logEvent("v_ad_reward_mp");
                // The callback exists only from a successful showVideo until close or
                // clearCallback, so completions outside that span grant nothing.
                if (rewardCallback != null) {
                    rewardCallback.onRewardEarned();
                }
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                loadVideo();
                rewardCallback = null;
            }
        };

        MoPubRewardedVideos.setRewardedVideoListener(videoListener);

        loadVideo();
    }

    public static void init() {
        if (instance == null) {
            instance = new RewardVideoManager();
        } else {
            instance.adUnitId = FirebaseRemoteConfig.getInstance().getString("mopub_reward_ad_id");
            instance.reloadIfExpired();
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static RewardVideoManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("need init first");
        }
        return instance;
    }

    /**
     * Load if 1 hour past
     */
    public void reloadIfExpired() {
        // 3600_000 ms is one hour. videoReady must be cleared because loadVideo returns early
        // while it is set.
        if (System.currentTimeMillis() - lastLoadTime > 3600_000) {
            videoReady = false;
            loadVideo();
        }
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    public void loadVideo() {
        // Skips when a video is ready or a request is already running; both the success and
        // failure callbacks reset loadingVideo.
        if (videoReady) return;
        if (loadingVideo) return;

        MoPubRewardedVideos.loadRewardedVideo(adUnitId);
        loadingVideo = true;
    }

    public void clearCallback() {
        rewardCallback = null;
    }

    public boolean showVideo(RewardCallback callback) {
        // Availability is asked of MoPubRewardedVideos directly rather than read from videoReady.
        // On a miss, it requests a load and returns false so callers can try another source.
        if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            EventTracker.logEvent("v_ad_show_mp");
            rewardCallback = callback;
            MoPubRewardedVideos.showRewardedVideo(adUnitId);
            return true;
        }
        EventTracker.logEvent("preparing_v_ad_mp");
        loadVideo();
        Analytics.logAdNotReady("reward");
        return false;
    }

}

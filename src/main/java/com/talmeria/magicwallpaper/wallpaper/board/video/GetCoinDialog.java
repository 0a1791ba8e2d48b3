/*
 * Shows a dialog where the user earns coins by watching an ad, sharing, buying coins or going
 * premium, and shows the current coin count. A video click passes a 500 ms debounce and an
 * optional daily-limit check. showRewardAd then tries, in order, the two rewarded-video managers,
 * an open ad, an optional interstitial and finally a click-count based free coin. Each success
 * goes through grantReward, which credits one coin and sets rewardPending; the matching toast
 * waits for an AdShownEvent, which the dialog only receives between onStart and onStop. The
 * purchase buttons post a CoinPurchaseEvent carrying the dialog type and then dismiss.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockScreenAnalytics;
import com.talmeria.magicwallpaper.wallpaper.board.utils.AppUtils;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.AdShownEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.CoinPurchaseEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.RewardRequestEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.RewardStateEvent;

import analytics.event.tracker.EventTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GetCoinDialog extends Dialog {

    public static final String TAG = GetCoinDialog.class.getSimpleName();

    private TextView coinCountText;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the dialog.
     */
    private Handler handler = new Handler();
    private View videoButton;

    /**
     * Set by grantReward and consumed by the AdShownEvent subscriber, so the "coin added" toast
     * appears once, after the ad has been shown.
     */
    private boolean rewardPending = false;
    private InterstitialManager interstitialAd;

    private long lastClickTime = 0;
    /**
     * Counts video clicks that found no ad. Starting at -2 makes the first such click land on -1,
     * which the free-coin check treats as an immediate grant.
     */
    private long noAdClickCount = -2;

    private View buyButton, proButton;
    private int dialogType;
    private View shareButton;

    /**
     * Accepts a click only if more than 500 ms have passed since the last accepted one. Rejected
     * clicks leave lastClickTime unchanged, so clicks at 1000, 1300 and 1600 ms give accept,
     * reject, accept. Math.abs also lets a click through if the clock moved back by more than 500
     * ms.
     */
    private boolean isClickAllowed() {
        long currentTime = System.currentTimeMillis();
        if (Math.abs(currentTime - lastClickTime) > 500) {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    public GetCoinDialog(Context context, int type, InterstitialManager interstitialAd) {
        super(context, R.style.base_dialog_theme);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_get_coin);

        dialogType = type;
        this.interstitialAd = interstitialAd;

        // Set window width
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        // The window's current attributes are copied first so that only width and height change:
        // full screen width, with height fitted to the layout.
        Window window = getWindow();
        window.setDimAmount(0.5f);
        wlp.copyFrom(window.getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        videoButton = findViewById(R.id.coin_video_btn);
        buyButton = findViewById(R.id.coin_buy_btn);
        proButton = findViewById(R.id.coin_pro_btn);
        shareButton = findViewById(R.id.coin_share_btn);

        // The share button appears only if the user has not shared yet and remote config enables
        // it; otherwise GONE removes it from the layout.
        if (!CoinManager.getInstance().isShared() && FirebaseRemoteConfig.getInstance().getBoolean("show_reward_share_btn")) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ShareDialog(getContext(), true).show();
                    Analytics.logCoinDialogClick("share");
                    dismiss();
                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
        }

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isClickAllowed()) {
                    Analytics.logCoinDialogClick("ad");
                    // When checkDayReset returns true, the daily rewarded-ad limit is consulted,
                    // and a toast replaces the ad request once the limit is reached. Otherwise the
                    // ad is requested without that check.
                    if (CoinManager.getInstance().checkDayReset()) {
                        if (CoinManager.getInstance().reachedRewardAdLimit()) {
                            Log.e(TAG, "over limit times, no request");
                            LockScreenAnalytics.logEvent("rew_int");
                            Toast.makeText(getContext(), getContext().getString(R.string.no_video), Toast.LENGTH_SHORT).show();
                        } else {
                            showRewardAd();
                        }
                    } else {
                        showRewardAd();
                    }
                } else {
                    Log.e(TAG, "click too fast");
                }
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logCoinDialogClick("buy");
                // The purchase itself is handled by whichever subscriber receives this event; the
                // dialog only passes its type and the product key, then closes.
                EventBus.getDefault().post(new CoinPurchaseEvent(dialogType, "ten_coins"));
                dismiss();
            }
        });

        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logCoinDialogClick("pro");
                EventBus.getDefault().post(new CoinPurchaseEvent(dialogType, "premium"));
                dismiss();
            }
        });

        coinCountText = findViewById(R.id.dialog_coin_count_str);
        updateCoinCount();
    }

    /**
     * Posting defers the text change to the handler's looper, so it also works when called from an
     * ad callback.
     */
    private void updateCoinCount() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                coinCountText.setText("x" + CoinManager.getInstance().getCoinCount());
            }
        });
    }

    /**
     * Every path that grants a coin runs through here. It resets the no-ad click counter, records
     * a request, adds one coin, posts RewardStateEvent(false) and refreshes the count.
     */
    private void grantReward() {
        noAdClickCount = 0;

        CoinManager.getInstance().addRequestTimes();
        CoinManager.getInstance().addCoins(1);
        EventBus.getDefault().post(new RewardStateEvent(false));
        rewardPending = true;
        updateCoinCount();
    }

    /**
     * Tries ad sources in sequence and stops at the first that reports it was shown. The remote
     * flag mopub_reward_first decides whether RewardVideoManager goes before or after
     * RewardVideoManager2; the later RewardVideoManager attempt runs only when that flag is false.
     */
    private void showRewardAd() {
        EventBus.getDefault().post(new RewardRequestEvent());
        boolean showReward = false;

        if (FirebaseRemoteConfig.getInstance().getBoolean("mopub_reward_first")) {
            showReward = RewardVideoManager.getInstance().showVideo(new RewardVideoManager.RewardCallback() {
                @Override
                public void onRewardEarned() {
                    grantReward();
                }
            });
        }

        if (!showReward) {
            showReward = RewardVideoManager2.getInstance().showAd(new RewardVideoManager2.RewardListener() {
                @Override
                public void onRewardEarned() {
                    grantReward();
                }
            });
        }

        if ((!FirebaseRemoteConfig.getInstance().getBoolean("mopub_reward_first")) && (!showReward)) {
            showReward = RewardVideoManager.getInstance().showVideo(new RewardVideoManager.RewardCallback() {
                @Override
                public void onRewardEarned() {
                    grantReward();
                }
            });
        }

        if (!showReward) { // no video
            Log.d(TAG, "no video ad, try show inter ad");
            // Its onOpened grants the coin as soon as the open ad opens, rather than on
            // completion.
            showReward = ApplyAdManager.getInstance().showAd(new ApplyAdManager.AdOpenListener() {
                @Override
                public void onOpened() {
                    grantReward();
                }
            });
            if (showReward) {
                EventTracker.logEvent("reward_inter_ad_show");
            } else {
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    EventTracker.logEvent("v_ad_no_net");
                    Toast.makeText(getContext(), getContext().getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                } else {
                    EventTracker.logEvent("no_any_reward_ad_to_show");
                    // An interstitial counts as a reward only when one was passed in and the
                    // mopub_inter_as_reward flag is set. When it cannot show, showIfLoaded also
                    // starts a new load.
                    if (interstitialAd != null && FirebaseRemoteConfig.getInstance().getBoolean("mopub_inter_as_reward")) {
                        showReward = interstitialAd.showIfLoaded();
                    } else {
                        showReward = false;
                    }

                    if (showReward) {
                        // Granted right after showIfLoaded returns true, since the interstitial
                        // has no reward callback.
                        grantReward();
                        EventTracker.logEvent("previewBackInterSucc");
                    } else {
                        // With just_add_coin on, repeated no-ad clicks eventually give a free
                        // coin. Example with just_add_coin_cli_times = 3: the first no-ad click
                        // moves the counter from -2 to -1 and grants at once, resetting it to 0.
                        // The next two clicks reach 1 and 2 with a "preparing" toast, and the
                        // third reaches 3 and grants again.
                        if (FirebaseRemoteConfig.getInstance().getBoolean("just_add_coin")) {
                            // Same counting as the else branch, except that when checkDayReset
                            // returns true it first refuses once the daily free-coin limit is
                            // reached.
                            if (CoinManager.getInstance().checkDayReset()) {
                                if (!CoinManager.getInstance().reachedFreeCoinLimit()) {
                                    noAdClickCount++;
                                    if (noAdClickCount >= FirebaseRemoteConfig.getInstance().getLong("just_add_coin_cli_times") ||
                                            (noAdClickCount == -1)) {
                                        noAdClickCount = 0;
                                        CoinManager.getInstance().addTodayFreeCoin();
                                        grantReward();
                                        Toast.makeText(getContext(), getContext().getString(R.string.one_coin_added), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.d(TAG, "no ad cli add 1, do nothing");
                                        Toast.makeText(getContext(), getContext().getString(R.string.preparing_video), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getContext(), getContext().getString(R.string.no_video), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                noAdClickCount++;
                                if (noAdClickCount >= FirebaseRemoteConfig.getInstance().getLong("just_add_coin_cli_times") ||
                                        (noAdClickCount == -1)) {
                                    noAdClickCount = 0;
                                    CoinManager.getInstance().addTodayFreeCoin();
                                    grantReward();
                                    Toast.makeText(getContext(), getContext().getString(R.string.one_coin_added), Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.d(TAG, "no ad cli add 1, do nothing");
                                    Toast.makeText(getContext(), getContext().getString(R.string.preparing_video), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // prepare ad
                            Toast.makeText(getContext(), getContext().getString(R.string.preparing_video), Toast.LENGTH_SHORT).show();
                            EventTracker.logEvent("preparingAd");
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing the three ad managers' listeners stops a reward that arrives after dismissal from
     * calling back into this dialog. The catch covers getInstance calls that throw, such as
     * RewardVideoManager before init, so super.dismiss still runs.
     */
    @Override
    public void dismiss() {
        try {
            RewardVideoManager2.getInstance().clearRewardListener();
            ApplyAdManager.getInstance().clearOpenListener();
            RewardVideoManager.getInstance().clearCallback();
        } catch (Exception e) {
            Analytics.logException("getCoinDiaDiss");
        }
        super.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the dialog is started, which is the only time onResume can
        // receive AdShownEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the toast can be shown directly. rewardPending is cleared
     * first so a second event does not repeat the toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResume(AdShownEvent event) {
        if (rewardPending) {
            rewardPending = false;
            Toast.makeText(getContext(), getContext().getString(R.string.one_coin_added), Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Drives the coin dialog's video button through its network and free-coin branches and checks the
 * toast and the coin balance after each tap. showDialog sets the activity theme and initializes
 * all three ad managers before the dialog is built and shown. Both tests start from 3 coins.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.talmeria.magicwallpaper.AppTestBase;
import com.talmeria.magicwallpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * No ad ever fills, so the video button always ends in the free-coin fallback.
 */
public class GetCoinDialogTest extends AppTestBase {

    private Activity activity;

    private GetCoinDialog showDialog() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        RewardVideoManager.init();
        RewardVideoManager2.init(activity);
        ApplyAdManager.init(activity);
        GetCoinDialog dialog = new GetCoinDialog(activity, 2, null);
        dialog.show();
        return dialog;
    }

    /**
     * Taps the video button and answers the toast it shows; the dialog ignores taps within 500 ms
     * of the last one.
     */
    private String tapVideo(GetCoinDialog dialog) throws InterruptedException {
        // Real time is slept here, 10 ms past the 500 ms window, before each tap.
        Thread.sleep(510);
        dialog.findViewById(R.id.coin_video_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private int coins() {
        return CoinManager.getInstance().getCoinCount();
    }

    @Test
    public void withoutNetworkTheVideoButtonOnlySaysSo() throws Exception {
        remoteConfig("just_add_coin", "true", "just_add_coin_day_limit", "5");
        GetCoinDialog dialog = showDialog();
        // The network is removed only after the dialog is shown, so the tap itself sees no active
        // network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals(activity.getString(R.string.network_failed), tapVideo(dialog));
        assertEquals(3, coins());
    }

    @Test
    public void freeCoinOnTheFirstTapThenEveryNthTapUpToTheDayLimit() throws Exception {
        // With just_add_coin_cli_times at 2 and a day limit of 2: tap 1 gives a coin (3 to 4), tap
        // 2 only says the video is preparing, tap 3 gives the second coin (5), and tap 4 finds
        // both of the day's free coins used.
        remoteConfig("just_add_coin", "true", "just_add_coin_cli_times", "2",
                "just_add_coin_day_limit", "2", "reward_ad_day_times_limit", "10");
        GetCoinDialog dialog = showDialog();

        assertEquals(activity.getString(R.string.one_coin_added), tapVideo(dialog));
        assertEquals(4, coins());
        assertEquals(activity.getString(R.string.preparing_video), tapVideo(dialog));
        assertEquals(activity.getString(R.string.one_coin_added), tapVideo(dialog));
        assertEquals(5, coins());
        assertEquals("the day's free coins are spent", activity.getString(R.string.no_video), tapVideo(dialog));
        assertEquals(5, coins());
    }
}

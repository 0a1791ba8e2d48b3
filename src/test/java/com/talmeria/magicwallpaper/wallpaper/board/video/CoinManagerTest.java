/*
 * Checks coin bookkeeping by reading the "cm_sp" preferences directly next to the manager's
 * getters: the starting balance, the daily reset, and the daily limits taken from remote config.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.talmeria.magicwallpaper.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CoinManagerTest extends AppTestBase {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cm_sp", Context.MODE_PRIVATE);

    @Test
    public void newInstallStartsWithThreeCoins() {
        CoinManager coins = CoinManager.getInstance();
        assertEquals(3, coins.getCoinCount());
        // Spending 1 of the 3 starting coins must be written through to preferences as 2.
        coins.spendCoins(1);
        assertEquals(2, prefs.getInt("ccount", 0));
    }

    @Test
    public void newDayResetsTheDailyCounters() {
        CoinManager coins = CoinManager.getInstance();
        assertFalse("the first check starts a new day", coins.checkDayReset());
        coins.addRequestTimes();
        coins.addTodayFreeCoin();
        assertTrue("same day", coins.checkDayReset());
        assertEquals(1, prefs.getInt("td_req_times", 0));

        // Storing 1 as the last day tag puts the saved day in the past, so the next check starts a
        // new day.
        prefs.edit().putLong("last_day_tag", 1).commit();
        assertFalse(coins.checkDayReset());
        // The -1 defaults tell a counter reset to 0 apart from a key that was never written.
        assertEquals(0, prefs.getInt("td_req_times", -1));
        assertEquals(0, prefs.getInt("today_free_coin", -1));
    }

    @Test
    public void dailyLimitsComeFromRemoteConfig() throws Exception {
        CoinManager coins = CoinManager.getInstance();
        assertTrue("no remote limit counts as reached", coins.reachedRewardAdLimit());

        // A limit of 2 is reached after the second request: 1 request is below it, 2 are not.
        remoteConfig("reward_ad_day_times_limit", "2", "just_add_coin_day_limit", "1");
        coins.addRequestTimes();
        assertFalse(coins.reachedRewardAdLimit());
        coins.addRequestTimes();
        assertTrue(coins.reachedRewardAdLimit());

        assertFalse(coins.reachedFreeCoinLimit());
        coins.addTodayFreeCoin();
        assertTrue(coins.reachedFreeCoinLimit());
    }
}

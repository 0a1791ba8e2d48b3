/*
 * Drives the main screen's paid and ad paths. Each test sets remote flags and launch counts,
 * builds billing before the screen starts, and then acts through buttons, menu items or posted
 * events. Purchases finish only when buy hands the screen a result Intent and idles the main
 * looper. comeBack sends the screen through a stop and a return, then reports the next activity it
 * started. Robolectric pops each started Intent only once, so a repeated comeBack shows whether a
 * return was consumed.
 */
package com.talmeria.magicwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences;
import com.talmeria.magicwallpaper.wallpaper.board.video.ApplyAdManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.CoinManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.GetCoinDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.GetProDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;
import com.talmeria.magicwallpaper.wallpaper.board.video.RatePopDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.RewardVideoManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.SelfPromoteActivity;
import com.talmeria.magicwallpaper.wallpaper.board.video.ServerTestBase;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.CoinPurchaseEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.PreviewEvent;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.RewardRequestEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The main screen's purchases, launch counters, ads on resume and rate prompt. The ad stand-ins
 * never fill; purchases come only from results the tests hand the billing library as the Play
 * store would. Background tasks run at once, so billing is ready when the screen is.
 */
public class MainActivityPurchasesAndAdsTest extends ServerTestBase {

    /**
     * Holds the screen from the last start; buy and comeBack act on whichever screen it holds.
     */
    private ActivityController<MainActivity> controller;
    private ParallaxPrefs prefs;

    @Before
    public void licensed() {
        // Not first run and licensed, so no licence refusal stops the screen before the code under
        // test runs.
        Preferences.get(RuntimeEnvironment.getApplication()).setFirstRun(false);
        Preferences.get(RuntimeEnvironment.getApplication()).setLicensed(true);
        prefs = ParallaxPrefs.getInstance();
        // AsyncTask bodies now run on the calling thread, so billing setup is finished by the time
        // setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void premiumButtonOpensTheProDialogWhosePurchaseMakesThePremiumState() throws Exception {
        // Without this flag the premium button stays GONE, as the ten-coin test shows.
        remoteConfig("show_premium_btn", "true");
        // Created before start so the screen finds billing when it is built.
        PlayBilling billing = new PlayBilling(true);
        View premium = start().findViewById(R.id.premium);
        assertEquals(View.VISIBLE, premium.getVisibility());
        premium.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_btn).performClick();
        // One click on the dialog's purchase button asks for exactly one product: "premium".
        assertEquals(Collections.singletonList("premium"), billing.requests);
        // bought() yields the success result for the requested product. buy delivers it, and the
        // screen then turns on every premium effect asserted below.
        buy(billing.bought());
        assertTrue(prefs.isPaidUser());
        assertTrue(CoinManager.getInstance().isRewardUnlocked());
        assertEquals(View.GONE, premium.getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.main_bottom_ad_div).getVisibility());
        assertEquals(controller.get().getString(R.string.premium_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidCancelledAndPreviewRequestsBuyNothing() throws Exception {
        remoteConfig("show_premium_btn", "true");
        // Only records the requested products; no purchase result is built from it.
        List<String> requests = billingRequests();
        View premium = start().findViewById(R.id.premium);
        premium.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_btn).performClick();
        // This coin event adds no request: the list below still holds only the premium one.
        EventBus.getDefault().post(new CoinPurchaseEvent(2, "ten_coins"));
        assertEquals(Collections.singletonList("premium"), requests);
        // The response code is not 0, so this result grants nothing and the premium button stays
        // visible.
        buy(new Intent().putExtra("RESPONSE_CODE", 1));
        assertFalse(prefs.isPaidUser());
        assertEquals(View.VISIBLE, premium.getVisibility());
    }

    @Test
    public void tenCoinsFromTheCoinDialogAddTenCoinsAndAreConsumed() throws Exception {
        PlayBilling billing = new PlayBilling(true);
        int coins = CoinManager.getInstance().getCoinCount();
        MainActivity activity = start();
        // The flag is not set here, so the premium button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.premium).getVisibility());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.collection_coins, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.coin_buy_btn).performClick();
        assertEquals(Collections.singletonList("ten_coins"), billing.requests);
        buy(billing.bought());
        // The product gives exactly 10 coins on top of whatever the count held before.
        assertEquals(coins + 10, CoinManager.getInstance().getCoinCount());
        // The purchase token is consumed after the coins are added, so the product can be bought
        // again.
        assertEquals(Collections.singletonList("token-ten_coins"), billing.consumed);
    }

    @Test
    public void ownedPurchasesAreRestoredAndAPremiumLaunchSetsUpNoAds() throws Exception {
        // Every ad and premium flag is switched on to show that a paid user still gets no ads.
        remoteConfig("show_premium_btn", "true", "main_banner_ec_times", "1", "preview_inter_ad", "true",
                "show_self_promote_ad", "true");
        prefs.setPaidUser(true);
        // Both products are already owned. On restore, only the consumable ten_coins token is
        // consumed, while premium keeps the user paid.
        PlayBilling billing = new PlayBilling(true, "premium", "ten_coins");
        MainActivity activity = counted();
        assertEquals(Collections.singletonList("token-ten_coins"), billing.consumed);
        assertTrue(prefs.isPaidUser());
        assertEquals(View.GONE, activity.findViewById(R.id.premium).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_bottom_ad_div).getVisibility());
        assertEquals(1, prefs.getOpenTimes());
        // An unpaid launch with the same flag counts this to 1, as in
        // launchesAreCountedAndSetUpTheAds; a paid launch leaves it at 0.
        assertEquals(0, prefs.getMainBanEcTimes());
        assertNull(activity.getInterstitialAd());
        // The apply ad manager was never set up, so getInstance throws instead of returning one.
        assertThrows(RuntimeException.class, ApplyAdManager::getInstance);
        // Flags ask for the self-promotion, yet a paid user's return starts nothing.
        assertNull(comeBack());
    }

    @Test
    public void aPremiumUsersNextLaunchOffersNoCoinsAction() {
        new PlayBilling(true, "premium");
        start();
        // Lets the first screen finish restoring the owned premium before the second launch reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.isPaidUser());
        Toolbar toolbar = start().findViewById(R.id.toolbar);
        // Returns false because nothing handles the coins action for a paid user, so no coin
        // dialog opens.
        assertFalse(toolbar.getMenu().performIdentifierAction(R.id.collection_coins, 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof GetCoinDialog);
    }

    @Test
    public void proDialogPopsByItselfAtLaunchCountThreeWhenTheFlagAsks() throws Exception {
        remoteConfig("auto_pop_pro_dialog2", "true");
        new PlayBilling(false);
        // start() does not idle for the delayed launch count, so the screen sees the stored value:
        // 2 shows nothing, 3 shows the pro dialog.
        prefs.setOpenTimes(2);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        prefs.setOpenTimes(3);
        start();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetProDialog);
    }

    @Test
    public void launchesAreCountedAndSetUpTheAds() throws Exception {
        remoteConfig("main_banner_ec_times", "1");
        MainActivity activity = counted();
        assertEquals(1, prefs.getOpenTimes());
        // After one launch with a banner flag of 1, this count is 1; on the second launch it stays
        // 1, so it does not grow past the flag.
        assertEquals(1, prefs.getMainBanEcTimes());
        assertNotNull(activity.getInterstitialAd());
        // Unpaid launches set up both the interstitial and the reward video manager.
        assertTrue(RewardVideoManager.isInitialized());

        counted();
        assertEquals(2, prefs.getOpenTimes());
        assertEquals(1, prefs.getMainBanEcTimes());
    }

    @Test
    public void enoughPreviewsBringTheSelfPromotionOnResumeAndItsReturnIsConsumed() throws Exception {
        remoteConfig("preview_inter_ad", "true", "show_self_promote_ad", "true", "newbie_pre_back_ad_limit", "1");
        counted();
        // No preview has been posted yet, so returning starts nothing.
        assertNull(comeBack());
        EventBus.getDefault().post(new PreviewEvent());
        // One preview reaches the newbie limit of 1, so the next return opens the self-promotion.
        assertEquals(SelfPromoteActivity.class.getName(), comeBack().getComponent().getClassName());
        // That return consumed the previews, so a second return without a new one starts nothing.
        assertNull(comeBack());
        EventBus.getDefault().post(new PreviewEvent());
        // One more preview is enough again.
        assertNotNull(comeBack());
    }

    @Test
    public void resumeLimitsAndFlags() throws Exception {
        remoteConfig("preview_inter_ad", "true", "show_self_promote_ad", "true",
                "newbie_pre_back_ad_limit", "1", "pre_back_ad_limit", "2");
        // counted adds one launch, making 5, so the old-user limit of 2 applies instead of the
        // newbie limit of 1.
        prefs.setOpenTimes(4);
        counted();
        EventBus.getDefault().post(new PreviewEvent());
        assertNull("five launches make an old user", comeBack());
        EventBus.getDefault().post(new PreviewEvent());
        // The second preview reaches the limit of 2, but the reward request makes the next return
        // skip the self-promotion. The return after that shows it.
        EventBus.getDefault().post(new RewardRequestEvent());
        assertNull("a reward request's return", comeBack());
        assertNotNull(comeBack());

        // This call replaces the whole config, so show_self_promote_ad is now unset.
        remoteConfig("preview_inter_ad", "true");
        counted();
        assertNull("no self-promotion", comeBack());
        // Now only the self-promotion flag is set, and preview_inter_ad is unset.
        remoteConfig("show_self_promote_ad", "true");
        counted();
        assertNull("no interstitial asked for", comeBack());
    }

    @Test
    public void ratePromptNeedsTheFlagTheLaunchLimitAndNoNeverAsk() throws Exception {
        // show_pop_rate is unset, so back leaves even with a limit of 0.
        remoteConfig("pop_rate_limit_new", "0");
        assertTrue(backLeaves());
        remoteConfig("show_pop_rate", "true", "pop_rate_limit_new", "3");
        // Each backLeaves launch adds one, so the counts run 3, 4, 5. At 3 the limit of 3 still
        // holds the prompt back; at 4 the never-ask flag holds it back; at 5 the prompt shows.
        prefs.setOpenTimes(2);
        assertTrue(backLeaves());
        prefs.setNeverAskRate(true);
        assertTrue(backLeaves());
        prefs.setNeverAskRate(false);
        assertFalse(backLeaves());
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatePopDialog);
    }

    /**
     * The screen is finishing if back left it; it stays open while the rate dialog shows instead.
     */
    private boolean backLeaves() {
        MainActivity activity = counted();
        activity.onBackPressed();
        return activity.isFinishing();
    }

    private MainActivity start() {
        // setup() runs the screen through create, start and resume, but work the screen posts with
        // a delay stays queued.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Starts the main screen and lets its delayed launch count run.
     */
    private MainActivity counted() {
        start();
        // Advances the paused main looper's clock by 300 ms, enough for the posted launch count to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller.get();
    }

    private void buy(Intent result) {
        // The result is handed to the screen under this request code with RESULT_OK. The idle then
        // runs whatever the screen posts in response.
        shadowOf(controller.get()).callOnActivityResult(32459, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves the main screen and comes back to it; answers the screen it started on its return.
     */
    private Intent comeBack() {
        // The stop and restart make this a real return to the screen. getNextStartedActivity pops
        // the oldest Intent not yet read, or gives null if none is left.
        controller.pause().stop().restart().resume();
        return shadowOf(controller.get()).getNextStartedActivity();
    }
}

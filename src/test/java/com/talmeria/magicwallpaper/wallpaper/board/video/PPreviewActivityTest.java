/*
 * Exercises the parallax preview screen: downloading the three layers, the GL preview, the failure
 * and no-network states, applying as a live wallpaper, the first-time tip, and unlocking by
 * purchase or coins. Most tests open a wallpaper by name and wait until the GL container holds its
 * single view. The outcome is then read from dialogs, toasts, started intents and saved
 * preferences. Work finishes asynchronously, so checks wait on a condition instead of asserting at
 * once.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;
import com.talmeria.magicwallpaper.wallpaper.board.video.gl.GlPreviewView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PPreviewActivityTest extends ServerTestBase {

    /**
     * Action of the intent that starts the live wallpaper picker; tests either register a handler
     * for it or leave it unresolved.
     */
    private static final String CHANGE_LIVE_WALLPAPER = "android.service.wallpaper.CHANGE_LIVE_WALLPAPER";
    private final Application app = RuntimeEnvironment.getApplication();

    private static RelativeLayout glContainer(PPreviewActivity activity) {
        return activity.findViewById(R.id.preview_gl_view_container);
    }

    /**
     * A child count of 1 in the GL container is the ready signal used before tapping apply.
     */
    private static PPreviewActivity openAndWait(String name) {
        PPreviewActivity activity = open(name);
        waitUntil(() -> glContainer(activity).getChildCount() == 1);
        return activity;
    }

    @Test
    public void previewDownloadsLayersWithProgressThenShowsGlViewAndTip() {
        Wallpaper item = wallpaper("Sunset");
        PPreviewActivity activity = openAndWait("Sunset");

        assertTrue(glContainer(activity).getChildAt(0) instanceof GlPreviewView);
        // Each layer must be in the image loader's disk cache with the same byte size as the file
        // in DATA named by the last path segment of its URL.
        for (String url : new String[]{item.getUrl(), item.getUrl2(), item.getUrl3()}) {
            File cached = ImageLoader.getInstance().getDiskCache().get(url);
            assertEquals(new File(DATA, url.substring(url.lastIndexOf('/') + 1)).length(), cached.length());
        }
        ProgressBar bar = activity.findViewById(R.id.preview_progress);
        // ProgressBar.getProgress returns 0 while the bar is indeterminate, so the bar is switched
        // to determinate before checking that the download reached 100.
        bar.setIndeterminate(false);
        assertEquals(100, bar.getProgress());
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ParallaxTipDialog);
    }

    @Test
    public void failedDownloadShowsLoadFailedDialogWhichClosesThePreview() {
        server.stop();
        PPreviewActivity activity = open("Sunset");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoadFailedDialog);

        ShadowDialog.getLatestDialog().findViewById(R.id.load_failed_btn).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(0, glContainer(activity).getChildCount());
    }

    @Test
    public void withoutNetworkThePreviewShowsTheNoNetworkView() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PPreviewActivity activity = open("Sunset");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_no_network).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preview_progress).getVisibility());
    }

    @Test
    public void applyCopiesTheLayersAndHandsTheLiveWallpaperToTheSystem() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.wallpaper.livepicker";
        picker.activityInfo.name = "LiveWallpaperChange";
        // Registering a handler lets the picker intent resolve, so the apply can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(CHANGE_LIVE_WALLPAPER), picker);
        PPreviewActivity activity = openAndWait("Sunset");

        activity.findViewById(R.id.preview_apply_btn).performClick();
        waitUntil(activity::isFinishing);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CHANGE_LIVE_WALLPAPER, started.getAction());
        assertEquals(new ComponentName(app, MyWallpaperService.class),
                started.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        ParallaxPrefs prefs = ParallaxPrefs.getInstance();
        // The three layers are copied to curr_wp1, curr_wp2 and curr_wp3 in the files directory
        // and those paths are saved; each copy must match its source layer's size.
        List<String> saved = Arrays.asList(prefs.getWallPath1(), prefs.getWallPath2(), prefs.getWallPath3());
        List<String> layers = Arrays.asList("free1.png", "free2.png", "free3.png");
        for (int i = 0; i < 3; i++) {
            assertEquals(new File(app.getFilesDir(), "curr_wp" + (i + 1)).getPath(), saved.get(i));
            assertEquals(new File(DATA, layers.get(i)).length(), new File(saved.get(i)).length());
        }
    }

    @Test
    public void applyWhosePickerFailsStaysOpenAndCanBeTappedAgain() {
        // With activity checking on, starting an intent that no activity handles fails, so the
        // picker start fails here for both a downloaded wallpaper and the bundled w0.
        shadowOf(app).checkActivities(true);
        for (String name : new String[]{"Sunset", "w0"}) {
            PPreviewActivity activity = openAndWait(name);
            // The toast count before the tap is the baseline for waiting on exactly one new toast.
            int toasts = ShadowToast.shownToastCount();
            activity.findViewById(R.id.preview_apply_btn).performClick();
            waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1);

            assertEquals(activity.getString(R.string.set_live_wp_err), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            assertNotEquals(View.VISIBLE, activity.findViewById(R.id.preview_progress).getVisibility());
            // A second tap must produce another error toast, so the button still works after the
            // failure.
            activity.findViewById(R.id.preview_apply_btn).performClick();
            waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
        }
    }

    @Test
    public void firstTipShowsOnceAndOnlyOnAPreviewStillOpenAfter800ms() {
        Intent intent = new Intent(app, PPreviewActivity.class).putExtra("url", wallpaper("w0").getUrl());
        // This first preview is finished and destroyed before 800 ms pass, so its pending tip must
        // not show and the first-time flag must stay set.
        ActivityController<PPreviewActivity> left = Robolectric.buildActivity(PPreviewActivity.class, intent).setup();
        left.get().finish();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(ParallaxPrefs.getInstance().isFirstTimePreview());

        // The second preview stays open through pause and resume, so after the delay the tip
        // shows, and only once.
        Robolectric.buildActivity(PPreviewActivity.class, intent).setup().pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ParallaxTipDialog);
    }

    @Test
    public void bundledThemeOnTheActiveLiveWallpaperShowsApplyingDialogAndCloses() throws Exception {
        // setWallpaperComponent needs this permission; making the app's own service the active
        // live wallpaper puts the apply on that branch, and the saved paths let the test see them
        // cleared.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MyWallpaperService.class));
        ParallaxPrefs.getInstance().savePaths("a", "b", "c");
        PPreviewActivity activity = openAndWait("w0");

        activity.findViewById(R.id.preview_apply_btn).performClick();
        // The applying dialog is shown at once on the tap, before the activity finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ApplyingDialog);
        waitUntil(activity::isFinishing);
        assertEquals("", ParallaxPrefs.getInstance().getWallPath1());
        assertEquals("", ParallaxPrefs.getInstance().getWallPath3());
    }

    @Test
    public void lockedWallpaperWithProductIdStartsThePurchaseWhichStaysUnpaid() {
        // Collects the product ids the billing flow is asked for.
        List<String> requests = billingRequests();
        PPreviewActivity activity = openAndWait("Night");
        TextView apply = activity.findViewById(R.id.preview_apply_btn);
        assertEquals(activity.getString(R.string.buy_btn_desc), apply.getText().toString());

        apply.performClick();
        // One tap asks for exactly the wallpaper's product id. With no billing the purchase stays
        // unpaid, so the screen stays open and the button keeps its buy label.
        assertEquals(Collections.singletonList("wp_night"), requests);
        assertEquals(activity.getString(R.string.no_billing), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.buy_btn_desc), apply.getText().toString());
    }

    @Test
    public void aCoinUnlocksAfterConfirmAndTheWallpaperStaysUnlocked() throws Exception {
        // This flag makes the coin unlock ask for confirmation in a dialog.
        remoteConfig("unlock_confirm_dia", "true");
        PPreviewActivity activity = openAndWait("Desert");

        activity.findViewById(R.id.preview_apply_free_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unlock_ok_btn).performClick();

        // Confirming spends 1 of the 3 starting coins.
        assertEquals(2, CoinManager.getInstance().getCoinCount());
        assertTrue(wallpaper("Desert").isCoinUnlocked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_apply_btn).getVisibility());
        // A fresh preview of the same wallpaper reads the stored unlock and shows only the apply
        // button.
        PPreviewActivity reopened = open("Desert");
        assertEquals(View.GONE, reopened.findViewById(R.id.preview_apply_free_btn).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.preview_apply_btn).getVisibility());
    }

    @Test
    public void withoutCoinsGetCoinDialogEarnsOrBuysThem() throws Exception {
        remoteConfig("just_add_coin", "true", "just_add_coin_day_limit", "5", "show_reward_share_btn", "true");
        RewardVideoManager.init();
        List<String> requests = billingRequests();
        // Spending all 3 coins leaves 0, so each tap on unlock opens the get-coin dialog.
        CoinManager.getInstance().spendCoins(3);
        PPreviewActivity activity = openAndWait("Desert");
        View unlock = activity.findViewById(R.id.preview_apply_free_btn);

        unlock.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.coin_buy_btn).performClick();
        unlock.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.coin_pro_btn).performClick();
        // The buy and pro buttons ask billing for "ten_coins" and "premium", in tap order, and add
        // no coins.
        assertEquals(Arrays.asList("ten_coins", "premium"), requests);

        unlock.performClick();
        GetCoinDialog dialog = (GetCoinDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.coin_video_btn).performClick();
        assertEquals("no ad fills: the first tap gets a free coin", 1, CoinManager.getInstance().getCoinCount());
        dialog.findViewById(R.id.coin_share_btn).performClick();
        assertEquals("no share app: the share coin comes at once", 2, CoinManager.getInstance().getCoinCount());
        assertFalse(dialog.isShowing());
    }
}

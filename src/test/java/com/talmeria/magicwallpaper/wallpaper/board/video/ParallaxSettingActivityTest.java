/*
 * Tests the settings screen: the parallax strength bar, the lock screen switch, the rate, share,
 * more-apps, terms, privacy and feedback buttons, cache cleaning, the tap debounce, and which
 * buttons remote flags show. Taps go through tap, which idles the main looper 600 ms first so each
 * tap falls outside the 500 ms debounce of the one before. started reads the next intent the app
 * started. handles makes an intent resolve to a placeholder app.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talmeria.magicwallpaper.AppTestBase;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockConfirmDialog;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockScreenManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.TransparencyChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;

/**
 * The screen's System.currentTimeMillis() (the tap debounce) reads Robolectric's clock only in
 * instrumented classes, so the activity is instrumented and the tests move the clock.
 */
@Config(instrumentedPackages = "com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxSettingActivity")
public class ParallaxSettingActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    public static class EventCounter {
        int count;

        @Subscribe
        public void on(TransparencyChangedEvent event) {
            count++;
        }
    }

    private static ParallaxSettingActivity open() {
        return Robolectric.buildActivity(ParallaxSettingActivity.class).setup().get();
    }

    /**
     * Idling the main looper for a duration also moves Robolectric's clock, which the instrumented
     * activity reads for its debounce.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A user's tap, well after the one before. */
    private static void tap(Activity activity, int id) {
        wait(600);
        activity.findViewById(id).performClick();
    }

    /**
     * Returns null when nothing new was started, which the refusal checks rely on.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Reads which drawable resource the locker button shows, to tell the on icon from the off
     * icon.
     */
    private static int iconOf(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.setting_set_locker_btn)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void strengthBarSavesStrengthAndReopenShowsIt() {
        EventCounter counter = new EventCounter();
        EventBus.getDefault().register(counter);
        ActivityController<ParallaxSettingActivity> controller = Robolectric.buildActivity(ParallaxSettingActivity.class).setup();
        // Bar progress and stored strength differ by 50: the default strength 85 shows as 35, and
        // progress 20 is saved as 70.
        assertEquals("default 85", 35, ((SeekBar) controller.get().findViewById(R.id.setting_trans_level_bar)).getProgress());

        ((SeekBar) controller.get().findViewById(R.id.setting_trans_level_bar)).setProgress(20);
        // The saved strength and the single change event are checked only after the activity is
        // torn down.
        controller.pause().stop().destroy();

        assertEquals(70, ParallaxPrefs.getInstance().getEfStrength());
        assertEquals(1, counter.count);
        assertEquals(20, ((SeekBar) open().findViewById(R.id.setting_trans_level_bar)).getProgress());
    }

    @Test
    public void lockerSwitchTurnsOnAndOffAfterConfirm() {
        ParallaxSettingActivity activity = open();
        assertEquals(R.drawable.btn_off, iconOf(activity));

        // Turning the locker on needs no confirmation and is persisted under locker_opened in the
        // lock_conf preferences.
        tap(activity, R.id.setting_set_locker_btn);
        assertTrue(LockScreenManager.getInstance().isLockerEnabled());
        assertTrue(app.getSharedPreferences("lock_conf", 0).getBoolean("locker_opened", false));
        assertEquals(R.drawable.btn_on, iconOf(activity));

        // Turning it off asks for confirmation: cancel closes the dialog and leaves it on, while
        // OK turns it off and swaps the icon back.
        tap(activity, R.id.setting_set_locker_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LockConfirmDialog);
        dialog.findViewById(R.id.lock_confirm_cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue("cancel keeps it on", LockScreenManager.getInstance().isLockerEnabled());

        tap(activity, R.id.setting_set_locker_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.lock_confirm_ok_btn).performClick();
        assertFalse(LockScreenManager.getInstance().isLockerEnabled());
        assertEquals(R.drawable.btn_off, iconOf(activity));
    }

    @Test
    public void lockerTurnsOffAtOnceWhenRemoteFlagSet() throws Exception {
        // With this flag the switch turns off at once, with no confirm dialog.
        remoteConfig("direct_close_lock", "true");
        LockScreenManager.getInstance().setLockerEnabled(true);
        ParallaxSettingActivity activity = open();
        assertEquals(R.drawable.btn_on, iconOf(activity));

        tap(activity, R.id.setting_set_locker_btn);

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(LockScreenManager.getInstance().isLockerEnabled());
        assertEquals(R.drawable.btn_off, iconOf(activity));
    }

    @Test
    public void rateDialogRecordsNeverAskEvenWhenClosedByBack() throws Exception {
        // The rate button needs the remote flag, a wallpaper set before, and a resolvable live
        // wallpaper action; all three are set up here.
        remoteConfig("show_rate_btn", "true");
        ParallaxPrefs.getInstance().setSetWallSucc(true);
        handles(new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER"));
        ParallaxSettingActivity activity = open();

        tap(activity, R.id.setting_rate_us_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog);
        ((CheckBox) dialog.findViewById(R.id.rate_dialog_checkbox)).setChecked(true);
        dialog.onBackPressed();

        assertFalse(dialog.isShowing());
        assertFalse(ParallaxPrefs.getInstance().canPopRate());
        assertEquals(1, ParallaxPrefs.getInstance().getRatePopTime());
    }

    @Test
    public void rateDialogButtonsOpenStoreOrFeedbackAndUntickedBoxKeepsAsking() {
        Activity activity = open();
        RateDialog rate = new RateDialog(activity);
        rate.show();
        rate.findViewById(R.id.rate_dialog_rate_btn).performClick();
        Intent store = started();
        // The rate button opens the app's market page in the store app's package and closes the
        // dialog.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertFalse(rate.isShowing());

        rate = new RateDialog(activity);
        rate.show();
        // The feedback button opens the feedback dialog; with the box unticked, the rate dialog
        // may still pop later.
        rate.findViewById(R.id.rate_dialog_feedback_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
        assertTrue(ParallaxPrefs.getInstance().canPopRate());
    }

    @Test
    public void shareMoreAppsTermsAndPrivacyOpenTheirLinks() throws Exception {
        remoteConfig("show_share_btn", "true", "show_more_btn", "true",
                "more_btn_store_link", "market://dev?id=1", "more_btn_http_link", "https://example.com/apps",
                "terms_link", "https://example.com/terms", "privacy_link", "https://example.com/privacy");
        ParallaxSettingActivity activity = open();

        tap(activity, R.id.setting_share_btn);
        // The share intent is wrapped, so the ACTION_SEND intent is read from EXTRA_INTENT; its
        // text carries the app's store link with a referrer.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName() + "&referrer="));

        tap(activity, R.id.setting_more_btn);
        // Without activity checking every intent counts as started, so more-apps uses the store
        // link.
        assertEquals("market://dev?id=1", started().getDataString());
        tap(activity, R.id.setting_terms_btn);
        assertEquals("https://example.com/terms", started().getDataString());
        tap(activity, R.id.setting_privacy_btn);
        assertEquals("https://example.com/privacy", started().getDataString());

        // Once unresolvable intents fail to start and only the web link has a handler, more-apps
        // falls back to the web link.
        shadowOf(app).checkActivities(true);
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/apps")));
        tap(activity, R.id.setting_more_btn);
        assertEquals("no store: the web link", "https://example.com/apps", started().getDataString());
    }

    @Test
    public void feedbackIsMailedWithDeviceInfoAndEmptyIsRefused() throws Exception {
        remoteConfig("show_feedback_btn", "true", "feedback_email", "fb@example.com");
        ParallaxSettingActivity activity = open();
        tap(activity, R.id.setting_feedback_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.feedback_dialog_edit);

        // An empty message sets an error on the field, keeps the dialog open and starts nothing.
        dialog.findViewById(R.id.feedback_dialog_send_btn).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.feedback_empty), edit.getError().toString());
        assertNull(started());

        edit.setText("Nice app");
        dialog.findViewById(R.id.feedback_dialog_send_btn).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:fb@example.com", mail.getDataString());
        // The mail body is the message, a blank line, then the app and Android versions.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Nice app\n\nApp version: 1.0\nAndroid version: "));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackWithNoMailAppShowsContactDialog() throws Exception {
        remoteConfig("feedback_email", "fb@example.com");
        // With activity checking on and no mail app registered, the mail intent cannot start, so a
        // contact dialog shows the address and device info instead.
        shadowOf(app).checkActivities(true);
        FeedbackDialog dialog = new FeedbackDialog(open());
        dialog.show();
        ((EditText) dialog.findViewById(R.id.feedback_dialog_edit)).setText("Nice app");
        dialog.findViewById(R.id.feedback_dialog_send_btn).performClick();

        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact instanceof ContactDialog);
        String text = ((TextView) contact.findViewById(R.id.contact_dialog_text)).getText().toString();
        assertTrue(text.contains("fb@example.com") && text.contains("Device: "));
    }

    @Test
    public void cacheSizeIsShownAndCleanEmptiesDiskCache() throws Exception {
        // 6291456 bytes is 6 × 1048576, shown as " (6.0 MB)"; cleaning removes the entry and shows
        // 0.0.
        ImageLoader.getInstance().getDiskCache().save("http://example.com/a.png", new ByteArrayInputStream(new byte[6291456]), null);
        ParallaxSettingActivity activity = open();
        TextView size = activity.findViewById(R.id.setting_clean_cache_des);
        assertEquals("6 MiB", " (6.0 MB)", size.getText().toString());

        activity.findViewById(R.id.setting_clean_btn).performClick();

        assertEquals(" (0.0 MB)", size.getText().toString());
        assertNull(ImageLoader.getInstance().getDiskCache().get("http://example.com/a.png"));
    }

    @Test
    public void tapsWithin500msOfTheLastAcceptedOneAreDropped() throws Exception {
        remoteConfig("terms_link", "https://example.com/terms");
        ParallaxSettingActivity activity = open();
        tap(activity, R.id.setting_terms_btn);
        assertTrue(started() != null);

        // Taking the accepted tap as time T, the tap at T+400 is dropped and the one at T+501 is
        // accepted, so the 500 ms window counts from the last accepted tap, not from the dropped
        // one.
        wait(400);
        activity.findViewById(R.id.setting_terms_btn).performClick();
        assertNull(started());
        wait(101);
        activity.findViewById(R.id.setting_terms_btn).performClick();
        assertTrue("501 ms after the accepted tap", started() != null);
    }

    @Test
    public void buttonsShowPerRemoteFlags() throws Exception {
        // With no remote flags, all four buttons are hidden.
        ParallaxSettingActivity activity = open();
        int[] buttons = {R.id.setting_more_btn, R.id.setting_rate_us_btn, R.id.setting_feedback_btn, R.id.setting_share_btn};
        for (int id : buttons) {
            assertFalse(shown(activity, id));
        }

        remoteConfig("show_more_btn", "true", "show_rate_btn", "true", "show_feedback_btn", "true", "show_share_btn", "true");
        ParallaxPrefs.getInstance().setSetWallSucc(true);
        activity = open();
        // The rate button stays hidden until the live wallpaper action resolves, even with the
        // flag on and a wallpaper set.
        assertFalse("no live wallpaper action: no rate", shown(activity, R.id.setting_rate_us_btn));
        handles(new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER"));
        activity = open();
        for (int id : buttons) {
            assertTrue(shown(activity, id));
        }

        // Clearing the set-wallpaper mark hides the rate button again.
        ParallaxPrefs.getInstance().setSetWallSucc(false);
        assertFalse("no wallpaper set before: no rate", shown(open(), R.id.setting_rate_us_btn));
    }
}

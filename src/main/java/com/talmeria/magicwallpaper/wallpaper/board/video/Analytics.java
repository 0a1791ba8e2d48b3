/*
 * Builds each event name by adding a fixed prefix to, or joining with underscores, the values it
 * is given, and sends it through logEvent to EventTracker. Every method funnels through logEvent,
 * so changing the sink there changes it for all of them. Values go into the name as they are, so
 * each distinct time, count or place produces a separate event name.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import analytics.event.tracker.EventTracker;

/**
 * Names the app's analytics events and sends each one to EventTracker.
 */
public class Analytics {

    public static void logEvent(String name) {
        EventTracker.logEvent(name);
    }

    /**
     * For example, logError("FeedbackDialog") sends err_FeedbackDialog.
     */
    public static void logError(String where) {
        logEvent("err_" + where);
    }

    /**
     * For example, logException("ContactDialog") sends exception_ContactDialog.
     */
    public static void logException(String where) {
        logEvent("exception_" + where);
    }

    public static void logInfo(String info) {
        logEvent("info_" + info);
    }

    /**
     * One event name per launch number: logLaunch(3) sends launch_3.
     */
    public static void logLaunch(int times) {
        logEvent("launch_" + times);
    }

    public static void logRemoteConfigFetchFailed() {
        logEvent("rcfg_fetch_failed");
    }

    public static void logBillingError(String code) {
        logEvent("billing_err_" + code);
    }

    public static void logAutoPopPro() {
        logEvent("auto_pop_pro");
    }

    public static void logPurchaseStart(String wallpaper) {
        logEvent("purchase_start_" + wallpaper);
    }

    public static void logApplyStart(String wallpaper) {
        logEvent("apply_start_" + wallpaper);
    }

    /**
     * The raw milliseconds go into the name: 1500 gives copy_time_1500.
     */
    public static void logCopyTime(long millis) {
        logEvent("copy_time_" + millis);
    }

    public static void logResult(String result) {
        logEvent("preview_" + result);
    }

    /**
     * For example, logSuccessTime(12) sends preview_succ_time_12; the failed and cancel variants
     * below follow the same pattern.
     */
    public static void logSuccessTime(long seconds) {
        logEvent("preview_succ_time_" + seconds);
    }

    public static void logFailedTime(long seconds) {
        logEvent("preview_failed_time_" + seconds);
    }

    public static void logCancelTime(long seconds) {
        logEvent("preview_cancel_time_" + seconds);
    }

    public static void logAdNotReady(String type) {
        logEvent("ad_not_ready_" + type);
    }

    /**
     * Source and place are joined with underscores: ("banner", "main") gives ad_show_banner_main.
     */
    public static void logAdShow(String source, String place) {
        logEvent("ad_show_" + source + "_" + place);
    }

    public static void logAdClick(String source, String place) {
        logEvent("ad_click_" + source + "_" + place);
    }

    /**
     * The flag picks the suffix: ("preview", false) sends video_play_preview_fail.
     */
    public static void logVideoPlayResult(String place, boolean success) {
        logEvent("video_play_" + place + "_" + (success ? "succ" : "fail"));
    }

    public static void logCoinDialogClick(String button) {
        logEvent("coin_dia_" + button);
    }

    /**
     * The package name goes in whole, dots included.
     */
    public static void logShareApp(String packageName) {
        logEvent("share_app_" + packageName);
    }

    public static void logShareAppCount(int count) {
        logEvent("share_app_count_" + count);
    }

    public static void logRateDialogShow() {
        logEvent("rate_dia_show");
    }

    public static void logRateClick() {
        logEvent("rate_click");
    }

    public static void logRateNeverAsk() {
        logEvent("rate_never_ask");
    }

    public static void logLockerSwitch(String state) {
        logEvent("locker_switch_" + state);
    }
}

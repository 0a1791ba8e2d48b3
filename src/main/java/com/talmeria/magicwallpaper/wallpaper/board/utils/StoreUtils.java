package com.talmeria.magicwallpaper.wallpaper.board.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Opens an app's page in the Play Store app, else on the web.
 */
public class StoreUtils {

    public static void openStorePage(Context context, String packageName) {
        // The Play Store app first, by its package. If that can't start, the web page opens in any
        // app.
        if (!AppUtils.startActionSafely(context, Intent.ACTION_VIEW, "market://details?id=" + packageName, "com.android.vending")) {
            // The result is ignored: with no app for the web page either, nothing happens.
            AppUtils.startActionSafely(context, Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=" + packageName, null);
        }
    }
}

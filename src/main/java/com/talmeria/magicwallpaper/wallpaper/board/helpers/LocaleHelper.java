package com.talmeria.magicwallpaper.wallpaper.board.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the app's locale, the device's default, to a context's resources.
 */
public class LocaleHelper {

    /**
     * Call this before views are inflated, so strings resolve in the default locale.
     */
    public static void setLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(Locale.getDefault());
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}

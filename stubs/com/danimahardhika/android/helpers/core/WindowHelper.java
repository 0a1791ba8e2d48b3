// Stand-in for the android-helpers library (com.danimahardhika): system bar sizes and the
// translucent navigation bar.
package com.danimahardhika.android.helpers.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Window;
import android.view.WindowManager;

import com.talmeria.magicwallpaper.R;

public class WindowHelper {

    public enum NavigationBarTranslucent {
        PORTRAIT_LANDSCAPE,
        PORTRAIT_ONLY,
        LANDSCAPE_ONLY
    }

    private WindowHelper() {
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * Makes the navigation bar translucent when the mode allows the current orientation, or
     * always in tablet mode; otherwise makes it opaque. Does nothing for a non-activity context.
     */
    public static void resetNavigationBarTranslucent(Context context, NavigationBarTranslucent mode) {
        if (!(context instanceof Activity)) return;

        Resources resources = context.getResources();
        int orientation = resources.getConfiguration().orientation;
        boolean translucent;
        if (resources.getBoolean(R.bool.android_helpers_tablet_mode)) {
            translucent = true;
        } else if (mode == NavigationBarTranslucent.PORTRAIT_ONLY) {
            translucent = orientation == Configuration.ORIENTATION_PORTRAIT;
        } else if (mode == NavigationBarTranslucent.LANDSCAPE_ONLY) {
            translucent = orientation == Configuration.ORIENTATION_LANDSCAPE;
        } else {
            translucent = mode == NavigationBarTranslucent.PORTRAIT_LANDSCAPE;
        }

        Window window = ((Activity) context).getWindow();
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * An android system dimension in pixels, 0 when the system has none by that name.
     */
    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}

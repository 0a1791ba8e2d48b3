/*
 * Gives the screen width in pixels from a context, and turns dp into unrounded pixels with the
 * system density, e.g. 8 dp at density 2.0 gives 16.0.
 */
package com.talmeria.magicwallpaper.wallpaper.board.lockscreen;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen size and unit conversions.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}

// Stand-in for the android-helpers library (com.danimahardhika): colour helpers.
package com.danimahardhika.android.helpers.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

public class ColorHelper {

    private ColorHelper() {
    }

    /**
     * Dark status bar icons on a light status bar, from API 23 on; does nothing before.
     */
    public static void setLightStatusBar(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * The colour of a theme attribute, transparent when the theme does not set it.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        int color = typedArray.getColor(0, Color.TRANSPARENT);
        typedArray.recycle();
        return color;
    }

    /**
     * True when the colour's perceived brightness is at least half; alpha is ignored.
     */
    public static boolean isLightColor(int color) {
        double brightness = (0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return brightness >= 0.5;
    }

    /**
     * True for a "#..." colour that Color.parseColor accepts.
     */
    public static boolean isValidColor(String color) {
        if (color == null || !color.startsWith("#")) return false;
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

// Stand-in for the android-helpers library (com.danimahardhika): drawable helpers.
package com.danimahardhika.android.helpers.core;

import android.content.Context;

public class DrawableHelper {

    private DrawableHelper() {
    }

    /**
     * The id of the app's drawable with this name, 0 when there is none.
     */
    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}

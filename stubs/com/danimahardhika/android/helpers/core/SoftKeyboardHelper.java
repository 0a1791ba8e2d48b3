// Stand-in for the android-helpers library (com.danimahardhika): keeps content above the soft
// keyboard by letting the window resize.
package com.danimahardhika.android.helpers.core;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class SoftKeyboardHelper {

    private final Activity activity;

    public SoftKeyboardHelper(Activity activity, View view) {
        this.activity = activity;
    }

    public void enable() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}

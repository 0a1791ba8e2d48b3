// Stand-in for the android-helpers library (com.danimahardhika): view helpers.
package com.danimahardhika.android.helpers.core;

import android.view.View;

import com.google.android.material.navigation.NavigationView;

public class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Hides the scrollbar of the navigation view's menu list, which is its first child.
     */
    public static void disableNavigationViewScrollbars(NavigationView navigationView) {
        if (navigationView == null || navigationView.getChildCount() == 0) return;

        View menuView = navigationView.getChildAt(0);
        if (menuView != null) {
            menuView.setVerticalScrollBarEnabled(false);
        }
    }
}

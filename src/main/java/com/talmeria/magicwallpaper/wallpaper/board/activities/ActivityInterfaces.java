package com.talmeria.magicwallpaper.wallpaper.board.activities;

/**
 * Only a holder for nested interfaces.
 */
public class ActivityInterfaces {

    /**
     * The concrete main screen gives its settings through this.
     */
    public interface ActivityCallback {
        /**
         * Return a fully set configuration: any setter left uncalled leaves its field false or
         * null.
         */
        Configurations.ActivityConfiguration getActivityConfiguration();
    }
}

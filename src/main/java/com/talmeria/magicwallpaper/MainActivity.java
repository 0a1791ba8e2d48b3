/*
 * Supplies the main screen's settings to the board activity it extends: the licence check is
 * switched on, with the key taken from BillingConfig and the salt below, and three donation
 * products are offered.
 */
package com.talmeria.magicwallpaper;

import com.talmeria.magicwallpaper.wallpaper.board.activities.Configurations;
import com.talmeria.magicwallpaper.wallpaper.board.activities.WallpaperBoardActivity;

/**
 * The launcher: the main screen with this app's licence and donation settings.
 */
public class MainActivity extends WallpaperBoardActivity {

    /**
     * Twenty fixed bytes handed to the licence check as its salt.
     */
    private static final byte[] SALT = {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88,
            -95, -45, 77, -117, -36, -113, -11, 32, -64, 89};

    @Override
    public Configurations.ActivityConfiguration getActivityConfiguration() {
        return new Configurations.ActivityConfiguration()
                .setLicenseCheckEnabled(true)
                .setLicenseKey(BillingConfig.getLicenseKey())
                .setSalt(SALT)
                .setDonationProductIds(new String[]{"donation_small", "donation_medium", "donation_large"});
    }
}

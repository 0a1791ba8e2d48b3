package com.talmeria.magicwallpaper;

/**
 * Billing settings of the app.
 */
public class BillingConfig {

    /**
     * The Play Console licence key (base64 RSA public key) that signs purchases. None is shipped:
     * put the app's own key here. Without one the billing library does not verify signatures.
     */
    private static final String LICENSE_KEY = "";

    /**
     * Every caller gets this same key, and MainActivity passes it on to the licence check.
     */
    public static String getLicenseKey() {
        return LICENSE_KEY;
    }
}

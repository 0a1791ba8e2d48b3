package com.talmeria.magicwallpaper.wallpaper.board.activities;

public class Configurations {

    /**
     * The main screen's licence check and donation products.
     */
    public static class ActivityConfiguration {

        /**
         * Nothing here checks that a setter was called or that values are non-null.
         */
        private boolean licenseCheckEnabled;
        private String licenseKey;
        private byte[] salt;
        private String[] donationProductIds;

        /**
         * Each setter returns this so the calls can be chained.
         */
        public ActivityConfiguration setLicenseCheckEnabled(boolean enabled) {
            licenseCheckEnabled = enabled;
            return this;
        }

        /**
         * The Play Console licence key (base64 RSA public key).
         */
        public ActivityConfiguration setLicenseKey(String key) {
            licenseKey = key;
            return this;
        }

        /**
         * 20 random bytes that the licence check obfuscates its cache with.
         */
        public ActivityConfiguration setSalt(byte[] salt) {
            // The array is stored as given, not copied, so a later change to it by the caller
            // shows through getSalt.
            this.salt = salt;
            return this;
        }

        public ActivityConfiguration setDonationProductIds(String[] ids) {
            donationProductIds = ids;
            return this;
        }

        public boolean isLicenseCheckEnabled() {
            return licenseCheckEnabled;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public byte[] getSalt() {
            return salt;
        }

        public String[] getDonationProductIds() {
            return donationProductIds;
        }
    }
}

// Stand-in for the android-helpers library (com.danimahardhika): licence check callbacks.
package com.danimahardhika.android.helpers.license;

public interface LicenseCallback {

    void onLicenseCheckStart();

    void onLicenseCheckFinished(LicenseHelper.Status status);
}

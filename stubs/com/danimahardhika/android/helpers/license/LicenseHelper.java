// Stand-in for the android-helpers library (com.danimahardhika) licence check, which asks the
// Google Play licensing server. That server can't be had here, so the check always fails.
package com.danimahardhika.android.helpers.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseHelper {

    public enum Status {
        SUCCESS,
        FAILED,
        RETRY
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseHelper(Context context) {
    }

    /**
     * Starts at once and reports FAILED on the main thread, unless destroyed first.
     */
    public void run(String licenseKey, byte[] salt, final LicenseCallback callback) {
        callback.onLicenseCheckStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onLicenseCheckFinished(Status.FAILED);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}

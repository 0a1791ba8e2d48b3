package com.talmeria.magicwallpaper.wallpaper.board.helpers;

import android.Manifest;
import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.danimahardhika.android.helpers.license.LicenseCallback;
import com.danimahardhika.android.helpers.license.LicenseHelper;
import com.danimahardhika.android.helpers.permission.PermissionCode;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences;

/**
 * Answers the first run's licence check. A pass records the licence and ends the first run, and
 * where that run found a favorites backup asks for storage so the activity can restore it; any
 * other answer is told to the user and closes the app.
 */
public class LicenseCallbackHelper implements LicenseCallback {

    private final Activity activity;

    public LicenseCallbackHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLicenseCheckStart() {
    }

    @Override
    public void onLicenseCheckFinished(LicenseHelper.Status status) {
        if (status == LicenseHelper.Status.SUCCESS) {
            Preferences preferences = Preferences.get(activity);
            // Licensed and first-run are stored before the permission request, so the run already
            // counts as done when the answer comes back.
            preferences.setLicensed(true);
            preferences.setFirstRun(false);
            if (preferences.isBackupAvailable()) {
                // This only asks for storage. The restore waits for the activity's result for
                // PermissionCode.STORAGE.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionCode.STORAGE);
            }
            return;
        }
        // Every status other than SUCCESS ends here. The dialog cannot be cancelled, and its only
        // button finishes the activity.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.license_check_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_close, (dialog, which) -> activity.finish())
                .show();
    }
}

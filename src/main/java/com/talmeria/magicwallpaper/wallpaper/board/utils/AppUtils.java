package com.talmeria.magicwallpaper.wallpaper.board.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;

/**
 * Small helpers shared by the screens.
 */
public class AppUtils {

    public static float dpToPx(float dp) {
        // Uses the system display's density, not a context's: 2 dp at density 2.0 gives 4 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network counts as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Starts the action on the uri, in the given package when one is named. Returns false when
     * nothing could take it.
     */
    public static boolean startActionSafely(Context context, String action, String uri, String packageName) {
        try {
            Intent intent = new Intent(action, Uri.parse(uri));
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity
            // throws.
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Total size in bytes of the files under the folder; 0 for a missing folder.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        // listFiles gives null for a missing folder, a plain file or an I/O error. All give 0.
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            // Recurses, so nested folders count in full.
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    public static boolean isActionAvailable(Context context, String action) {
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents through
        // CATEGORY_DEFAULT.
        return !context.getPackageManager()
                .queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}

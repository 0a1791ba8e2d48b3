package com.talmeria.magicwallpaper.wallpaper.board.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * File locations and sizes.
 */
public class FileHelper {

    /**
     * The shared-storage folder that holds the favorites ".backup" file, so that it outlives a
     * reinstall.
     */
    public static File getBackupDirectory(Context context) {
        // For example, 1536 bytes gives "1.5 KB".
        return new File(Environment.getExternalStorageDirectory(), context.getPackageName());
    }

    /**
     * A size in bytes for people, e.g. 1572864 gives "1.5 MB".
     */
    public static String formatSize(long bytes) {
        // Below 1024, whole bytes with no decimal, e.g. 512 gives "512 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Stops at GB, so 2 TB shows as "2048 GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // At most one decimal: 1.26 gives "1.3" and 2.0 gives "2".
        return new DecimalFormat("0.#").format(size) + " " + units[unit];
    }
}

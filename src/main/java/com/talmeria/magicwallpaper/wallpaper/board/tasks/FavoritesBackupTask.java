/*
 * Serialises the current favorites to a plain text file in the backup directory, off the caller's
 * thread on the executor it is given. with() wraps the context, and start() does the whole job as
 * one queued task that reads the database and writes the file. Each run rewrites the file from
 * scratch, so an empty favorites list leaves an empty file.
 */
package com.talmeria.magicwallpaper.wallpaper.board.tasks;

import android.content.Context;
import android.util.Log;

import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.FileHelper;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.Executor;

/**
 * Writes the favorite wallpapers' urls, one a line, to the ".backup" file, which outlives a
 * reinstall.
 */
public class FavoritesBackupTask {

    private final Context context;

    private FavoritesBackupTask(Context context) {
        // The application context is kept, so the queued task does not hold on to a short-lived
        // screen that was passed in.
        this.context = context.getApplicationContext();
    }

    public static FavoritesBackupTask with(Context context) {
        return new FavoritesBackupTask(context);
    }

    public void start(Executor executor) {
        executor.execute(() -> {
            File directory = FileHelper.getBackupDirectory(context);
            // The result of mkdirs is ignored; if the directory can't be made, the FileWriter
            // below throws and the failure is only logged.
            directory.mkdirs();
            // FileWriter truncates any earlier backup, so the file holds exactly this run's
            // favorites; try-with-resources closes it even when a write fails midway.
            try (Writer writer = new FileWriter(new File(directory, ".backup"))) {
                for (Wallpaper wallpaper : Database.get(context).getFavoriteWallpapers()) {
                    writer.write(wallpaper.getUrl() + "\n");
                }
            } catch (IOException e) {
                // The failure is logged and dropped; the caller is not told.
                Log.e("FavoritesBackupTask", "backup failed: " + e);
            }
        });
    }
}

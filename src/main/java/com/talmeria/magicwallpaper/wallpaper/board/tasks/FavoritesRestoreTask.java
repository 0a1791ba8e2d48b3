/*
 * Reads the file FavoritesBackupTask writes, on the executor the caller passes in, and sets each
 * listed url as a favorite in the database. It then records in Preferences that the restore is
 * done. with() wraps the context, and start() does the whole job in one queued task.
 */
package com.talmeria.magicwallpaper.wallpaper.board.tasks;

import android.content.Context;
import android.util.Log;

import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.FileHelper;
import com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Marks the wallpapers listed in the ".backup" file as favorites again.
 */
public class FavoritesRestoreTask {

    private final Context context;

    private FavoritesRestoreTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FavoritesRestoreTask with(Context context) {
        return new FavoritesRestoreTask(context);
    }

    public void start(Executor executor) {
        executor.execute(() -> {
            // A missing file makes FileReader throw FileNotFoundException, which is an
            // IOException, so the restored flag below is not set.
            File file = new File(FileHelper.getBackupDirectory(context), ".backup");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String url;
                // Each line is taken as one url; readLine strips the line ending, and a blank line
                // is passed on as an empty url.
                while ((url = reader.readLine()) != null) {
                    Database.get(context).setFavorite(url, true);
                }
                // This is reached only after every line was applied; an IOException partway
                // through leaves the earlier favorites set but the flag unset.
                Preferences.get(context).setFavoritesRestored(true);
            } catch (IOException e) {
                Log.e("FavoritesRestoreTask", "restore failed: " + e);
            }
        });
    }
}

package com.talmeria.magicwallpaper.wallpaper.board.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences;
import com.talmeria.magicwallpaper.wallpaper.board.tasks.FavoritesBackupTask;

/**
 * Runs while the main screen does. When the app's task is removed the screen may go without
 * onDestroy, so the favorites backup it would have made is made here.
 */
public class WallpaperBoardService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // While isRestorePending holds no backup is written, since a backup rewrites the same
        // ".backup" file the restore reads.
        if (!Preferences.get(this).isRestorePending()) {
            FavoritesBackupTask.with(this).start(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The backup runs on the executor, so stopping the service here does not wait for it.
        stopSelf();
    }
}

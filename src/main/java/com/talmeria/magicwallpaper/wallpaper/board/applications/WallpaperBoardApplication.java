package com.talmeria.magicwallpaper.wallpaper.board.applications;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockScreenManager;
import com.talmeria.magicwallpaper.wallpaper.board.utils.ImageConfig;
import com.talmeria.magicwallpaper.wallpaper.board.video.CoinManager;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;
import com.talmeria.magicwallpaper.wallpaper.board.video.SharedSingleton;

/**
 * Sets up the app-wide singletons before any screen starts.
 */
public class WallpaperBoardApplication extends Application {

    /**
     * False while a preview is opening, so a second tap does not open another one; the preview
     * sets it back to true when it closes.
     */
    public static boolean previewClickable = true;

    /**
     * getInstance returns null until onCreate has run.
     */
    private static WallpaperBoardApplication instance;

    public static WallpaperBoardApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // These managers are set up here, before any screen starts. LockScreenManager.getInstance
        // throws if init has not run.
        LockScreenManager.init(this);
        ParallaxPrefs.init(this);
        CoinManager.init(this);
        // The global ImageLoader and the shared singleton each get a configuration from
        // ImageConfig.
        ImageLoader.getInstance().init(ImageConfig.getImageLoaderConfiguration(this));
        SharedSingleton.getShared().init(ImageConfig.getImageLoaderConfiguration(this));
    }

    /**
     * 2: no header, 1: the header image at 16:9, otherwise the image view's own ratio.
     */
    public int getNavigationHeaderStyle() {
        return getResources().getInteger(R.integer.navigation_view_header_style);
    }
}

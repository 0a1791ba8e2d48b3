/*
 * Gives the app one shared ImageLoader subclass instance, created lazily with double-checked
 * locking on ImageLoader.class; volatile makes the finished instance visible to every thread.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SharedSingleton extends ImageLoader {
    private static volatile SharedSingleton instance;

    public static SharedSingleton getShared() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new SharedSingleton();
                }
            }
        }

        return instance;
    }
}

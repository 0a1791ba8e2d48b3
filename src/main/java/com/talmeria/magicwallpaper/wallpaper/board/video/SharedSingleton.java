package com.talmeria.magicwallpaper.wallpaper.board.video;

/**
 * Lazily created singleton using double-checked locking. The volatile field makes a fully
 * constructed instance visible to all threads.
 */
public class SharedSingleton extends d.k.a.b.d_2 {
    private static volatile SharedSingleton instance;

    public static SharedSingleton getShared() {
        if (instance == null) {
            // The lock is the parent class object rather than this class.
            synchronized (d.k.a.b.d_2.class) {
                if (instance == null) {
                    instance = new SharedSingleton();
                }
            }
        }

        return instance;
    }
}

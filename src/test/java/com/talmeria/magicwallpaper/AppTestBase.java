/*
 * Clears static state after every Robolectric test and lets a test serve remote config values from
 * a temporary properties file. The @After method destroys the image loader, clears EventBus caches
 * and nulls its default instance, nulls each listed static field by reflection, and then removes
 * the remote.config property. remoteConfig writes key=value lines, points remote.config at that
 * file, and fetches and activates the config through FirebaseRemoteConfig.
 */
package com.talmeria.magicwallpaper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields across tests, so the app's singletons are dropped after each
 * test; the next test's Application then sets them up afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static final String[][] SINGLETONS = {
            {"com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.video.CoinManager", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.video.ApplyAdManager", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.video.RewardVideoManager", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.video.RewardVideoManager2", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.video.DialogAdManager", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.video.SharedSingleton", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.lockscreen.LockScreenManager", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences", "instance"},
            {"com.talmeria.magicwallpaper.wallpaper.board.databases.Database", "instance"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance"},
    };

    @After
    public void dropSingletons() throws Exception {
        // The image loader is a singleton too, so it is destroyed here and configured again by the
        // next test's setup.
        ImageLoader.getInstance().destroy();
        EventBus.clearCaches();
        // EventBus.getDefault() fills this field lazily. Nulling it drops every subscriber a test
        // registered, so the next test starts with an empty bus.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        for (String[] singleton : SINGLETONS) {
            // getDeclaredField reads only the named class, so each field must be declared on that
            // exact class and not inherited.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Without this, a test that never calls remoteConfig would read the file left by the
        // previous test.
        System.clearProperty("remote.config");
    }

    /**
     * Serves the given key/value pairs as the remote config and fetches and activates them, as
     * the main screen does.
     */
    protected static void remoteConfig(String... keyValues) throws Exception {
        // keyValues alternate key and value; an odd count throws at keyValues[i + 1]. For example,
        // ("a", "1", "b", "2") writes "a=1\nb=2\n".
        File file = File.createTempFile("remote", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            for (int i = 0; i < keyValues.length; i += 2) {
                writer.write(keyValues[i] + "=" + keyValues[i + 1] + "\n");
            }
        }
        // Each call points the property at a new file, so a later call in the same test serves
        // only its own pairs and drops the earlier ones.
        System.setProperty("remote.config", file.getAbsolutePath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }
}

/*
 * Checks that both ad managers, when no ad fills, answer false from their show call and start
 * another load. Each test idles the main looper first so the initial load can finish and clear the
 * loading flag. It then reads the private flag again after the show call.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talmeria.magicwallpaper.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class AdManagersTest extends AppTestBase {

    /**
     * Reads a private boolean field by reflection; getDeclaredField looks only at the object's own
     * runtime class, so the field must be declared there and not in a superclass.
     */
    private static boolean flag(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(target);
    }

    @Test
    public void applyAdWithNoFillAnswersFalseAndLoadsAgain() throws Exception {
        ApplyAdManager.init(RuntimeEnvironment.getApplication());
        ApplyAdManager manager = ApplyAdManager.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the first load failed with no fill", flag(manager, "isLoading"));

        assertFalse(manager.showAd(() -> { }));
        assertTrue("showAd starts a new load", flag(manager, "isLoading"));
    }

    @Test
    public void rewardVideoWithNoFillAnswersFalseAndLoadsAgain() throws Exception {
        RewardVideoManager.init();
        RewardVideoManager manager = RewardVideoManager.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the first load failed with no fill", flag(manager, "loadingVideo"));

        assertFalse(manager.showVideo(() -> { }));
        assertTrue("showVideo starts a new load", flag(manager, "loadingVideo"));
    }
}

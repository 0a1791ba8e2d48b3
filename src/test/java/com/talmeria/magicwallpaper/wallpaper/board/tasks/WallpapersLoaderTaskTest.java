/*
 * Checks that reloading the wallpaper list keeps a coin unlock stored in the database, and that a
 * failed reload leaves the stored list and that unlock in place.
 */
package com.talmeria.magicwallpaper.wallpaper.board.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.video.ServerTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WallpapersLoaderTaskTest extends ServerTestBase {

    @Test
    public void reloadKeepsTheUnlockedStateAndAFailedLoadKeepsTheList() {
        Database database = Database.get(RuntimeEnvironment.getApplication());
        database.setUnlocked(wallpaper("Desert").getUrl(), true);

        assertTrue(loadList());
        assertTrue(wallpaper("Desert").isCoinUnlocked());
        assertFalse(wallpaper("Night").isCoinUnlocked());

        // With the server stopped the next load fails, so the checks after it see what the earlier
        // load stored.
        server.stop();
        assertFalse(loadList());
        assertEquals(4, database.getWallpapers().size());
        assertTrue(wallpaper("Desert").isCoinUnlocked());
    }
}

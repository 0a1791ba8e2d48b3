/*
 * Drives the main screen through Robolectric: the licence gate, the no-network notice, drawer
 * navigation between fragments, share, rate and donate actions, the wallpaper grid loaded from the
 * resource server, favourites and their file backup, the dark theme and back handling. start keeps
 * the controller in a field, and the view helpers read from whatever screen it holds now, so they
 * follow recreation. Drawer picks open the drawer through the toolbar's navigation button when
 * needed, then settle the slide. Grid checks wait until background loading has bound the cells. A
 * static preview flag is put back after each test.
 */
package com.talmeria.magicwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.danimahardhika.android.helpers.core.ColorHelper;
import com.danimahardhika.android.helpers.license.LicenseHelper;
import com.danimahardhika.android.helpers.permission.PermissionCode;
import com.google.android.material.navigation.NavigationView;
import com.talmeria.magicwallpaper.wallpaper.board.applications.WallpaperBoardApplication;
import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.FileHelper;
import com.talmeria.magicwallpaper.wallpaper.board.helpers.LicenseCallbackHelper;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;
import com.talmeria.magicwallpaper.wallpaper.board.preferences.Preferences;
import com.talmeria.magicwallpaper.wallpaper.board.services.WallpaperBoardService;
import com.talmeria.magicwallpaper.wallpaper.board.video.GetCoinDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.NoNetworkDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.PPreviewActivity;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxSettingActivity;
import com.talmeria.magicwallpaper.wallpaper.board.video.RatePopDialog;
import com.talmeria.magicwallpaper.wallpaper.board.video.ServerTestBase;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.PreviewEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import resserver.ResourceServer;

/**
 * The main screen from the launcher, with the resource server over stubs/server/data; the tests
 * begin where a passed licence check leaves the app.
 */
public class MainActivityTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance; the base class drops the Preferences singleton after each test,
     * so every test gets a fresh one.
     */
    private final Preferences prefs = Preferences.get(app);
    private ActivityController<MainActivity> controller;
    /**
     * Counts the PreviewEvents this test receives once it registers itself on the bus.
     */
    private int previews;

    @Before
    public void licensed() {
        prefs.setFirstRun(false);
        prefs.setLicensed(true);
    }

    @After
    public void previewClosed() {
        // This static outlives the test, so it is set back to true for the next test.
        WallpaperBoardApplication.previewClickable = true;
    }

    @Test
    public void startsBehindTheLicenceCheckAndClosesOnRefusal() {
        assertTrue(app instanceof WallpaperBoardApplication);
        // First run and unlicensed makes the licence check refuse on start.
        prefs.setFirstRun(true);
        prefs.setLicensed(false);
        MainActivity activity = start(null);
        assertEquals("Wallpapers", title());
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.license_check_failed),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // The positive button finishes the screen, and first run stays true, so the check runs
        // again on the next start.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.isFirstRun());

        prefs.setFirstRun(false);
        // Not first run but still unlicensed: the screen finishes during setup, without a refusal
        // dialog to wait on.
        assertTrue(start(null).isFinishing());
    }

    @Test
    public void withoutNetworkTheStartSaysSo() {
        // With no active network, the screen opens the NoNetworkDialog at start.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NoNetworkDialog);
        dialog.findViewById(R.id.no_network_close_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void drawerOpensFromTheToolbarAndItsItemsSwitchTheFragment() {
        start(null);
        tapToolbarNavigation();
        assertTrue(drawer().isDrawerOpen(nav()));
        pick(R.id.navigation_view_favorites);
        assertFalse(drawer().isDrawerOpen(nav()));
        // Picking an item also closes the drawer.
        assertEquals("Favorites", title());
        pick(R.id.navigation_view_settings);
        assertEquals("Settings", title());
        pick(R.id.navigation_view_about);
        assertEquals("About", title());
        assertEquals("Version 1.0", ((TextView) controller.get().findViewById(R.id.about_version)).getText().toString());

        // Recreation keeps the last picked fragment. A "position" extra of 1 opens Favorites
        // directly.
        controller.recreate();
        assertEquals("About", title());
        start(new Intent(app, MainActivity.class).putExtra("position", 1));
        assertEquals("Favorites", title());
    }

    @Test
    public void sharesAndRatesTheApp() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_share);
        // Share goes out as a chooser, and the actual send Intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String page = "https://play.google.com/store/apps/details?id=com.talmeria.magicwallpaper";
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(page));

        pick(R.id.navigation_view_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(page, rate.getDataString());
    }

    @Test
    public void donationListsTheProductsAndSaysWhenBillingIsMissing() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_donate);
        DialogFragment donation = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("donation");
        ListView products = ((AlertDialog) donation.getDialog()).getListView();
        // The donation dialog lists three products, and the first is "donation_small".
        assertEquals(3, products.getAdapter().getCount());
        assertEquals("donation_small", products.getAdapter().getItem(0));

        shadowOf(products).performItemClick(0);
        // Robolectric has no billing service, so tapping a product only shows the no_billing
        // toast.
        assertEquals(app.getString(R.string.no_billing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectionLoadsFromTheResourceServerAndOpensAPreview() {
        MainActivity activity = startWithCollection();
        assertEquals("Sunset", name(1));
        // Cell 1 is free and cell 2 is locked; the taps below show that only the free one opens a
        // preview.
        assertEquals(View.GONE, item(1).findViewById(R.id.wallpaper_lock).getVisibility());
        assertEquals(View.VISIBLE, item(2).findViewById(R.id.wallpaper_lock).getVisibility());
        EventBus.getDefault().register(this);

        item(1).performClick();
        item(2).performClick();
        // The first started Intent comes from the Sunset tap. The next read is null, so the locked
        // tap started nothing and posted one PreviewEvent between them.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(wallpaper("Sunset").getUrl(), preview.getStringExtra("url"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, previews);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.collection_coins, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetCoinDialog);
    }

    @Test
    public void backFromACoinUnlockTheGridShowsTheWallpaperWithoutItsLock() {
        MainActivity activity = startWithCollection();
        item(3).performClick();
        // The main screen is stopped as real navigation would stop it, so its restart below
        // reloads the grid.
        controller.pause().stop();
        PPreviewActivity preview = Robolectric.buildActivity(PPreviewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The apply button is pressed only after the preview's GL view has been added.
        waitUntil(() -> preview.<ViewGroup>findViewById(R.id.preview_gl_view_container).getChildCount() == 1);
        preview.findViewById(R.id.preview_apply_free_btn).performClick();
        preview.onBackPressed();
        controller.restart().resume();
        // The grid is rebuilt after the restart, so this waits for cell 3 to be bound again.
        waitUntil(() -> item(3) != null);
        assertEquals("Desert", name(3));
        assertEquals(View.GONE, item(3).findViewById(R.id.wallpaper_lock).getVisibility());
    }

    @Subscribe
    public void onPreview(PreviewEvent event) {
        previews++;
    }

    @Test
    public void remoteResServerThatDiffersReloadsTheCollection() throws Exception {
        File other = Files.createTempDirectory("other").toFile();
        // The other server serves a single wallpaper, so its grid has exactly one item.
        Files.write(new File(other, "wallpapers.json").toPath(),
                "[{\"name\": \"Remote\", \"url\": \"r.png\"}]".getBytes(StandardCharsets.UTF_8));
        ResourceServer otherServer = new ResourceServer(other, 0).start();
        remoteConfig("res_server", otherServer.getUrl());
        MainActivity activity = start(null);
        // Polls for up to 2000 rounds of 10 ms, about 20 seconds, idling the main looper each
        // round so the load can finish.
        for (int i = 0; i < 2000 && !activity.isCollectionLoaded(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The first load comes from the default server's four wallpapers. The differing res_server
        // then triggers a reload down to one item, and Wallpaper.resServer takes its URL.
        assertEquals(4, grid().getAdapter().getItemCount());
        waitUntil(() -> grid().getAdapter().getItemCount() == 1);
        assertEquals(otherServer.getUrl(), Wallpaper.resServer);
        otherServer.stop();
    }

    @Test
    public void favoritesListTheWallpapersMarkedInTheCollection() {
        startWithCollection();
        item(1).findViewById(R.id.wallpaper_favorite).performClick();
        // Favouriting a grid cell writes the flag that the wallpaper lookup then reads back.
        assertTrue(wallpaper("Sunset").isFavorite());

        pick(R.id.navigation_view_favorites);
        waitUntil(() -> item(0) != null);
        assertEquals(1, grid().getAdapter().getItemCount());
        assertEquals("Sunset", name(0));
        item(0).findViewById(R.id.wallpaper_favorite).performClick();
        // Unfavouriting in the favourites list removes the item at once and shows the empty view.
        assertEquals(0, grid().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.collection_empty).getVisibility());
    }

    @Test
    public void settingsSwitchTheDarkThemeAndOpenTheParallaxSettings() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_settings);
        // Switching the theme recreates the screen. The colour and title are then read from the
        // recreated screen, which keeps the Settings fragment.
        activity.findViewById(R.id.settings_dark_theme).performClick();
        idle();
        assertTrue(prefs.isDarkTheme());
        MainActivity recreated = controller.get();
        assertEquals(app.getColor(R.color.colorPrimaryDark), ColorHelper.getAttributeColor(recreated, R.attr.colorPrimary));
        assertEquals("Settings", title());

        recreated.findViewById(R.id.settings_parallax).performClick();
        assertEquals(ParallaxSettingActivity.class.getName(),
                shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromAnotherFragmentReturnsToTheCollection() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_about);
        // Back from any other fragment returns to the collection instead of leaving.
        activity.onBackPressed();
        assertEquals("Wallpapers", title());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void donatePositionIsNeverKept() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_about);
        // Donate opens a dialog but is never checked, so About stays checked and recreation
        // restores About.
        pick(R.id.navigation_view_donate);
        assertTrue(activity.<NavigationView>findViewById(R.id.main_nav).getMenu().findItem(R.id.navigation_view_about).isChecked());
        controller.recreate();
        assertEquals("About", title());
    }

    @Test
    public void backOnTheCollectionClosesTheDrawerThenAsksForARatingThenLeaves() throws Exception {
        // With a limit of 0 and the flag on, the first back on the collection with the drawer
        // closed asks for a rating.
        remoteConfig("show_pop_rate", "true", "pop_rate_limit_new", "0");
        MainActivity activity = start(null);
        tapToolbarNavigation();
        // The first back only closes the open drawer.
        activity.onBackPressed();
        settle();
        assertFalse(drawer().isDrawerOpen(nav()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof RatePopDialog);

        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatePopDialog);
        // Showing the prompt once records a count of 1.
        assertEquals(1, ParallaxPrefs.getInstance().getNewRatePopTime());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(activity.isFinishing());
        // The prompt does not come again on this back, so the screen leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favoritesComeBackAfterTheStoragePermissionAndAreBackedUpWhenTheTaskGoes() throws Exception {
        MainActivity activity = startWithCollection();
        String sunset = wallpaper("Sunset").getUrl();
        File backup = new File(FileHelper.getBackupDirectory(app), ".backup");
        backup.getParentFile().mkdirs();
        // The backup file holds one wallpaper URL per line, and only this saved list marks Sunset
        // for restore.
        Files.write(backup.toPath(), (sunset + "\n").getBytes(StandardCharsets.UTF_8));
        prefs.setBackupAvailable(true);

        // A passed licence check with a backup available asks for the storage permission before
        // restoring.
        new LicenseCallbackHelper(activity).onLicenseCheckFinished(LicenseHelper.Status.SUCCESS);
        assertEquals(PermissionCode.STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Refusal only shows a toast. The grant that follows starts the restore, which sets
        // isFavoritesRestored when done.
        activity.onRequestPermissionsResult(PermissionCode.STORAGE, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(PermissionCode.STORAGE, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(prefs::isFavoritesRestored);
        assertTrue(wallpaper("Sunset").isFavorite());

        String night = wallpaper("Night").getUrl();
        // Night is marked in the database directly, so only the backup written when the task is
        // removed can put it in the file.
        Database.get(app).setFavorite(night, true);
        Robolectric.buildService(WallpaperBoardService.class).create().get().onTaskRemoved(null);
        // The comparison is exact, so both URLs must be written in this order, each ended by a
        // newline.
        waitUntil(() -> read(backup).equals(sunset + "\n" + night + "\n"));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or half-written file reads as "", which keeps the wait going instead of
            // throwing.
            return "";
        }
    }

    private MainActivity start(Intent intent) {
        // A null Intent lets Robolectric build the default launch Intent for the screen.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity startWithCollection() {
        MainActivity activity = start(null);
        // Cell 3 is the fourth and last item of the default collection; waiting for it means the
        // whole grid is bound.
        waitUntil(() -> activity.isCollectionLoaded() && item(3) != null);
        return activity;
    }

    private DrawerLayout drawer() {
        return controller.get().findViewById(R.id.main_drawer);
    }

    private View nav() {
        return controller.get().findViewById(R.id.main_nav);
    }

    private String title() {
        // Idles first so pending fragment transactions commit and the toolbar shows their title.
        idle();
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString();
    }

    private RecyclerView grid() {
        return controller.get().findViewById(R.id.collection_grid);
    }

    private View item(int position) {
        RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(position);
        // Null while the position has no bound view holder, so callers wait on it instead of
        // tapping.
        return holder == null ? null : holder.itemView;
    }

    private String name(int position) {
        return ((TextView) item(position).findViewById(R.id.wallpaper_name)).getText().toString();
    }

    private void tapToolbarNavigation() {
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        ArrayList<View> button = new ArrayList<>();
        // The toolbar's navigation button is found by its content description, and the first match
        // is tapped.
        toolbar.findViewsWithText(button, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        settle();
    }

    private void pick(int itemId) {
        // Taps the button only when the drawer is closed, so a pick never closes it by accident.
        if (!drawer().isDrawerOpen(nav())) {
            tapToolbarNavigation();
        }
        controller.get().<NavigationView>findViewById(R.id.main_nav).getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /**
     * Robolectric draws no frames, so the drawer's slide is finished as the next frame would.
     */
    private void settle() {
        // One second of looper time runs the drawer's posted work. computeScroll then advances its
        // slide to the end, and the final idle runs what that posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer().computeScroll();
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.talmeria.magicwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxSettingActivity;
import com.talmeria.magicwallpaper.wallpaper.board.video.PPreviewActivity;
import com.talmeria.magicwallpaper.wallpaper.board.video.RatePopDialog;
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
import java.util.function.BooleanSupplier;

import resserver.ResourceServer;

public class MainActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ResourceServer server;
    private int previews;

    @Before
    public void licensed() {
        prefs().setFirstRun(false);
        prefs().setLicensed(true);
    }

    @After
    public void reset() {
        if (server != null) server.stop();
        Database.get(app).closeDatabase();
        Wallpaper.resServer = "";
        WallpaperBoardApplication.previewClickable = true;
    }

    @Test
    public void startsBehindTheLicenceCheckAndClosesOnRefusal() {
        assertTrue(app instanceof WallpaperBoardApplication);
        prefs().setFirstRun(true);
        prefs().setLicensed(false);
        MainActivity activity = start(null);
        assertEquals("Wallpapers", title());

        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.license_check_failed),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(prefs().isFirstRun());

        prefs().setFirstRun(false);
        assertTrue(start(null).isFinishing());
    }

    @Test
    public void withoutNetworkTheStartSaysSo() {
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
        assertEquals("Favorites", title());
        pick(R.id.navigation_view_settings);
        assertEquals("Settings", title());
        pick(R.id.navigation_view_about);
        assertEquals("About", title());
        assertEquals("Version 1.0", ((TextView) controller.get().findViewById(R.id.about_version)).getText().toString());

        controller.recreate();
        assertEquals("About", title());
        start(new Intent(app, MainActivity.class).putExtra("position", 1));
        assertEquals("Favorites", title());
    }

    @Test
    public void sharesAndRatesTheApp() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_share);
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
        assertEquals(3, products.getAdapter().getCount());
        assertEquals("donation_small", products.getAdapter().getItem(0));

        shadowOf(products).performItemClick(0);
        assertEquals(app.getString(R.string.no_billing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectionLoadsFromTheResourceServerAndOpensAPreview() throws Exception {
        MainActivity activity = startWithCollection();
        assertEquals("Sunset", holder(1).name.getText().toString());
        assertEquals(View.GONE, holder(1).itemView.findViewById(R.id.wallpaper_lock).getVisibility());
        assertEquals(View.VISIBLE, holder(2).itemView.findViewById(R.id.wallpaper_lock).getVisibility());
        EventBus.getDefault().register(this);

        holder(1).itemView.performClick();
        holder(2).itemView.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(server.getUrl() + "free1.png", preview.getStringExtra("url"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(1, previews);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.collection_coins, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetCoinDialog);
    }

    @Subscribe
    public void onPreview(PreviewEvent event) {
        previews++;
    }

    @Test
    public void remoteResServerThatDiffersReloadsTheCollection() throws Exception {
        server = new ResourceServer(new File("stubs/server/data"), 0).start();
        remoteConfig("res_server", server.getUrl());
        start(null);
        waitFor(() -> grid().getAdapter().getItemCount() == 4);
        assertEquals(server.getUrl(), Wallpaper.resServer);
    }

    @Test
    public void favoritesListTheWallpapersMarkedInTheCollection() throws Exception {
        startWithCollection();
        holder(1).itemView.findViewById(R.id.wallpaper_favorite).performClick();
        assertTrue(Database.get(app).getWallpaper(server.getUrl() + "free1.png").isFavorite());

        pick(R.id.navigation_view_favorites);
        waitFor(() -> grid().getAdapter().getItemCount() == 1 && holder(0) != null);
        assertEquals("Sunset", holder(0).name.getText().toString());
        holder(0).itemView.findViewById(R.id.wallpaper_favorite).performClick();
        assertEquals(0, grid().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.collection_empty).getVisibility());
    }

    @Test
    public void settingsSwitchTheDarkThemeAndOpenTheParallaxSettings() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_settings);
        activity.findViewById(R.id.settings_dark_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().isDarkTheme());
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
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpapers", title());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void donatePositionIsNeverKept() {
        MainActivity activity = start(null);
        pick(R.id.navigation_view_about);
        pick(R.id.navigation_view_donate);
        assertTrue(activity.<NavigationView>findViewById(R.id.main_nav).getMenu().findItem(R.id.navigation_view_about).isChecked());
        controller.recreate();
        assertEquals("About", title());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheCollectionThenAsksForARatingThenLeaves() throws Exception {
        remoteConfig("show_pop_rate", "true", "pop_rate_limit_new", "0");
        MainActivity activity = start(null);
        pick(R.id.navigation_view_settings);
        tapToolbarNavigation();

        activity.onBackPressed();
        settle();
        assertFalse(drawer().isDrawerOpen(nav()));
        assertEquals("Settings", title());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpapers", title());
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatePopDialog);
        assertEquals(1, ParallaxPrefs.getInstance().getNewRatePopTime());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favoritesComeBackFromTheBackupAfterTheStoragePermissionAndAreBackedUpWhenTheTaskGoes() throws Exception {
        MainActivity activity = startWithCollection();
        String sunset = server.getUrl() + "free1.png";
        String night = server.getUrl() + "paid1.png";
        File backup = new File(FileHelper.getBackupDirectory(app), ".backup");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), (sunset + "\n").getBytes(StandardCharsets.UTF_8));
        prefs().setBackupAvailable(true);

        new LicenseCallbackHelper(activity).onLicenseCheckFinished(LicenseHelper.Status.SUCCESS);
        assertEquals(PermissionCode.STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(PermissionCode.STORAGE, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(PermissionCode.STORAGE, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> prefs().isFavoritesRestored());
        assertTrue(Database.get(app).getWallpaper(sunset).isFavorite());

        Database.get(app).setFavorite(night, true);
        Robolectric.buildService(WallpaperBoardService.class).create().get().onTaskRemoved(null);
        waitFor(() -> read(backup).equals(sunset + "\n" + night + "\n"));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private Preferences prefs() {
        return Preferences.get(app);
    }

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity startWithCollection() throws Exception {
        server = new ResourceServer(new File("stubs/server/data"), 0).start();
        Wallpaper.resServer = server.getUrl();
        MainActivity activity = start(null);
        waitFor(() -> grid().getAdapter().getItemCount() == 4 && holder(3) != null);
        return activity;
    }

    private DrawerLayout drawer() {
        return controller.get().findViewById(R.id.main_drawer);
    }

    private View nav() {
        return controller.get().findViewById(R.id.main_nav);
    }

    private String title() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString();
    }

    private RecyclerView grid() {
        return controller.get().findViewById(R.id.collection_grid);
    }

    private Holder holder(int position) {
        RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(position);
        return holder == null ? null : new Holder(holder.itemView);
    }

    private static class Holder {
        final View itemView;
        final TextView name;

        Holder(View itemView) {
            this.itemView = itemView;
            name = itemView.findViewById(R.id.wallpaper_name);
        }
    }

    private void tapToolbarNavigation() {
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        ArrayList<View> button = new ArrayList<>();
        toolbar.findViewsWithText(button, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        settle();
    }

    private void pick(int itemId) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }
}

package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.talmeria.magicwallpaper.AppTestBase;
import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;
import com.talmeria.magicwallpaper.wallpaper.board.tasks.WallpapersLoaderTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import resserver.ResourceServer;

/**
 * Serves stubs/server/data as the resource server and loads its wallpaper list into the database,
 * as the collection does before it opens a preview.
 */
public abstract class ServerTestBase extends AppTestBase {

    protected static final File DATA = new File("stubs/server/data");
    protected ResourceServer server;

    @Before
    public void startServer() throws Exception {
        server = new ResourceServer(DATA, 0).start();
        Wallpaper.resServer = server.getUrl();
        assertTrue(loadList());
    }

    @After
    public void stopServer() {
        server.stop();
        Database.get(RuntimeEnvironment.getApplication()).closeDatabase();
    }

    protected static boolean loadList() {
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        WallpapersLoaderTask.with(RuntimeEnvironment.getApplication()).callback(loaded::set).start();
        waitUntil(() -> loaded.get() != null);
        return loaded.get();
    }

    protected static Wallpaper wallpaper(String name) {
        for (Wallpaper wallpaper : Database.get(RuntimeEnvironment.getApplication()).getWallpapers()) {
            if (wallpaper.getName().equals(name)) {
                return wallpaper;
            }
        }
        throw new AssertionError("no wallpaper " + name);
    }

    /**
     * Opens the preview as the collection does: extra "url" is the wallpaper's first layer.
     */
    protected static PPreviewActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPreviewActivity.class)
                .putExtra("url", wallpaper(name).getUrl());
        return Robolectric.buildActivity(PPreviewActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper 100 ms at a time while background work goes on, until the condition
     * holds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A Play billing service for the next preview: it records the products asked for and answers
     * every request with "billing unavailable", so nothing is ever bought.
     */
    protected static List<String> billingRequests() {
        List<String> requests = new ArrayList<>();
        Bundle unavailable = new Bundle();
        unavailable.putInt("RESPONSE_CODE", 3);
        Object service = Proxy.newProxyInstance(IInAppBillingService.class.getClassLoader(),
                new Class<?>[]{IInAppBillingService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getBuyIntent")) {
                        requests.add((String) args[2]);
                    }
                    return method.getReturnType() == Bundle.class ? unavailable
                            : method.getReturnType() == int.class ? 3 : null;
                });
        Binder binder = new Binder();
        binder.attachInterface((IInAppBillingService) service, IInAppBillingService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, binder);
        return requests;
    }
}

package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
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
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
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

    /**
     * This is a relative path, so the tests must run with the project root as working directory.
     */
    protected static final File DATA = new File("stubs/server/data");
    protected ResourceServer server;

    @Before
    public void startServer() throws Exception {
        // The URL is taken from the started server, never fixed, so the wallpaper links below
        // point at this test's own server.
        server = new ResourceServer(DATA, 0).start();
        // This is static and shared by all tests, so it is set again before every list load.
        Wallpaper.resServer = server.getUrl();
        assertTrue(loadList());
    }

    @After
    public void stopServer() {
        server.stop();
        Database.get(RuntimeEnvironment.getApplication()).closeDatabase();
    }

    protected static boolean loadList() {
        // The callback's result is held here. null means the loader has not answered yet.
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        WallpapersLoaderTask.with(RuntimeEnvironment.getApplication()).callback(loaded::set).start();
        waitUntil(() -> loaded.get() != null);
        // This is never null here, because waitUntil throws after its time limit instead of
        // returning.
        return loaded.get();
    }

    protected static Wallpaper wallpaper(String name) {
        // The first wallpaper with this exact name is returned. A name not in the loaded list
        // fails the test.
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
        // The 20 s limit is real time. Each pass advances the looper 100 ms and sleeps 10 ms, so
        // the looper clock can run far ahead.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor runs posts that are due within the next 100 ms of looper time. The sleep
            // then gives background threads real time.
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
        // Building it is enough, because the constructor registers the binder that bindService
        // hands out next.
        return new PlayBilling(false).requests;
    }

    /**
     * A Play billing service for the billing processors made next. Closed, it answers "billing
     * unavailable"; open, it lists the given products as owned and hands out buy intents. A
     * purchase comes only from the result a test delivers, {@link #bought()}.
     */
    protected static class PlayBilling implements InvocationHandler {
        public final List<String> requests = new ArrayList<>();
        public final List<String> consumed = new ArrayList<>();
        private final boolean open;
        private final ArrayList<String> owned = new ArrayList<>();
        private String payload;

        public PlayBilling(boolean open, String... ownedProducts) {
            this.open = open;
            for (String product : ownedProducts) {
                owned.add(purchase(product, null));
            }
            Binder binder = new Binder();
            // attachInterface makes queryLocalInterface give back the proxy for the AIDL
            // descriptor, the interface's class name. Stub.asInterface therefore returns it
            // directly.
            binder.attachInterface((IInAppBillingService) Proxy.newProxyInstance(IInAppBillingService.class.getClassLoader(),
                    new Class<?>[]{IInAppBillingService.class}, this), IInAppBillingService.class.getName());
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, binder);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Bundle answer = new Bundle();
            // 0 is OK and 3 is billing unavailable. Every method gets this code, even a closed
            // service's purchase list.
            answer.putInt("RESPONSE_CODE", open ? 0 : 3);
            if (method.getName().equals("getBuyIntent")) {
                // getBuyIntent(apiVersion, packageName, sku, type, developerPayload) is called
                // here. The payload is kept so bought() can echo it back.
                requests.add((String) args[2]);
                payload = (String) args[4];
                // The intent is empty; starting it does nothing. A purchase only arrives through
                // the result from bought().
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                        0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            } else if (method.getName().equals("getPurchases") && "inapp".equals(args[2])) {
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            } else if (method.getName().equals("consumePurchase")) {
                // Here args[2] is the purchase token, e.g. "token-coin" for product "coin".
                consumed.add((String) args[2]);
            }
            // Only Bundle and int returns get an answer. Any other return type gets null.
            return method.getReturnType() == Bundle.class ? answer
                    : method.getReturnType() == int.class ? answer.getInt("RESPONSE_CODE") : null;
        }

        /**
         * The result the Play store hands back when the user has bought the product last asked for.
         */
        public Intent bought() {
            // The product last asked for is used; with no getBuyIntent call yet, requests.get(-1)
            // throws. The signature is empty.
            return new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase(requests.get(requests.size() - 1), payload))
                    .putExtra("INAPP_DATA_SIGNATURE", "");
        }

        private static String purchase(String product, String payload) {
            // Plain concatenation with no escaping. purchase("coin", null) gives developerPayload
            // "null" and purchaseToken "token-coin".
            return "{\"productId\": \"" + product + "\", \"developerPayload\": \"" + payload
                    + "\", \"purchaseToken\": \"token-" + product + "\", \"purchaseState\": 0}";
        }
    }
}

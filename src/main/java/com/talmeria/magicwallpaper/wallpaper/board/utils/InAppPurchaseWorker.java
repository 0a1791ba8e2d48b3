/*
 * purchase() checks that billing is available, releases any earlier worker's connection, and opens
 * a new BillingProcessor. When that processor reports it is initialized, it starts the buy flow
 * for the product. At most one worker is kept, in the static instance, and release() closes it
 * only for the activity that started it. Purchase and history callbacks do nothing here, and
 * billing errors are only logged.
 */
package com.talmeria.magicwallpaper.wallpaper.board.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.talmeria.magicwallpaper.R;

/**
 * Buys a donation through a billing connection of its own, which buys once it is ready and is
 * released with the activity that asked for it.
 */
public class InAppPurchaseWorker implements BillingProcessor.IBillingHandler {

    /**
     * Holds the activity that asked until release() or a later purchase() replaces it.
     */
    private static InAppPurchaseWorker instance;

    private final Activity activity;
    private final String productId;
    private final BillingProcessor billingProcessor;

    private InAppPurchaseWorker(Activity activity, String licenseKey, String productId) {
        this.activity = activity;
        this.productId = productId;
        billingProcessor = new BillingProcessor(activity, licenseKey, this);
    }

    /**
     * Without the billing service it says so instead.
     */
    public static void purchase(Activity activity, String licenseKey, String productId) {
        if (!BillingProcessor.isIabServiceAvailable(activity)) {
            Toast.makeText(activity, R.string.no_billing, Toast.LENGTH_LONG).show();
            return;
        }
        if (instance != null) {
            // The earlier connection is released before its worker is replaced, so it is not left
            // open with nothing referring to it.
            instance.billingProcessor.release();
        }
        instance = new InAppPurchaseWorker(activity, licenseKey, productId);
    }

    public static void release(Activity activity) {
        // A reference comparison: only the activity that created the worker releases it, so
        // another screen being destroyed leaves a purchase in progress alone.
        if (instance != null && instance.activity == activity) {
            instance.billingProcessor.release();
            instance = null;
        }
    }

    @Override
    public void onBillingInitialized() {
        // The buy flow starts here and not in purchase(), because the processor is only asked to
        // buy once it reports itself initialized.
        billingProcessor.purchase(activity, productId);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.e("InAppPurchaseWorker", "billing error: " + errorCode);
    }
}

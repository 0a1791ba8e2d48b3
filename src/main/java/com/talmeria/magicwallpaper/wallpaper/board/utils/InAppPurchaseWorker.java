package com.talmeria.magicwallpaper.wallpaper.board.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.talmeria.magicwallpaper.R;

/**
 * Buys a donation through its own billing connection, which opens on the first donation and
 * is released with the activity that asked for it.
 */
public class InAppPurchaseWorker implements BillingProcessor.IBillingHandler {

    private static InAppPurchaseWorker instance;

    private final Activity activity;
    private final BillingProcessor billingProcessor;
    private String pendingProductId;

    private InAppPurchaseWorker(Activity activity, String licenseKey) {
        this.activity = activity;
        billingProcessor = new BillingProcessor(activity, licenseKey, this);
    }

    /**
     * Buys the product once billing is ready; without the billing service it says so.
     */
    public static void purchase(Activity activity, String licenseKey, String productId) {
        if (!BillingProcessor.isIabServiceAvailable(activity)) {
            Toast.makeText(activity, R.string.no_billing, Toast.LENGTH_LONG).show();
            return;
        }
        if (instance != null && instance.activity != activity) {
            release(instance.activity);
        }
        if (instance == null) {
            instance = new InAppPurchaseWorker(activity, licenseKey);
        }
        instance.pendingProductId = productId;
        if (instance.billingProcessor.isInitialized()) {
            instance.onBillingInitialized();
        }
    }

    public static void release(Activity activity) {
        if (instance != null && instance.activity == activity) {
            instance.billingProcessor.release();
            instance = null;
        }
    }

    @Override
    public void onBillingInitialized() {
        if (pendingProductId != null) {
            billingProcessor.purchase(activity, pendingProductId);
            pendingProductId = null;
        }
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

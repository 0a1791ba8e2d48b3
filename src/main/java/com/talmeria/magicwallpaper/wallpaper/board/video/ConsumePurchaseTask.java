/*
 * Runs BillingProcessor.consumePurchase for one product on a background thread and finishes
 * without acting on its outcome.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import com.anjlab.android.iab.v3.BillingProcessor;
import android.os.AsyncTask;

/**
 * Consumes the given product's purchase on a background thread. The result is always true.
 */
public class ConsumePurchaseTask extends AsyncTask<Void, Void, Boolean> {
    private BillingProcessor billingProcessor;
    private String productId;

    public ConsumePurchaseTask(BillingProcessor billingProcessor, String productId) {
        this.billingProcessor = billingProcessor;
        this.productId = productId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // The return value of consumePurchase is not kept.
        this.billingProcessor.consumePurchase(this.productId);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Adds nothing beyond AsyncTask's default, so no one is told when the consume is done.
        super.onPostExecute(result);
    }

}

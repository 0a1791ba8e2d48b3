package com.talmeria.magicwallpaper.wallpaper.board.video;

import com.anjlab.android.iab.v3.BillingProcessor;
import android.os.AsyncTask;

/**
 * Runs a single call on a background thread with the given string. The result is always true.
 */
public class SaveStringTask extends AsyncTask<Void, Void, Boolean> {
    private BillingProcessor target;
    private String value;

    public SaveStringTask(BillingProcessor target, String value) {
        this.target = target;
        this.value = value;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        this.target.consumePurchase(this.value);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

}

package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.os.AsyncTask;

/**
 * Runs a single call on a background thread with the given string. The result is always true.
 */
public class SaveStringTask extends AsyncTask<Void, Void, Boolean> {
    private com.anjlab.android.iab.v3.c_2 target;
    private String value;

    public SaveStringTask(com.anjlab.android.iab.v3.c_2 target, String value) {
        this.target = target;
        this.value = value;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        this.target.n(this.value);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

}

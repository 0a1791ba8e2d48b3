/*
 * Runs on the main thread after a preview layer fails to load, hiding the progress bar and text
 * and offering a dialog whose closing ends the activity.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.view.View;

class LoadFailedRunnable implements Runnable {

    final PreviewLoadListener listener;

    LoadFailedRunnable(PreviewLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.progressBar.setVisibility(View.GONE);
        listener.activity.progressText.setVisibility(View.GONE);
        // Any error while building or showing the dialog is logged, so the posted runnable never
        // throws on the main thread.
        try {
            LoadFailedDialog dialog = new LoadFailedDialog(listener.activity, new FailedFinishListener(this));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logError("PPreviewActivity591");
        }

    }
}

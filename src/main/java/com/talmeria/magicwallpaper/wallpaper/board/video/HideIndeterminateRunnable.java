/*
 * Posted to the main thread when a layer download starts, so the shared progress bar switches from
 * indeterminate to real percentages.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

class HideIndeterminateRunnable implements Runnable {

    final PreviewLoadListener listener;

    HideIndeterminateRunnable(PreviewLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.progressBar.setIndeterminate(false);
    }
}

/*
 * Finishes the preview activity when the load-failure dialog that LoadFailedRunnable shows is
 * closed, reaching the activity through the runnable's listener.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

class FailedFinishListener implements LoadFailedDialog.OnCloseListener {

    final LoadFailedRunnable runnable;

    FailedFinishListener(LoadFailedRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClose() {
        runnable.listener.activity.finish();
    }
}

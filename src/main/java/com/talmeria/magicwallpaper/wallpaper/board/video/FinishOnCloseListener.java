/*
 * Finishes the preview activity when the load-failure dialog is closed, the dialog
 * PreviewLoadedRunnable shows when a downloaded layer has no disk-cache file.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

class FinishOnCloseListener implements LoadFailedDialog.OnCloseListener {

    final PreviewLoadedRunnable runnable;

    FinishOnCloseListener(PreviewLoadedRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void onClose() {
        runnable.listener.activity.finish();
    }
}

/*
 * Image loader listener for one preview layer, carrying its layer number 1–3, its URL and the
 * callback that continues the load chain. Each outcome goes to the activity's main-thread handler:
 * a start switches the bar to percentages, completion runs PreviewLoadedRunnable after 200 ms, and
 * failure shows the failure dialog. Failure and cancel also clear the matching aware field and log
 * timing.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class PreviewLoadListener extends SimpleImageLoadingListener {

    final PPreviewActivity activity;
    final int viewType;
    final String url;
    final PPreviewActivity.ReadyCallback callback;

    PreviewLoadListener(PPreviewActivity activity, int viewType, String url, PPreviewActivity.ReadyCallback callback) {
        this.activity = activity;
        this.viewType = viewType;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        super.onLoadingStarted(imageUri, view);
        activity.handler.post(new HideIndeterminateRunnable(this));
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The preview reads the cached file rather than this bitmap; PreviewLoadedRunnable looks
        // that file up after a 200 ms delay.
        activity.handler.postDelayed(new PreviewLoadedRunnable(this), 200);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        super.onLoadingFailed(imageUri, view, failReason);
        // Clearing the field marks the load as no longer pending, so onDestroy does not cancel it.
        switch (viewType) {
            case 1:
                activity.mainImageAware = null;
                break;
            case 2:
                activity.secondImageAware = null;
                break;
            case 3:
                activity.thirdImageAware = null;
                break;
        }
        Analytics.logFailedTime((System.currentTimeMillis() - activity.startTime) / 1000);
        Analytics.logResult("failed");
        activity.handler.post(new LoadFailedRunnable(this));
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        super.onLoadingCancelled(imageUri, view);
        switch (viewType) {
            case 1:
                activity.mainImageAware = null;
                break;
            case 2:
                activity.secondImageAware = null;
                break;
            case 3:
                activity.thirdImageAware = null;
                break;
        }
        // Unlike failure, a cancel shows no dialog and does not continue the chain.
        Analytics.logResult("cancel");
        Analytics.logCancelTime((System.currentTimeMillis() - activity.startTime) / 1000);
    }
}

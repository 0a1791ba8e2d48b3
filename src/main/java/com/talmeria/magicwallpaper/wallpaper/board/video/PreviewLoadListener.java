package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.graphics.Bitmap;
import android.view.View;

import d.k.a.b.j.b;

class PreviewLoadListener extends d.k.a.b.o.c_2 {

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
    public void a(String imageUri, View view) {
        super.a(imageUri, view);
        activity.handler.post(new HideIndeterminateRunnable(this));
    }

    @Override
    public void b(String imageUri, View view, Bitmap loadedImage) {
        activity.handler.postDelayed(new PreviewLoadedRunnable(this), 200);
    }

    @Override
    public void c(String imageUri, View view, b failReason) {
        super.c(imageUri, view, failReason);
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
    public void d(String imageUri, View view) {
        super.d(imageUri, view);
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
        Analytics.logResult("cancel");
        Analytics.logCancelTime((System.currentTimeMillis() - activity.startTime) / 1000);
    }
}

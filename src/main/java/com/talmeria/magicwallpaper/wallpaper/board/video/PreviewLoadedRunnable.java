/*
 * Completes one layer's download on the main thread. It marks the load done, stores the disk-cache
 * path in the activity's matching imagePath field and hands over to the next step through the
 * callback. If the cache has no file for the URL, it hides the progress UI and shows a failure
 * dialog that finishes the activity when closed.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import com.nostra13.universalimageloader.core.ImageLoader;
import android.view.View;

import java.io.File;

class PreviewLoadedRunnable implements Runnable {

    final PreviewLoadListener listener;

    PreviewLoadedRunnable(PreviewLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A layer number outside 1–3 changes no field in either switch.
        switch (listener.viewType) {
            case 1:
                listener.activity.mainImageAware = null;
                break;
            case 2:
                listener.activity.secondImageAware = null;
                break;
            case 3:
                listener.activity.thirdImageAware = null;
                break;
        }
        File file = ImageLoader.getInstance().getDiskCache().get(listener.url);
        if (file != null) {
            switch (listener.viewType) {
                case 1:
                    listener.activity.imagePath1 = file.getAbsolutePath();
                    break;
                case 2:
                    listener.activity.imagePath2 = file.getAbsolutePath();
                    break;
                case 3:
                    listener.activity.imagePath3 = file.getAbsolutePath();
                    break;
            }

            // The callback starts the next layer's download or, after the last layer, shows the
            // preview.
            if (listener.callback != null) {
                listener.callback.onReady();
            }
        } else {
            Analytics.logError("download_file_null");
            listener.activity.progressBar.setVisibility(View.GONE);
            listener.activity.progressText.setVisibility(View.GONE);
            // Dialog errors are logged so the posted runnable never throws on the main thread.
            try {
                LoadFailedDialog dialog = new LoadFailedDialog(listener.activity, new FinishOnCloseListener(this));
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                Analytics.logError("PPreviewActivity534");
            }
        }
    }
}

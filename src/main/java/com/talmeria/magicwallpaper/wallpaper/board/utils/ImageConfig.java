/*
 * Sets up Universal Image Loader: a loader configuration with a 256 MB disk cache and default
 * display options, the display options themselves, and the shared builder they start from. Callers
 * can take that builder to make variants with other caching.
 */
package com.talmeria.magicwallpaper.wallpaper.board.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Universal Image Loader settings of the app.
 */
public class ImageConfig {

    public static ImageLoaderConfiguration getImageLoaderConfiguration(Context context) {
        // 256 * 1024 * 1024 = 268,435,456 bytes of disk cache.
        return new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(getImageOptions())
                .diskCacheSize(256 * 1024 * 1024)
                .build();
    }

    /**
     * Full-colour ARGB_8888 bitmaps, scaled to exactly the target size, with EXIF orientation
     * applied. No caching is set here, so each caller of the builder chooses its own.
     */
    public static DisplayImageOptions.Builder getOptionsBuilder() {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true);
    }

    public static DisplayImageOptions getImageOptions() {
        return getOptionsBuilder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}

package android.app.wallpaper;

/**
 * Robolectric 4.18's ShadowWallpaperManager names this Android 16 class in its method signatures;
 * the SDK 35 runtime lacks it, so WallpaperManager could not load. Nothing here is ever called.
 */
public final class WallpaperDescription {
}

package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when the app's live wallpaper is set.
 */
public class WallpaperSetEvent {
}

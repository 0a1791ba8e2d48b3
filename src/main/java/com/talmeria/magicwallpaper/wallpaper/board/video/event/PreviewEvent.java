package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when a wallpaper preview is opened.
 */
public class PreviewEvent {
}

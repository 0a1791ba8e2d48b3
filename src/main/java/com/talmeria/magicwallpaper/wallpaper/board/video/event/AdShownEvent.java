package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when a screen that may have covered an ad comes back to the front.
 */
public class AdShownEvent {
}

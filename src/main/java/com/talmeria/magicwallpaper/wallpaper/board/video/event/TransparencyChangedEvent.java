package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when the parallax effect strength changes.
 */
public class TransparencyChangedEvent {
}

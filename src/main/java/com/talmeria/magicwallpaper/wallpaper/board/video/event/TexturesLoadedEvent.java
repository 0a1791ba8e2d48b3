package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when the renderer has loaded its textures.
 */
public class TexturesLoadedEvent {
}

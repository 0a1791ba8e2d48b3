package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when the user asks for a rewarded ad.
 */
public class RewardRequestEvent {
}

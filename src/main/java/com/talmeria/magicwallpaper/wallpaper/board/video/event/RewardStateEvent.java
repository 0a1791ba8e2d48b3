package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when coins were granted; shared is true when the coin came from sharing the app.
 */
public class RewardStateEvent {
    /**
     * False for coins from any source other than sharing.
     */
    public final boolean shared;

    public RewardStateEvent(boolean shared) {
        this.shared = shared;
    }
}

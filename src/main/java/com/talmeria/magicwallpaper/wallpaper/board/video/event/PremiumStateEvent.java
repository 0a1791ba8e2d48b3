package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Posted when the premium state is refreshed; carries the flag it was posted with.
 */
public class PremiumStateEvent {
    /**
     * The flag as it was when posted; it may have changed since.
     */
    public final boolean state;

    public PremiumStateEvent(boolean state) {
        this.state = state;
    }
}

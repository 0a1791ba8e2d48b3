package com.talmeria.magicwallpaper.wallpaper.board.utils;

/**
 * Holds only listener interfaces for the screens and fragments.
 */
public class Listeners {

    /**
     * The drawer is locked closed: the fragments' toolbars open it through this.
     */
    public interface NavigationListener {
        void toggleDrawer();
    }
}

package com.talmeria.magicwallpaper.wallpaper.board.video;

/**
 * Six plain boolean flags with no behaviour attached.
 */
public class ConfigFlags {
    public boolean flagOne;
    public boolean flagTwo;
    public boolean flagThree;
    public boolean flagFour;
    public boolean flagFive;
    public boolean flagSix;
}

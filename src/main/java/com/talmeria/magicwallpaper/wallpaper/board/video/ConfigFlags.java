package com.talmeria.magicwallpaper.wallpaper.board.video;

/**
 * The layers a wallpaper has and which of them carry a displacement map; defaultTheme means the
 * bundled four-layer theme.
 */
public class ConfigFlags {
    public boolean firstLayerMasked;
    public boolean secondLayerMasked;
    public boolean thirdLayerMasked;
    public boolean hasThirdLayer;
    public boolean hasSecondLayer;
    public boolean defaultTheme;
}

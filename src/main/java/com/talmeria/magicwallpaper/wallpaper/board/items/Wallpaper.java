package com.talmeria.magicwallpaper.wallpaper.board.items;

/**
 * A wallpaper of the collection: up to three layer images (the first one's url is its key), and
 * how it is unlocked.
 */
public class Wallpaper {

    /**
     * The resource server the wallpaper list comes from. It starts from the "res.server" setting
     * and remote config may switch it.
     */
    public static String resServer = System.getProperty("res.server", "");

    private final String name;
    private final String url;
    private final String url2;
    private final String url3;
    private final String productId;
    private final boolean locked;
    /**
     * Unlike the rest, these can change on an existing object. The setters do not write to the
     * database.
     */
    private boolean coinUnlocked;
    private boolean favorite;

    public Wallpaper(String name, String url, String url2, String url3, String productId,
                     boolean locked, boolean coinUnlocked, boolean favorite) {
        this.name = name;
        this.url = url;
        // Missing layer urls and product id become empty strings, so those getters never return
        // null. name and url are kept as given.
        this.url2 = url2 == null ? "" : url2;
        this.url3 = url3 == null ? "" : url3;
        this.productId = productId == null ? "" : productId;
        this.locked = locked;
        this.coinUnlocked = coinUnlocked;
        this.favorite = favorite;
    }

    /**
     * "w0" is the bundled live wallpaper.
     */
    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl2() {
        return url2;
    }

    public String getUrl3() {
        return url3;
    }

    /**
     * Empty for a locked wallpaper that a coin unlocks.
     */
    public String getProductId() {
        return productId;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isCoinUnlocked() {
        return coinUnlocked;
    }

    public void setCoinUnlocked(boolean coinUnlocked) {
        this.coinUnlocked = coinUnlocked;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}

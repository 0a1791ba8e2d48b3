package com.talmeria.magicwallpaper.wallpaper.board.video.event;

/**
 * Asks the screen that opened the coin dialog to buy a product. The type is the dialog type:
 * 1 for the main screen, 2 for the preview.
 */
public class CoinPurchaseEvent {
    /**
     * 1 or 2 as above. The screen of the other type should not buy.
     */
    public final int type;
    public final String productId;

    public CoinPurchaseEvent(int type, String productId) {
        this.type = type;
        this.productId = productId;
    }
}

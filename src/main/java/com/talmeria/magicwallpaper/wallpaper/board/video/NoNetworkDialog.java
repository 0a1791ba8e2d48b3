package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;

import com.talmeria.magicwallpaper.R;

/**
 * Tells the user that there is no network, so the collection can't load.
 */
public class NoNetworkDialog extends Dialog {

    public NoNetworkDialog(Context context) {
        super(context, R.style.base_dialog_theme);
        setContentView(R.layout.dialog_no_network);
        // Only dismisses; unlike LoadFailedDialog, nothing is called on close.
        findViewById(R.id.no_network_close_btn).setOnClickListener(v -> dismiss());
    }
}

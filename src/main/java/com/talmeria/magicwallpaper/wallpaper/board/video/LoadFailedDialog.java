package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;

import com.talmeria.magicwallpaper.R;

/**
 * Tells that the wallpaper could not be downloaded; closing it, by its button or otherwise,
 * calls the listener.
 */
public class LoadFailedDialog extends Dialog {

    public interface OnCloseListener {
        void onClose();
    }

    public LoadFailedDialog(Context context, final OnCloseListener listener) {
        super(context, R.style.base_dialog_theme);
        setContentView(R.layout.dialog_load_failed);
        // The button only dismisses; the dismiss listener does the rest.
        findViewById(R.id.load_failed_btn).setOnClickListener(v -> dismiss());
        // A dismiss listener catches the button, back and outside taps alike. The listener must
        // not be null.
        setOnDismissListener(dialog -> listener.onClose());
    }
}

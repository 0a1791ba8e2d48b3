/*
 * Shows a confirm and cancel dialog in the base dialog theme; the caller chooses whether back
 * press and an outside touch may close it.
 */
package com.talmeria.magicwallpaper.wallpaper.board.lockscreen;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.talmeria.magicwallpaper.R;

/**
 * Asks before the locker is turned off. Confirm tells the listener and closes; cancel only closes.
 */
public class LockConfirmDialog extends Dialog {

    public interface OnLockConfirmListener {
        void onConfirm();
    }

    public LockConfirmDialog(Context context, final OnLockConfirmListener listener, boolean cancelable, boolean canceledOnTouchOutside) {
        super(context, R.style.base_dialog_theme);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        setContentView(R.layout.dialog_lock_confirm);

        findViewById(R.id.lock_confirm_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called first and the dialog then closes; a null listener makes
                // the confirm tap throw a NullPointerException.
                listener.onConfirm();
                dismiss();
            }
        });
        findViewById(R.id.lock_confirm_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back press and an outside touch, when allowed, close the dialog the same way
                // without reaching the listener.
                dismiss();
            }
        });
    }
}

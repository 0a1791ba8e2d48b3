/*
 * Shows a premium-purchase dialog whose single button passes the click to a caller-supplied
 * PurchaseListener and then closes; the window is dimmed and stretched to screen width.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talmeria.magicwallpaper.R;

public class GetProDialog extends Dialog {

    public interface PurchaseListener {
        void onPurchaseClicked();
    }

    private PurchaseListener listener;

    public GetProDialog(Context context, PurchaseListener listener) {
        super(context, R.style.base_dialog_theme);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_get_pro);

        this.listener = listener;

        findViewById(R.id.purchase_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener is allowed; the button then only dismisses the dialog.
                if (GetProDialog.this.listener != null) {
                    GetProDialog.this.listener.onPurchaseClicked();
                }
                dismiss();
            }
        });

        // Set window width
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        // Attributes are copied from the window before width and height change, so the theme's
        // other settings are kept.
        Window window = getWindow();
        window.setDimAmount(0.5f);
        wlp.copyFrom(window.getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
    }

}

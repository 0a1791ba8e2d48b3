/*
 * Builds a tip dialog that ignores taps outside it and is closed by its one button. It is laid out
 * full width at content height over a light dim.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talmeria.magicwallpaper.R;

public class ParallaxTipDialog extends Dialog {
    public ParallaxTipDialog(Context context) {
        super(context, R.style.base_dialog_theme);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_parallax_tip);
        findViewById(R.id.dialog_parallax_tip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        window.setDimAmount(0.2f);

        // Copies the window's current attributes first, so only width and height change and the
        // theme's other settings stay.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
}

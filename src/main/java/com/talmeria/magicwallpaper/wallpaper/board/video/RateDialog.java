/*
 * Asks the user to rate the app. It offers buttons to cancel, to open the store page or to open a
 * feedback dialog, plus a never-ask checkbox. Building the dialog counts as one prompt: the
 * constructor raises the stored rate_pop_time and logs a show event even if show is never called.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.utils.StoreUtils;

public class RateDialog extends Dialog {
    private View cancelButton;
    private View feedbackButton;
    private View rateButton;
    private CheckBox neverAskCheckBox;

    public RateDialog(Context context) {
        super(context, R.style.base_dialog_theme);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_rate);

        int n = ParallaxPrefs.getInstance().getRatePopTime();
        // Read-then-write increment of the stored counter; before any earlier prompt, 0 becomes 1.
        ParallaxPrefs.getInstance().setRatePopTime(n + 1);
        Analytics.logRateDialogShow();
        // 设置弹出框大小和位置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        window.setDimAmount(0.7f);
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        rateButton = findViewById(R.id.rate_dialog_rate_btn);
        cancelButton = findViewById(R.id.rate_dialog_cancel_btn);
        feedbackButton = findViewById(R.id.rate_dialog_feedback_btn);
        neverAskCheckBox = findViewById(R.id.rate_dialog_checkbox);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logRateClick();
                // Opens the store listing for this app's own package name.
                StoreUtils.openStorePage(getContext(), getContext().getApplicationContext().getPackageName());
                dismiss();
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FeedbackDialog(getContext()).show();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // All three buttons end in dismiss, and a cancel from an outside tap also runs through
        // dismiss on Dialog, so the checkbox is honoured on every path. Once it is stored,
        // canPopRate returns false.
        if (neverAskCheckBox.isChecked()) {
            Analytics.logRateNeverAsk();
            ParallaxPrefs.getInstance().setNeverAskRate(true);
        }
        super.dismiss();
    }
}

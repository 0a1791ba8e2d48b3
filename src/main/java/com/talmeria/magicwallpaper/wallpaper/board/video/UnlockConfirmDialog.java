/*
 * Asks the user to confirm an unlock in a full-width dialog. The OK button calls the
 * ConfirmListener passed to the constructor, if one was given, and then dismisses; the cancel
 * button and taps outside dismiss without calling it.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.talmeria.magicwallpaper.R;

public class UnlockConfirmDialog extends Dialog {

	private Button okButton, cancelButton;
	private ConfirmListener callback;

	public UnlockConfirmDialog(Context context, ConfirmListener callback) {
		super(context, R.style.base_dialog_theme);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_unlock_confrim);
		this.callback = callback;
		// 设置窗口宽度为充满全屏
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = getWindow();
		window.setDimAmount(0.5f);
		params.copyFrom(window.getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);

		okButton = findViewById(R.id.unlock_ok_btn);
		cancelButton = findViewById(R.id.unlock_cancel_btn);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null callback is allowed; in that case OK just closes the dialog.
				if(UnlockConfirmDialog.this.callback != null){
					UnlockConfirmDialog.this.callback.onConfirm();
				}

				dismiss();
			}
		});
	}

    /**
     * onConfirm runs on the OK tap, before dismiss() closes the dialog.
     */
    public interface ConfirmListener {
        public void onConfirm();
    }
}

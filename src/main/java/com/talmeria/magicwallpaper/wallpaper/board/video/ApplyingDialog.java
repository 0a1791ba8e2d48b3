/*
 * Shows a full-width dialog that moves from progress to a done message after 500 ms and closes
 * itself after 1000 ms, with outside taps ignored. Both steps are posted on one Handler in the
 * constructor, so timing starts when the dialog is built, not when show() is called. The dismiss
 * override and the applied flag work together: an early close removes the pending steps, while the
 * timed close leaves them alone.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talmeria.magicwallpaper.R;

public class ApplyingDialog extends Dialog {

	private Handler handler = new Handler();
	private Runnable showDoneRunnable;
	private Runnable dismissRunnable;
	/**
	 * Set only by the timed dismissal, just before it calls dismiss().
	 */
	private boolean applied = false;

	public ApplyingDialog(final Activity activity) {
		super(activity, R.style.base_dialog_theme);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_applying);

		final View progress = findViewById(R.id.apply_progress);
		final View doneImg = findViewById(R.id.apply_done_icon);
		final TextView infoView = findViewById(R.id.apply_str);

		showDoneRunnable = new Runnable() {
			@Override
			public void run() {
				// The host activity may be gone by the time this runs, so the views are left
				// untouched then.
				if(activity.isDestroyed()) return;

				progress.setVisibility(View.INVISIBLE);
				doneImg.setVisibility(View.VISIBLE);
				infoView.setText(R.string.wallpaper_applied);
			}
		};

		handler.postDelayed(showDoneRunnable, 500);

		dismissRunnable = new Runnable() {
			@Override
			public void run() {
				if(activity.isDestroyed()) return;

				ApplyingDialog.this.applied = true;
				ApplyingDialog.this.dismiss();
			}
		};

		handler.postDelayed(dismissRunnable, 1000);

		// 设置窗口宽度为充满全屏
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = getWindow();
		window.setDimAmount(0.5f);
		params.copyFrom(window.getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}

	@Override
	public void dismiss() {
		if(!applied){
			handler.removeCallbacks(showDoneRunnable);
			handler.removeCallbacks(dismissRunnable);
		}
		super.dismiss();
	}
}

/*
 * Runs a two-step rating prompt pinned to the bottom of the screen. The first yes or no only swaps
 * the dialog's text and rewires both buttons. Yes leads to showRatedState, whose confirm opens the
 * store page. No leads to showFeedbackState, whose confirm sends feedback by email or through
 * FeedbackDialog, chosen by a remote config flag. In either second step the other button just
 * closes the dialog, and taps outside never do.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;
import com.talmeria.magicwallpaper.wallpaper.board.utils.StoreUtils;

public class RatePopDialog extends Dialog {
    private TextView titleView;

    private TextView yesButton;
    private TextView noButton;

    public RatePopDialog(Context context) {
        super(context, R.style.base_dialog_theme);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_rate_pop);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        window.setDimAmount(0.6f);
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);


        //1、找view
        yesButton = findViewById(R.id.pop_rate_dialog_yes_btn);
        noButton = findViewById(R.id.pop_rate_dialog_no_btn);


        titleView = findViewById(R.id.pop_rate_dialog_title);

        //3、设置监听
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatedState();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackState();
            }
        });
    }

    private void showFeedbackState() {
        titleView.setText(R.string.pop_rate_no_desc);
        yesButton.setText(R.string.pop_rate_ques_ok_btn);
        noButton.setText(R.string.pop_rate_ques_no_btn);

        // Replaces the first-step listener, so the next tap acts on the feedback step instead of
        // calling showFeedbackState again.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remote config boolean pop_email_feedback picks the route; false, including
                // an unset key, falls back to FeedbackDialog.
                if (FirebaseRemoteConfig.getInstance().getBoolean("pop_email_feedback")) {
                    sendFeedbackEmail(getContext());
                } else {
                    new FeedbackDialog(getContext()).show();
                }

                dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void showRatedState() {
        titleView.setText(R.string.pop_rate_ok_desc);
        yesButton.setText(R.string.pop_rate_ques_ok_btn);
        noButton.setText(R.string.pop_rate_ques_no_btn);

        // Same rewiring as in showFeedbackState; here confirm opens this app's own store listing.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtils.openStorePage(getContext(), getContext().getApplicationContext().getPackageName());
                dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void sendFeedbackEmail(Context context) {
        String email = FirebaseRemoteConfig.getInstance().getString("feedback_email");
        String subject = "Feedback - " + context.getString(R.string.app_name);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The body starts with two line breaks, leaving room for the user's text above the device
        // info from ContactDialog.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + ContactDialog.getDeviceInfo(context.getApplicationContext()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Uri data = Uri.parse("mailto:" + email);
        // The intent starts as ACTION_SEND and is switched to ACTION_SENDTO with a mailto URI, so
        // only apps that handle mailto can take it; setData also clears the type set above.
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(data);
        try {
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Analytics.logError("PopRateDialog136");
            new ContactDialog(getContext()).show();
        }
    }
}

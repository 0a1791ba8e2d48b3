/*
 * The send button trims the typed text. A non-empty message is handed to send() and the dialog
 * closes; a blank one puts an error on the field and keeps the dialog open. send() builds a mailto
 * intent whose subject carries the app name and whose body is the message, a blank line, and
 * ContactDialog's device info. Cancel only closes.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;

/**
 * The user writes feedback and sends it by mail to the remote "feedback_email", with the device
 * info. When no mail app takes it, ContactDialog shows the address instead.
 */
public class FeedbackDialog extends Dialog {

    public FeedbackDialog(Context context) {
        super(context, R.style.base_dialog_theme);
        setContentView(R.layout.dialog_feedback);
        // final so the click listener below can capture it.
        final EditText messageEdit = findViewById(R.id.feedback_dialog_edit);

        findViewById(R.id.feedback_dialog_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEdit.getText().toString().trim();
                // Input of only whitespace counts as empty after the trim.
                if (message.isEmpty()) {
                    messageEdit.setError(getContext().getString(R.string.feedback_empty));
                    return;
                }
                send(message);
                // The dialog closes after send() even when it fell back to ContactDialog, which is
                // shown as a separate dialog.
                dismiss();
            }
        });
        findViewById(R.id.feedback_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void send(String message) {
        Context context = getContext();
        String email = FirebaseRemoteConfig.getInstance().getString("feedback_email");
        // ACTION_SENDTO with a mailto uri is answered only by apps that handle mail links.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        // The subject is "Feedback - " followed by the app_name string.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - " + context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + ContactDialog.getDeviceInfo(context));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Analytics.logError("FeedbackDialog");
            new ContactDialog(context).show();
        }
    }
}

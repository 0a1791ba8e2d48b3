/*
 * Builds a dialog whose text is the contact_desc string, filled with the remote-config
 * feedback_email value and a device summary, plus an OK button that closes it. getDeviceInfo is
 * static and also supplies the device lines that FeedbackDialog appends to outgoing mail.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaper.R;

/**
 * Shown when no mail app can send feedback: the feedback address and the device info to quote.
 */
public class ContactDialog extends Dialog {

    public ContactDialog(Context context) {
        super(context, R.style.base_dialog_theme);
        setContentView(R.layout.dialog_contact);
        // Read from the values Firebase Remote Config already holds; no fetch is started here.
        String email = FirebaseRemoteConfig.getInstance().getString("feedback_email");
        ((TextView) findViewById(R.id.contact_dialog_text)).setText(context.getString(R.string.contact_desc, email, getDeviceInfo(context)));
        findViewById(R.id.contact_dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static String getDeviceInfo(Context context) {
        // Stays empty if the package lookup fails, so the summary is still built and only that
        // field is blank.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Analytics.logException("ContactDialog");
        }
        // Three lines joined by newlines: app version name, Android release, then manufacturer and
        // model separated by a space.
        return "App version: " + version + "\nAndroid version: " + Build.VERSION.RELEASE
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}

/*
 * Drives RatePopDialog through its two clicks: a first click on yes or no, then a click on the
 * same yes button, whose result depends on the first answer. Yes then yes must show the thanks
 * title and open the app's Play Store page. No then yes must open a feedback path, chosen by
 * remote config and by whether any app can take a mail intent.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talmeria.magicwallpaper.AppTestBase;
import com.talmeria.magicwallpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RatePopDialogTest extends AppTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Shows a fresh dialog on the shared activity and clicks the button with id first; each caller
     * then clicks the yes button again as the second step.
     */
    private RatePopDialog answer(int first) {
        // Set before the dialog is built so its layout inflates with the app theme's attributes.
        activity.setTheme(R.style.AppTheme);
        RatePopDialog dialog = new RatePopDialog(activity);
        dialog.show();
        dialog.findViewById(first).performClick();
        return dialog;
    }

    @Test
    public void yesThenRateOpensTheStorePage() {
        RatePopDialog dialog = answer(R.id.pop_rate_dialog_yes_btn);
        assertEquals(activity.getString(R.string.pop_rate_ok_desc),
                ((TextView) dialog.findViewById(R.id.pop_rate_dialog_title)).getText().toString());
        dialog.findViewById(R.id.pop_rate_dialog_yes_btn).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noThenFeedbackGoesToTheFeedbackDialogOrByMail() throws Exception {
        answer(R.id.pop_rate_dialog_no_btn).findViewById(R.id.pop_rate_dialog_yes_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FeedbackDialog);

        remoteConfig("pop_email_feedback", "true", "feedback_email", "help@example.com");
        answer(R.id.pop_rate_dialog_no_btn).findViewById(R.id.pop_rate_dialog_yes_btn).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());

        // With checkActivities(true), Robolectric throws when no app resolves a started intent, as
        // on a device with no mail app, so the mail step fails and the dialog must fall back to
        // ContactDialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        answer(R.id.pop_rate_dialog_no_btn).findViewById(R.id.pop_rate_dialog_yes_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ContactDialog);
    }
}

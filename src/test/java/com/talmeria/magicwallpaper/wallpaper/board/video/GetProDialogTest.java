/*
 * Checks that the pro dialog's purchase button calls the listener once and dismisses the dialog.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talmeria.magicwallpaper.AppTestBase;
import com.talmeria.magicwallpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

public class GetProDialogTest extends AppTestBase {

    @Test
    public void purchaseButtonCallsListenerAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // An AtomicInteger gives the method reference a counter it can update, since a captured
        // local must be effectively final.
        AtomicInteger clicks = new AtomicInteger();
        GetProDialog dialog = new GetProDialog(activity, clicks::incrementAndGet);
        dialog.show();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.purchase_btn).performClick();

        assertEquals(1, clicks.get());
        assertFalse(dialog.isShowing());
    }
}

/*
 * Checks the self-promotion screen built from remote config: its image, icon and video come from
 * the test resource server, its title and description are fixed strings, and each test adds one
 * link setting. Online, it must load both images, show the text, point the video at promo.mp4 and
 * open a store link through the Play Store. Offline, it must skip the video and hide the loading
 * view, and with only a web link its action button opens an intent with no package.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talmeria.magicwallpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The self-promotion screen with its remote config pointing at the resource server's images.
 */
public class SelfPromoteActivityTest extends ServerTestBase {

    /**
     * links[0] is a remote config key and links[1] its value, so at least two arguments are
     * needed; the config is set before the activity is built and started.
     */
    private SelfPromoteActivity open(String... links) throws Exception {
        remoteConfig("self_promote_img", server.getUrl() + "coin1.png", "self_promote_icon", server.getUrl() + "coin2.png",
                "self_promote_title", "Other app", "self_promote_desc", "Try it", "self_promote_video", server.getUrl() + "promo.mp4",
                links[0], links[1]);
        return Robolectric.buildActivity(SelfPromoteActivity.class).setup().get();
    }

    private static String text(SelfPromoteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePromotionAndOpensItsStoreLink() throws Exception {
        SelfPromoteActivity activity = open("self_promote_store_link", "market://details?id=other.app");
        ImageView image = activity.findViewById(R.id.self_ad_img);
        ImageView icon = activity.findViewById(R.id.self_ad_icon);
        // The images arrive from the server in the background, so the main looper is run until
        // both drawables are set.
        waitUntil(() -> image.getDrawable() != null && icon.getDrawable() != null);
        assertEquals("Other app", text(activity, R.id.self_ad_title));
        assertEquals("Try it", text(activity, R.id.self_ad_desc));
        assertEquals(server.getUrl() + "promo.mp4",
                shadowOf((VideoView) activity.findViewById(R.id.self_ad_video_view)).getVideoURIString());

        image.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=other.app", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        activity.findViewById(R.id.self_ad_close_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineItSkipsTheVideoAndWithoutAStoreLinkOpensTheWebLink() throws Exception {
        // A null active network makes the device look offline to the activity.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SelfPromoteActivity activity = open("self_promote_http_link", "https://example.com/other");
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.self_ad_video_view)).getVideoURIString());
        assertEquals(View.GONE, activity.findViewById(R.id.self_ad_loading).getVisibility());

        activity.findViewById(R.id.self_ad_action_btn).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/other", web.getDataString());
        // No package is set, so any app that handles the web link may open it, unlike the store
        // link in the test above.
        assertNull(web.getPackage());
    }
}

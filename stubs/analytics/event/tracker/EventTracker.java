// Stand-in for the analytics event tracker: events go to the Android log instead of a server.
package analytics.event.tracker;

import android.util.Log;

public class EventTracker {

    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    public static void logEvent(String name) {
        Log.i(TAG, name);
    }
}

// Stand-in for Firebase Remote Config: the "server" is a Java properties file named by the
// system property remote.config (or the REMOTE_CONFIG environment variable), given as a path
// or a file:/http: URL. With no setting or an unreadable file every fetch fails.
package com.google.firebase.remoteconfig;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Properties fetched;
    private Properties current = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads the file at once; the values are held apart until activateFetched(). The cache
     * time is ignored, every call reads the file again.
     */
    public Task<Void> fetch(long cacheSeconds) {
        Properties values = readServer();
        if (values != null) {
            synchronized (this) {
                fetched = values;
            }
        }
        return new FetchTask(values != null);
    }

    /**
     * Makes the last fetched values current; false when nothing was fetched since the last
     * activation.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        current = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        return current.getProperty(key, "");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim();
        // Only "true" in any case and "1" count. Real Remote Config also takes values such as
        // "yes" and "on".
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /**
     * Returns null when no server is set or it cannot be read.
     */
    private static Properties readServer() {
        String location = System.getProperty("remote.config");
        if (location == null || location.trim().isEmpty()) {
            location = System.getenv("REMOTE_CONFIG");
        }
        if (location == null || location.trim().isEmpty()) {
            return null;
        }
        location = location.trim();

        InputStream in = null;
        try {
            if (location.startsWith("file:") || location.startsWith("http:")
                    || location.startsWith("https:")) {
                in = new URL(location).openStream();
            } else {
                in = new FileInputStream(location);
            }
            Properties values = new Properties();
            values.load(new InputStreamReader(in, "UTF-8"));
            return values;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * An already completed fetch; listeners are called on the main thread.
     */
    private static class FetchTask extends Task<Void> {

        private final boolean successful;

        FetchTask(boolean successful) {
            this.successful = successful;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public Task<Void> addOnCompleteListener(Activity activity, final OnCompleteListener<Void> listener) {
            // The activity is ignored. A real activity-scoped listener is dropped when the
            // activity stops, but this one is always called.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(FetchTask.this);
                }
            });
            return this;
        }
    }
}

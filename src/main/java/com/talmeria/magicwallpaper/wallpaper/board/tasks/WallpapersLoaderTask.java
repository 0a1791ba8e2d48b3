/*
 * Fetches a JSON array from next to the base url in Wallpaper.resServer on the thread pool and
 * builds one Wallpaper per element. It replaces the database's list with them and reports the
 * outcome to an optional callback. Callers chain with(), callback() and then start(); an AsyncTask
 * runs only once, so each load needs a fresh instance from with(). Any exception before
 * setWallpapers, in the fetch or in the parse, ends the load as failed and leaves the database as
 * it was.
 */
package com.talmeria.magicwallpaper.wallpaper.board.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talmeria.magicwallpaper.wallpaper.board.databases.Database;
import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the wallpaper list ("wallpapers.json", a JSON array) from the resource server into the
 * database and tells the callback on the main thread whether it loaded.
 */
public class WallpapersLoaderTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Called on the main thread, from onPostExecute.
     */
    public interface Callback {
        void onFinished(boolean loaded);
    }

    private final Context context;
    /**
     * May stay null, and then the result is dropped.
     */
    private Callback callback;

    private WallpapersLoaderTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WallpapersLoaderTask with(Context context) {
        return new WallpapersLoaderTask(context);
    }

    public WallpapersLoaderTask callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            URL base = new URL(Wallpaper.resServer);
            // The file name is resolved against the base, so a base path of /data/ gives
            // /data/wallpapers.json, while /data without the slash gives /wallpapers.json.
            JSONArray array = new JSONArray(read(new URL(base, "wallpapers.json")));
            List<Wallpaper> wallpapers = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // name and url are required: getString throws when either is missing and fails the
                // whole load. url2, url3 and product_id default to an empty string and locked to
                // false, and the last two arguments are false for every item.
                wallpapers.add(new Wallpaper(item.getString("name"),
                        resolve(base, item.getString("url")),
                        resolve(base, item.optString("url2")),
                        resolve(base, item.optString("url3")),
                        item.optString("product_id"),
                        item.optBoolean("locked"), false, false));
            }
            // Reached only when every element parsed.
            Database.get(context).setWallpapers(wallpapers);
            return true;
        } catch (Exception e) {
            Log.e("WallpapersLoaderTask", "load failed: " + e);
            return false;
        }
    }

    private static String resolve(URL base, String url) throws Exception {
        // An empty value stays empty, so a missing optional url does not become the base url
        // itself; relative urls become absolute and absolute ones pass through unchanged.
        return url.isEmpty() ? "" : new URL(base, url).toString();
    }

    private static String read(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Ten-second limits on connecting and on each blocking read, so a stalled server fails the
        // load instead of holding a pool thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getInputStream throws an IOException for HTTP status 400 and above, which fails the
        // load.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The body is decoded only after all bytes are in, so a multi-byte UTF-8 character
            // split across two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (callback != null) {
            callback.onFinished(loaded);
        }
    }
}

/*
 * Stores the wallpaper collection in one SQLite table keyed by each wallpaper's first layer url,
 * keeping list order in a position column and the per-user unlocked and favorite flags beside the
 * catalogue fields. One shared instance serves the app, and its public methods are synchronized on
 * it, so a list replacement cannot interleave with flag writes or reads. setWallpapers rewrites
 * the catalogue and carries the flags across. The query methods rebuild Wallpaper objects in
 * position order, and setUnlocked and setFavorite change one row.
 */
package com.talmeria.magicwallpaper.wallpaper.board.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talmeria.magicwallpaper.wallpaper.board.items.Wallpaper;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallpapers of the collection with their unlocked and favorite states.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wallpaper_board_database";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "wallpapers";

    private static Database instance;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Built from the application context so the helper does not hold on to an activity; the first
     * caller creates it and later contexts are ignored.
     */
    public static synchronized Database get(Context context) {
        if (instance == null) {
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, name TEXT NOT NULL, "
                + "url2 TEXT, url3 TEXT, product_id TEXT, locked INTEGER DEFAULT 0, "
                + "unlocked INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards the unlocked and favorite flags along with the catalogue.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Replaces the list with the given one, in its order. A wallpaper that was there before keeps
     * its unlocked and favorite states.
     */
    public synchronized void setWallpapers(List<Wallpaper> wallpapers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The flags are read before the delete, which would otherwise lose them; a wallpaper
            // absent from the new list loses its flags for good.
            List<String> unlocked = getUrls(db, "unlocked");
            List<String> favorites = getUrls(db, "favorite");
            db.delete(TABLE, null, null);
            int position = 0;
            // Example: if A was unlocked and the new list is [B, A], B gets position 0 with both
            // flags 0 and A gets position 1 with unlocked 1. A second entry whose url was already
            // inserted breaks the primary key, so insert returns -1 and skips it, though the
            // position counter still moves on.
            for (Wallpaper wallpaper : wallpapers) {
                ContentValues values = new ContentValues();
                values.put("url", wallpaper.getUrl());
                values.put("name", wallpaper.getName());
                values.put("url2", wallpaper.getUrl2());
                values.put("url3", wallpaper.getUrl3());
                values.put("product_id", wallpaper.getProductId());
                values.put("locked", wallpaper.isLocked() ? 1 : 0);
                values.put("unlocked", unlocked.contains(wallpaper.getUrl()) ? 1 : 0);
                values.put("favorite", favorites.contains(wallpaper.getUrl()) ? 1 : 0);
                values.put("position", position++);
                db.insert(TABLE, null, values);
            }
            // Without this mark endTransaction rolls everything back, so an exception part way
            // leaves the old list and flags in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<String> getUrls(SQLiteDatabase db, String flag) {
        List<String> urls = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"url"}, flag + " = ?", new String[]{"1"},
                null, null, null);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        return urls;
    }

    /**
     * The wallpaper whose first layer has the url, or null.
     */
    public synchronized Wallpaper getWallpaper(String url) {
        List<Wallpaper> wallpapers = query("url = ?", new String[]{url});
        return wallpapers.isEmpty() ? null : wallpapers.get(0);
    }

    public synchronized List<Wallpaper> getWallpapers() {
        return query(null, null);
    }

    public synchronized List<Wallpaper> getFavoriteWallpapers() {
        return query("favorite = ?", new String[]{"1"});
    }

    private List<Wallpaper> query(String selection, String[] args) {
        List<Wallpaper> wallpapers = new ArrayList<>();
        // Rows come back ordered by position, so lists keep the order setWallpapers was given; the
        // unlocked column fills the Wallpaper's coin-unlocked state.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "position");
        while (cursor.moveToNext()) {
            wallpapers.add(new Wallpaper(
                    cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("url")),
                    cursor.getString(cursor.getColumnIndexOrThrow("url2")),
                    cursor.getString(cursor.getColumnIndexOrThrow("url3")),
                    cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("locked")) == 1,
                    cursor.getInt(cursor.getColumnIndexOrThrow("unlocked")) == 1,
                    cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) == 1));
        }
        cursor.close();
        return wallpapers;
    }

    public synchronized void setUnlocked(String url, boolean unlocked) {
        setFlag(url, "unlocked", unlocked);
    }

    public synchronized void setFavorite(String url, boolean favorite) {
        setFlag(url, "favorite", favorite);
    }

    private void setFlag(String url, String flag, boolean value) {
        ContentValues values = new ContentValues();
        values.put(flag, value ? 1 : 0);
        // An url with no row updates nothing and raises no error.
        getWritableDatabase().update(TABLE, values, "url = ?", new String[]{url});
    }

    public synchronized void closeDatabase() {
        close();
    }
}

/*
 * Holds process-wide lazy singletons: the database helper, its readable and writable connections,
 * and the DAO and cache objects. Each getter is static synchronized, so concurrent callers get the
 * one instance, created on first use. The connections come from a single DatabaseHelper built with
 * the App instance as its context, so the first connection request is where schema creation or
 * migration runs.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import app.sound.db.NoticeCache;
import app.sound.db.SoundClipDao;
import app.sound.db.WebStoreItemDao;
import app.sound.db.WebStoreSubItemDao;

import com.en.creative.video.editing.App;

public class DatabaseProvider {
    /**
     * Read these through the getters; each field stays null until its getter first runs.
     */
    public static DatabaseHelper helper;

    public static NoticeCache noticeCache;
    public static SQLiteDatabase readableDatabase;
    public static SQLiteDatabase writableDatabase;
    public static SoundClipDao soundClipDao;

    public static WebStoreItemDao webStoreItemDao;
    public static WebStoreSubItemDao webStoreSubItemDao;

    public static synchronized NoticeCache getNoticeCache(){
        if (noticeCache == null) {
            noticeCache = new NoticeCache();
        }

        return noticeCache;
    }

    public static synchronized SQLiteDatabase getReadableDatabase() {
        if (readableDatabase == null) {
            readableDatabase = getHelper().getReadableDatabase();
        }

        return readableDatabase;
    }

    public static synchronized SoundClipDao getSoundClipDao() {
        if (soundClipDao == null) {
            soundClipDao = new SoundClipDao();
        }

        return soundClipDao;
    }

    public static synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            App app = App.getInstance();
            helper = new DatabaseHelper(app);
        }

        return helper;
    }

    /**
     * Returns the WebStoreItemDao, creating it on the first call.
     */
    public static synchronized WebStoreItemDao getSubItemDao() {
        if (webStoreItemDao == null) {
            webStoreItemDao = new WebStoreItemDao();
        }

        return webStoreItemDao;
    }

    /**
     * Returns the WebStoreSubItemDao, creating it on the first call.
     */
    public static synchronized WebStoreSubItemDao getClipDao() {
        if (webStoreSubItemDao == null) {
            webStoreSubItemDao = new WebStoreSubItemDao();
        }

        return webStoreSubItemDao;
    }

    /**
     * The first call may block while DatabaseHelper creates or migrates the schema.
     */
    public static synchronized SQLiteDatabase getWritableDatabase() {
        if (writableDatabase == null) {
            writableDatabase = getHelper().getWritableDatabase();
        }

        return writableDatabase;
    }

}

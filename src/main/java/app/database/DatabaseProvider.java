package app.database;

import android.database.sqlite.SQLiteDatabase;

import app.sound.db.NoticeCache;
import app.sound.db.SoundClipDao;
import app.sound.db.WebStoreItemDao;
import app.sound.db.WebStoreSubItemDao;

import com.en.creative.video.editing.App;

/**
 * Process-wide lazy singletons. Every getter is synchronized on the class, so each object is
 * created once even when first calls happen at the same time.
 */
public class DatabaseProvider {
    public static DatabaseHelper helper;

    public static NoticeCache itemDao;
    public static SQLiteDatabase readableDatabase;
    public static SQLiteDatabase writableDatabase;
    public static SoundClipDao cacheDao;

    public static WebStoreItemDao subItemDao;
    public static WebStoreSubItemDao clipDao;

    public static synchronized NoticeCache getItemDao(){
        if (itemDao == null) {
            itemDao = new NoticeCache();
        }

        return itemDao;
    }

    /**
     * Opens the database through the shared helper once, and later calls return the cached handle.
     */
    public static synchronized SQLiteDatabase getReadableDatabase2() {
        if (readableDatabase == null) {
            readableDatabase = getHelper().getReadableDatabase();
        }

        return readableDatabase;
    }

    public static synchronized SoundClipDao getCacheDao() {
        if (cacheDao == null) {
            cacheDao = new SoundClipDao();
        }

        return cacheDao;
    }

    /**
     * Built from the App instance, so App must be set up before the first database access.
     */
    public static synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            App app = App.getInstance();
            helper = new DatabaseHelper(app);
        }

        return helper;
    }

    public static synchronized WebStoreItemDao getSubItemDao() {
        if (subItemDao == null) {
            subItemDao = new WebStoreItemDao();
        }

        return subItemDao;
    }

    public static synchronized WebStoreSubItemDao getClipDao() {
        if (clipDao == null) {
            clipDao = new WebStoreSubItemDao();
        }

        return clipDao;
    }

    public static synchronized SQLiteDatabase getWritableDatabase2() {
        if (writableDatabase == null) {
            writableDatabase = getHelper().getWritableDatabase();
        }

        return writableDatabase;
    }

}

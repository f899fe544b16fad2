/*
 * Caches per-path media metadata in a SQLite table, with a 128-entry in-memory LRU in front of it.
 * The shared INSTANCE opens a writable database when it is built and at once drops and recreates
 * the table, so stored rows last only for the current process. getMediaInfo checks the LRU first,
 * then queries the table by path and adds any row it finds to the LRU. putMediaInfo upserts the
 * row and then stores the object in the LRU. clear empties both layers by going through
 * onDowngrade to onUpgrade.
 */
package app.capability;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.collection.LruCache;

import com.en.creative.video.editing.App;

import app.audio.recorder.IoUtils;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;

public class MediaInfoDatabase extends SQLiteOpenHelper implements Logger2 {

    /**
     * Built eagerly when the class loads, using the application context from App, so the database
     * is opened and reset at that moment.
     */
    public static final MediaInfoDatabase INSTANCE = new MediaInfoDatabase(App.getAppContext());

    public final SQLiteDatabase database;
    /**
     * Uses LruCache's default size of one per entry, so it holds at most 128 paths before evicting
     * the least recently used one.
     */
    public final LruCache<String, MediaInfo> memoryCache = new LruCache<>(128);

    public MediaInfoDatabase(final Context context) {
        // The constructor calls onUpgrade itself right after, so the version number only affects
        // SQLiteOpenHelper's own upgrade and downgrade callbacks.
        super(context, "SupportedLibraryMedia.db", null, 27);
        database = this.getWritableDatabase();
        // The table only caches media info, so it is rebuilt on every start.
        onUpgrade(database, 0, 0);
    }

    public void clear() {
        if (database != null) {
            memoryCache.evictAll();
            onDowngrade(database, 0, 0);
        }
    }

    /**
     * Returns null when no row matches or when any exception occurs. A cache hit returns the same
     * object held in the LRU, so a caller that changes it also changes the cached entry.
     */
    public MediaInfo getMediaInfo(final String path) {
        final MediaInfo results = memoryCache.get(path);
        if (results != null) {
            return results;
        }

        Cursor cursor = null;
        try {
            // path is the primary key, so the query matches at most one row and only moveToFirst
            // is needed.
            cursor = database.query("supportedLibraryMedia", null, "path = ?", new String[]{path}, null, null, null, null);
            if (cursor.moveToFirst()) {

                final MediaInfo mediaInfo = new MediaInfo();

                mediaInfo.path = path;
                mediaInfo.fileSize = getLongColumn(cursor, "fileSize");
                mediaInfo.lastModified = getLongColumn(cursor, "lastModified");
                mediaInfo.rotation = getIntColumn(cursor, "orientation");
                mediaInfo.mimeType = getStringColumn(cursor, "mimeType");
                mediaInfo.durationUs = getLongColumn(cursor, "duration");
                mediaInfo.width = getIntColumn(cursor, "width");
                mediaInfo.height = getIntColumn(cursor, "height");
                mediaInfo.displayWidth = getIntColumn(cursor, "displayWidth");
                mediaInfo.displayHeight = getIntColumn(cursor, "displayHeight");
                // The boolean is stored as an integer, and any nonzero value reads back as valid.
                mediaInfo.valid = getIntColumn(cursor, "isSupported")!= 0;

                memoryCache.put(path, mediaInfo);

                return mediaInfo;
            }
        } catch (final Exception e) {
            logErrorThrowable("Fail to get " + path, e);
        } finally {
            // Runs on the hit, miss and exception paths, so the cursor is closed even when the
            // method returns early from inside the try.
            IoUtils.closeQuietly(cursor);
        }
        return null;

    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the schema lacks the column.
     * getMediaInfo catches it, logs it and returns null.
     */
    public final int getIntColumn(final Cursor cursor, final String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }


    public final long getLongColumn(final Cursor cursor, final String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }


    public final String getStringColumn(final Cursor cursor, final String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The lock only makes writers take turns with each other. getMediaInfo does not take it.
     */
    public synchronized void putMediaInfo(final MediaInfo mediaInfo) {
        ContentValues values = new ContentValues();

        values.put("path", mediaInfo.path);
        values.put("fileSize", mediaInfo.fileSize);
        values.put("lastModified", mediaInfo.lastModified);
        values.put("orientation", mediaInfo.rotation);
        values.put("mimeType", mediaInfo.mimeType);
        values.put("duration", mediaInfo.durationUs);
        values.put("width", mediaInfo.width);
        values.put("height", mediaInfo.height);
        values.put("displayWidth", mediaInfo.displayWidth);
        values.put("displayHeight", mediaInfo.displayHeight);
        values.put("isSupported", mediaInfo.valid);

        try {
            // CONFLICT_REPLACE overwrites an existing row with the same path instead of failing.
            database.insertWithOnConflict("supportedLibraryMedia", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (final android.database.sqlite.SQLiteFullException e) {
            e.printStackTrace();
            // When the disk is full, only this row is lost and the table stays as it is.
            logErrorThrowable(formatDate2("Fail to put %s", values), e);
        } catch (final SQLException e) {
            e.printStackTrace();
            // Any other SQL failure wipes the LRU and rebuilds the table. The line after this
            // still puts the new entry into memory.
            clear();
        }

        // Runs whether or not the insert succeeded, so later reads in this process see the value
        // even if it was never written to disk.
        memoryCache.put(mediaInfo.path, mediaInfo);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Column names here must match the keys used in putMediaInfo and the getters in
        // getMediaInfo. A mismatch makes lookups fail and return null.
        db.execSQL("CREATE TABLE supportedLibraryMedia(path TEXT PRIMARY KEY, fileSize INTEGER, lastModified INTEGER, orientation INTEGER, mimeType TEXT, duration INTEGER, width INTEGER, height INTEGER, displayWidth INTEGER, displayHeight INTEGER, isSupported INTEGER )");
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Handles a downgrade the same way as an upgrade, by drop and recreate. clear relies on
        // this path to empty the table.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS supportedLibraryMedia");
        onCreate(db);
    }

    /**
     * This and the other Logger2 methods forward to Logs with this instance.
     */
    @Override
    public String formatTimestamp(final String format, final long time) {
        return Logs.formatTimestamp(this, format, time);
    }

    @Override
    public void logInfo(final String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormat(final String format, final Object... args) {
        Logs.logErrorFormat(this, format, args);
    }

    @Override
    public void logError(final String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logDebug(final String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logWarnThrowable(final String message, final Throwable throwable) {
        Logs.logWarnThrowable(this, message, throwable);
    }

    @Override
    public void logInfoFormat(final String format, final Object... args) {
        Logs.logInfoFormat(this, format, args);
    }

    @Override
    public String formatDate2(final String format, final Object... args) {
        return Logs.formatDate2(this, format, args);
    }

    @Override
    public void logDebugFormat(final String format, final Object... args) {
        Logs.logDebugFormat(this, format, args);
    }

    @Override
    public void logWarn(final String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormat(final String format, final Object... args) {
        Logs.logWarnFormat(this, format, args);
    }

    @Override
    public void logErrorThrowable(final String message, final Throwable throwable) {
        Logs.logErrorThrowable(this, message, throwable);
    }

    @Override
    public String formatDate(final String format, final Date date) {
        return Logs.formatDate(this, format, date);
    }
}

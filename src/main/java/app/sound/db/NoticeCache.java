package app.sound.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import app.database.DatabaseProvider;
import app.database.NoticeCacheColumns;
import app.notice.list.Notice;

/**
 * Data access for the NoticeCache table: one row per notice index (Nindex), holding the notice as
 * JSON (JsonString). NoticeListTask reads notices from here before asking the server, and writes
 * what the server sends. A null notice (one that failed to parse) is kept as a null JsonString, so
 * its index counts as cached but reads back as null.
 */
public class NoticeCache extends BaseDao {
    public final SQLiteDatabase readDb;
    public final SQLiteDatabase writeDb;
    public final Gson gson = new Gson();

    public NoticeCache() {
        this.readDb = DatabaseProvider.getReadableDatabase();
        this.writeDb = DatabaseProvider.getWritableDatabase();
    }

    /**
     * Null when the index is not cached or its row holds no notice.
     */
    public Notice getNotice(long index) {
        Cursor cursor = null;
        try {
            cursor = readDb.query("NoticeCache", NoticeCacheColumns.getColumns(), "Nindex=?",
                    new String[]{String.valueOf(index)}, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndex("JsonString"));
                return json != null ? gson.fromJson(json, Notice.class) : null;
            }
        } catch (Exception e) {
            Log.e("NoticeCache", "Query fail: " + index, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Replaces whatever was cached at this index.
     */
    public boolean putNotice(long index, Notice notice) {
        try {
            writeDb.delete("NoticeCache", "Nindex=?", new String[]{String.valueOf(index)});
            ContentValues values = new ContentValues();
            values.put("Nindex", index);
            values.put("JsonString", notice != null ? gson.toJson(notice) : (String) null);
            return writeDb.insert("NoticeCache", null, values) != -1;
        } catch (Exception e) {
            Log.e("NoticeCache", "Insert fail: " + index, e);
        }
        return false;
    }

    public boolean clear() {
        return clearTable(writeDb, "NoticeCache");
    }
}

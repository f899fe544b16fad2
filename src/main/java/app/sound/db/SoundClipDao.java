/*
 * Reads and writes sound clip rows in the SoundClip table of the app's SQLite database. Every
 * query builds SoundClip objects through readItem, which maps one cursor row and yields null when
 * any expected column is absent, so callers skip such rows. Writes go through toContentValues;
 * saveItem and saveItemAsync first call findItem (name, then file name) and then either update by
 * downloadURL or insert. The load methods and saveItemAsync hand their work to the single-thread
 * executor with a callback, while the query, save and delete methods run on the calling thread.
 */
package app.sound.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.audio.clip.SoundCategory;
import app.audio.clip.SoundClip;
import app.audio.clip.SoundLibrary;
import app.database.AsyncCallbackTask;
import app.database.AsyncResult;
import app.database.DatabaseProvider;
import app.database.SoundClipColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundClipDao extends BaseDao {

    /**
     * Both handles are fetched once in the constructor; reads use readDb and every insert, update
     * and delete uses writeDb.
     */
    public final SQLiteDatabase readDb;
    public final SQLiteDatabase writeDb;
    /**
     * A single-thread executor, so the load and async save tasks handed to it run one at a time in
     * the order they were submitted.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public SoundClipDao() {
        readDb = DatabaseProvider.getReadableDatabase();
        writeDb = DatabaseProvider.getWritableDatabase();
    }

    /**
     * Load sound clip from database asynchronously
     */
    public void loadByType(final SoundLibrary.SoundType soundType, AsyncCallbackTask.Callback<ArrayList<SoundClip>> callback) {
        // The type code is passed as a bound argument in its string form. The result is an empty
        // list when no row matches, an AsyncResult carrying the exception when the query throws or
        // returns no cursor, and otherwise every row that readItem could map.
        new AsyncCallbackTask<ArrayList<SoundClip>>(new Callable<AsyncResult<ArrayList<SoundClip>>>() {
            @Override
            public AsyncResult<ArrayList<SoundClip>> call() {
                String[] columns = SoundClipColumns.getColumns();
                Cursor cursor = null;
                try {
                    cursor = readDb.query("SoundClip", columns, "type = ?",
                            new String[]{String.valueOf(soundType.getCode())}, null, null, null, null);
                    if (cursor == null) {
                        return new AsyncResult<>(null, new Exception("Failed to query, cursor is null"));
                    }
                    if (!cursor.moveToFirst()) {
                        return new AsyncResult<>(new ArrayList<SoundClip>(), null);
                    }
                    int n = cursor.getCount();
                    if (n <= 0) {
                        return null;
                    }
                    ArrayList<SoundClip> clips = new ArrayList<>();
                    do {
                        SoundClip item = readItem(cursor);
                        if (item != null) {
                            clips.add(item);
                        }
                    } while (cursor.moveToNext());

                    return new AsyncResult<>(clips, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new AsyncResult<>(null, e);
                } finally {
                    // Closing in finally releases the cursor on the success, empty and exception
                    // paths alike.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }, callback).executeOnExecutor(executor);
    }

    /**
     * Same as {@link #loadByType}.
     */
    public void fetchByType(SoundLibrary.SoundType soundType, AsyncCallbackTask.Callback<ArrayList<SoundClip>> callback) {
        loadByType(soundType, callback);
    }

    /**
     * Load the BGM and DZ clips from database
     */
    public List<SoundClip> loadBackgroundAndEffects() {
        // queryByType returns null both for a type with no rows and for a failed query, so each
        // list is added only when non-null; the result holds BGM clips first, then DZ clips, and
        // is empty rather than null when neither has rows.
        List<SoundClip> clips = new ArrayList<>();
        List<SoundClip> bgms = queryByType(SoundLibrary.SoundType.BGM);
        List<SoundClip> effects = queryByType(SoundLibrary.SoundType.DZ);
        if (bgms != null) {
            clips.addAll(bgms);
        }
        if (effects != null) {
            clips.addAll(effects);
        }
        return clips;
    }

    /**
     * Loads the clips of a category asynchronously; a null category id loads all clips.
     */
    public void loadByCategory(final String categoryId, AsyncCallbackTask.Callback<ArrayList<SoundClip>> callback) {
        new AsyncCallbackTask<ArrayList<SoundClip>>(new Callable<AsyncResult<ArrayList<SoundClip>>>() {
            @Override
            public AsyncResult<ArrayList<SoundClip>> call() {
                String[] columns = SoundClipColumns.getColumns();
                Cursor cursor = null;
                try {
                    // Leaving selection and arguments null makes SQLiteDatabase.query run with no
                    // where clause, which is how the whole table is read.
                    String selection = categoryId == null ? null : "categoryId = ?";
                    String[] selectionArgs = categoryId == null ? null : new String[]{categoryId};
                    cursor = readDb.query("SoundClip", columns, selection,
                            selectionArgs, null, null, null, null);
                    if (cursor == null) {
                        return new AsyncResult<>(null, new Exception("Failed to query, cursor is null"));
                    }
                    if (!cursor.moveToFirst()) {
                        return new AsyncResult<>(new ArrayList<SoundClip>(), null);
                    }
                    int n = cursor.getCount();
                    if (n <= 0) {
                        return null;
                    }
                    ArrayList<SoundClip> clips = new ArrayList<>();
                    do {
                        SoundClip item = readItem(cursor);
                        if (item != null) {
                            clips.add(item);
                        }
                    } while (cursor.moveToNext());
                    return new AsyncResult<>(clips, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new AsyncResult<>(null, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }, callback).executeOnExecutor(executor);
    }

    /**
     * Writes the category's id into the category column of every row whose categoryId column
     * equals the category's name, and returns true when at least one row changed; no matching row
     * gives false.
     */
    public boolean updateCategory(SoundCategory category) {
        ContentValues values = new ContentValues();
        values.put("category", category.getId());
        int affected = writeDb.update("SoundClip", values, "categoryId=?",
                new String[]{String.valueOf(category.getName())});
        return affected > 0;
    }

    /**
     * Runs on the calling thread and never returns null: a missing cursor, no matching row or a
     * thrown exception all give an empty list, so findItem can iterate the result directly.
     */
    public final List<SoundClip> queryByName(String name) {
        List<SoundClip> results = new ArrayList<>();
        String[] columns = SoundClipColumns.getColumns();
        Cursor cursor = null;
        try {
            cursor = readDb.query("SoundClip", columns, "name=?",
                    new String[]{name}, null, null, null, null);
            if (cursor == null) {
                return results;
            }
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    do {
                        SoundClip item = readItem(cursor);
                        if (item != null) {
                            results.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Unlike queryByName, null stands for both no matching row and a failed query; the return
     * value of moveToFirst is not checked because the row count is tested right after.
     */
    public List<SoundClip> queryByType(SoundLibrary.SoundType type) {
        String[] columns = SoundClipColumns.getColumns();
        Cursor cursor = null;
        try {
            cursor = readDb.query("SoundClip", columns, "type = ?",
                    new String[]{String.valueOf(type.getCode())}, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            int n = cursor.getCount();
            if (n <= 0) {
                return null;
            }
            List<SoundClip> result = new ArrayList<>();
            do {
                SoundClip clip = readItem(cursor);
                if (clip != null) {
                    result.add(clip);
                }
            } while (cursor.moveToNext());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same decision as saveItem but run on the executor; the task's result is null on success,
     * following updateItem's convention, and carries an exception when the update changes no row
     * or insert returns -1.
     */
    public void saveItemAsync(final SoundClip item, AsyncCallbackTask.Callback<Void> listener) {
        new AsyncCallbackTask<Void>(new Callable<AsyncResult<Void>>() {
            @Override
            public AsyncResult<Void> call() {
                SoundClip current = findItem(item);
                if (current != null) {
                    logVerboseFormatted("The item already existed, start update: %s", item.name);
                    return updateItem(item);
                } else {
                    logVerboseFormatted("The item does not exist, start insert: %s", item.name);
                    long id = writeDb.insert("SoundClip", null, toContentValues(item));
                    if (id >= 0) {
                        logVerboseFormatted("Insert success: %s", item.name);
                        return null;
                    } else {
                        return new AsyncResult<>(null, new Exception("Insert fail: " + item.name));
                    }
                }
            }
        }, listener).executeOnExecutor(executor);
    }

    /**
     * Runs synchronously on the calling thread. An existing match is updated and counts as saved
     * when updateItem returns null; otherwise a new row is inserted, and SQLiteDatabase.insert
     * returning -1 on error makes the result false.
     */
    public boolean saveItem(SoundClip item) {
        SoundClip current = findItem(item);
        if (current != null) {
            logVerboseFormatted("The item already existed, start update: %s", item.name);
            // Update
            AsyncResult<Void> result = updateItem(item);
            return (result == null);
        } else {
            logVerboseFormatted("The item does not exist, start insert: %s", item.name);
            // Insert
            long id = writeDb.insert("SoundClip", null, toContentValues(item));
            if (id >= 0) {
                logVerboseFormatted("Insert success: %s", item.name);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the clip up with findItem and deletes by the stored row's downloadURL, so every row
     * sharing that download URL is removed, not only the one found; false when no match exists, no
     * row was deleted or the delete threw.
     */
    public boolean deleteItem(SoundClip item) {
        SoundClip current = findItem(item);
        if (current == null) {
            return false;
        }
        try {
            int affectedRow = writeDb.delete("SoundClip",
                    "downloadURL=?", new String[]{current.filePath});
            if (affectedRow > 0) {
                logVerboseFormatted("Delete success: %s", current.name);
                return true;
            }
            logVerboseFormatted("Delete fail: %s", current.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches by name first, then by file name. queryByName returns every row with that name, so
     * each clip sharing the name is checked against the file name.
     */
    public final SoundClip findItem(SoundClip item) {
        List<SoundClip> items = queryByName(item.name);
        for (SoundClip clip : items) {
            // The first stored clip with the same file name wins; a null result is what makes
            // saveItem insert rather than update.
            if (clip.getFileName().equals(item.getFileName())) {
                return clip;
            }
        }
        return null;
    }

    public final SoundClip readItem(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, so a query whose column list
        // omits any of these fourteen names makes anyNegative true and the row is dropped as null.
        int type = cursor.getColumnIndex("type");
        int name = cursor.getColumnIndex("name");
        int categoryId = cursor.getColumnIndex("categoryId");
        int category = cursor.getColumnIndex("category");
        int label = cursor.getColumnIndex("label");
        int composer = cursor.getColumnIndex("composer");
        int downloadUrl = cursor.getColumnIndex("downloadURL");
        int previewUrl = cursor.getColumnIndex("previewURL");
        int localUrl = cursor.getColumnIndex("localUrl");
        int isPurchased = cursor.getColumnIndex("isPurchased");
        int publishDate = cursor.getColumnIndex("publishDate");
        int duration = cursor.getColumnIndex("duration");
        int size = cursor.getColumnIndex("size");
        int keyId = cursor.getColumnIndex("keyId");

        if (anyNegative(new int[]{type, name, categoryId, category, label, composer, downloadUrl,
                previewUrl, localUrl, isPurchased, publishDate, duration, size, keyId})) {
            logError("Column index error, check the column name.");
            return null;
        }
        SoundLibrary.SoundType soundType = SoundLibrary.SoundType.fromCode(cursor.getInt(type));
        // Any isPurchased value above zero reads as true, so 0 and negative values both give
        // false.
        return new SoundClip(
                soundType,
                cursor.getString(name),
                cursor.getString(categoryId),
                cursor.getString(category),
                cursor.getString(label),
                cursor.getString(composer),
                cursor.getString(downloadUrl),
                cursor.getString(previewUrl),
                cursor.getString(localUrl),
                cursor.getInt(isPurchased) > 0,
                cursor.getLong(publishDate),
                cursor.getLong(duration),
                cursor.getInt(size),
                cursor.getInt(keyId)
        );
    }

    /**
     * Matches rows whose downloadURL equals the clip's filePath; String.valueOf turns a null
     * filePath into the text "null". Returns null on success and an AsyncResult holding an
     * exception when no row changed, which saveItem and saveItemAsync both rely on.
     */
    public final AsyncResult<Void> updateItem(SoundClip item) {
        ContentValues values = toContentValues(item);
        int affected = writeDb.update("SoundClip", values, "downloadURL=?",
                new String[]{String.valueOf(item.filePath)});
        if (affected > 0) {
            logVerboseFormatted("Update success: %s", item.name);
        } else {
            return new AsyncResult<>(null, new Exception("Update fail: " + item.name));
        }
        return null;
    }

    /**
     * Fills the same fourteen columns readItem requires, so a row written here passes readItem's
     * column check; each column takes the SoundClip field named on its line.
     */
    public final ContentValues toContentValues(SoundClip item) {
        ContentValues values = new ContentValues();
        values.put("type", item.type.getCode());
        values.put("name", item.name);
        values.put("categoryId", item.artist);
        values.put("category", item.localPath);
        values.put("label", item.displayName);
        values.put("composer", item.shortTitle);
        values.put("downloadURL", item.filePath);
        values.put("previewURL", item.coverUrl);
        values.put("localUrl", item.url);
        values.put("isPurchased", item.isLocal);
        values.put("publishDate", item.size);
        values.put("duration", item.duration);
        values.put("size", item.width);
        values.put("keyId", item.height);
        return values;
    }
}

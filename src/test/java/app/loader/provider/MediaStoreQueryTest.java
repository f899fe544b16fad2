/*
 * A fake ContentProvider registered under MediaStore's authority hands every query a cursor the
 * test sets up, so AudioProvider.loadFolders groups fixed rows. The filter tests read the
 * selection and arguments ImageProvider builds, and the last one runs such a selection against an
 * in-memory SQLite table to check what it really matches.
 */
package app.loader.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import app.loader.callback.LoadCallback;
import app.loader.request.ListRequest;
import app.loader.request.MapRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The picker's MediaStore queries: folders are the files' parent directories, and path / folder
 * filters stack with their arguments in the order of their placeholders.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreQueryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The device's MediaStore, holding the rows a test gives it. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider from its class, so the test can only
         * reach it this way; it must be set before the provider is built, and it is not cleared
         * between tests.
         */
        static Cursor rows;

        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection, selection and order are ignored and the same rows come back every
         * time, so any grouping seen in a result comes from the caller and not from this store.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void musicFoldersGroupTheFilesByTheirDirectory() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data"});
        rows.addRow(new Object[]{1, "/sdcard/Music/a.mp3"});
        rows.addRow(new Object[]{2, "/sdcard/Podcasts/p.mp3"});
        rows.addRow(new Object[]{3, "/sdcard/Music/b.mp3"});
        // A row without a path, expected below to end up in a folder of its own.
        rows.addRow(new Object[]{4, null});
        FakeMediaStore.rows = rows;
        // Registering under MediaStore.AUTHORITY sends the resolver's MediaStore queries to the
        // fake.
        Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);

        AudioProvider provider = new AudioProvider(context);
        ListRequest request = provider.newListRequest();
        request.projection = new String[]{"_id"};
        List<List<Map<String, String>>> folders = new ArrayList<>();
        request.listener = new LoadCallback<List<Map<String, String>>>() {
            @Override
            public void onResult(List<List<Map<String, String>>> result) {
                folders.addAll(result);
            }
        };
        // The assertions just below rely on the listener having been called before loadFolders
        // returns.
        provider.loadFolders(request);

        // The path column is added to the projection so that the folder can be read.
        assertArrayEquals(new String[]{"_id", "_data"}, request.projection);
        // Folders come in the order their first file appears: Music (ids 1 and 3), then Podcasts
        // (id 2), then the row with no path (id 4).
        assertEquals(3, folders.size());
        assertEquals(2, folders.get(0).size());
        // Within a folder the files keep cursor order, so b.mp3 comes second.
        assertEquals("/sdcard/Music/b.mp3", folders.get(0).get(1).get("_data"));
        assertEquals(1, folders.get(1).size());
        // The cursor held an integer id, but it comes back as a string.
        assertEquals("2", folders.get(1).get(0).get("_id"));
        assertEquals("4", folders.get(2).get(0).get("_id"));
    }

    @Test
    public void filtersStackWithTheirArgumentsInPlaceholderOrder() {
        ImageProvider provider = new ImageProvider(context);
        MapRequest request = provider.newMapRequest();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.uri);

        provider.filterByPath("/sdcard/DCIM/a.jpg", request);
        // The folder filter is added second, yet its clause group sits first in the selection and
        // its three arguments come before the path's. Each argument still lines up with its
        // placeholder, left to right.
        provider.filterByFolder("/sdcard/DCIM", request);

        assertEquals("(( ( _data LIKE ? ) AND ( _data NOT GLOB ? ) AND ( _data GLOB ? ) ) AND ( _data = ? ))", request.selection);
        assertArrayEquals(new String[]{"/sdcard/DCIM/%", "/sdcard/DCIM/*/*", "/sdcard/DCIM/*", "/sdcard/DCIM/a.jpg"},
                request.selectionArgs);
    }

    @Test
    public void folderFilterKeepsOnlyThatFoldersOwnFiles() {
        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_data TEXT)");
        // One file in the folder, one in a sibling folder whose name differs only by '-' for '_',
        // and one in a subfolder.
        db.execSQL("INSERT INTO files VALUES ('/sdcard/my_pics/a.jpg'), ('/sdcard/my-pics/b.jpg'), ('/sdcard/my_pics/sub/c.jpg')");
        ImageProvider provider = new ImageProvider(context);
        MapRequest request = provider.filterByFolder("/sdcard/my_pics", provider.newMapRequest());

        // The '_' in the folder name is no wildcard: the sibling folder "my-pics" is not matched.
        Cursor rows = db.query("files", new String[]{"_data"}, request.selection, request.selectionArgs, null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("/sdcard/my_pics/a.jpg", rows.getString(0));
        rows.close();
        db.close();
    }
}

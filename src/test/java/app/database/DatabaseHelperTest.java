/*
 * Tests DatabaseHelper's create, upgrade and downgrade paths on the file more.sqlite. OldHelper
 * first opens that same file at an older version, creating only the schema it is given, and its
 * upgrade and downgrade hooks are empty. When DatabaseHelper opens the file afterwards, it runs
 * its own migration from that version. Versions pack the major number shifted left 16 bits,
 * combined with the minor number by OR, so 3 << 16 is 3.0 (196608) and (2 << 16) | 12 is 2.12
 * (131084). The downgrade test swaps the roles: OldHelper opens at 2.0 and hands its downgrade
 * hook to DatabaseHelper.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database behind the DAOs: a fresh install gets every table, an older database is migrated
 * up step by step, and a downgrade undoes every step above the target version.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens "more.sqlite" at an older version, with the schema that version had. */
    private static class OldHelper extends SQLiteOpenHelper {
        /**
         * SQL statements that onCreate runs in order; the array is empty when only the version
         * matters.
         */
        private final String[] schema;

        OldHelper(Context context, int version, String... schema) {
            super(context, "more.sqlite", null, version);
            this.schema = schema;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : schema) {
                db.execSQL(sql);
            }
        }

        /**
         * Left empty, so OldHelper never changes an existing database and only its version and
         * schema matter.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Looks the name up in sqlite_master with a bound argument and returns true when a matching
     * table row exists.
     */
    private static boolean hasTable(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table})) {
            return c.moveToFirst();
        }
    }

    @Test
    public void freshInstallCreatesEveryTable() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        for (String table : new String[]{"NoticeCache", "WebStoreItem", "WebStoreSubItem", "SoundClip"}) {
            assertTrue(table, hasTable(db, table));
        }
        db.close();
    }

    @Test
    public void upgradeFrom30ScalesSoundClipDurationsToMicroseconds() {
        // At 3.0 only SoundClip exists, with duration still in the old unit.
        SQLiteDatabase old = new OldHelper(context, 3 << 16,
                "CREATE TABLE SoundClip (_id INTEGER PRIMARY KEY AUTOINCREMENT,type INTEGER,name TEXT,categoryId TEXT,category TEXT,label TEXT,composer TEXT,downloadURL TEXT,previewURL TEXT,localUrl TEXT,isPurchased INTEGER,publishDate INTEGER,duration INTEGER,size INTEGER,keyId INTEGER);")
                .getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("name", "rain");
        // 7 in the old unit must read back as 7000000, a factor of one million.
        row.put("duration", 7);
        old.insert("SoundClip", null, row);
        // Closed before DatabaseHelper opens the same file, so the upgrade from 3.0 runs on that
        // open.
        old.close();

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT duration FROM SoundClip WHERE name=?", new String[]{"rain"})) {
            assertTrue(c.moveToFirst());
            assertEquals(7000000L, c.getLong(0));
        }
        db.close();
    }

    @Test
    public void upgradeFrom212AddsSoundClipTable() {
        new OldHelper(context, (2 << 16) | 12,
                "CREATE TABLE NoticeCache (_id INTEGER PRIMARY KEY AUTOINCREMENT,Nindex BIGINT,JsonString TEXT);")
                .getWritableDatabase().close();

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertTrue(hasTable(db, "SoundClip"));
        // The 2.12 step itself is not run again.
        assertFalse(hasTable(db, "WebStoreItem"));
        db.close();
    }

    @Test
    public void downgradeBelowEveryStepDropsAllMigratedTables() {
        // Leaves the file at DatabaseHelper's current version with every table, so that the open
        // at 2.0 below is a downgrade.
        new DatabaseHelper(context).getWritableDatabase().close();

        // Opening at 2.0 below the file's version makes SQLite call onDowngrade, which is
        // forwarded here to a fresh DatabaseHelper.
        SQLiteDatabase db = new OldHelper(context, 2 << 16) {
            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                new DatabaseHelper(RuntimeEnvironment.getApplication()).onDowngrade(db, oldVersion, newVersion);
            }
        }.getWritableDatabase();
        assertFalse(hasTable(db, "SoundClip"));
        assertFalse(hasTable(db, "WebStoreItem"));
        assertFalse(hasTable(db, "WebStoreSubItem"));
        // NoticeCache is kept, so the downgrade removes only the tables the migration steps add.
        assertTrue(hasTable(db, "NoticeCache"));
        db.close();
    }
}

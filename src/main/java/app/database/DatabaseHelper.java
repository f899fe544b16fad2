package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to create and migrate the database with different versions.
 * To upgrade/downgrade the database, increment the version passed to the constructor
 * and register a migration that defines how to upgrade/downgrade. The upgrading will be ordered
 * from the oldest version to the newest, while downgrading will be ordered from the newest to the
 * oldest.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Upgrades walk this list front to back and downgrades back to front, so entries have to be
     * added in ascending version order.
     */
    public List<Pair<Integer, Migration>> migrations = new ArrayList<>();

    public DatabaseHelper(Context context) {
        // version 3.1, encoded as major << 16 | minor
        super(context, "more.sqlite", null, 196609);
        // Migrations are registered before any connection is opened, because onUpgrade and
        // onDowngrade read this list when the first getReadableDatabase or getWritableDatabase
        // call finds an older or newer stored version.
        registerMigrations();
    }

    public static String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // begin a database transaction
        db.beginTransaction();

        try {
            Log.i(TAG, "Creating schema.");

            // create tables
            createTables(db);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            // The transaction is not marked successful on this path, so endTransaction rolls back
            // every table created so far.
            Log.e(TAG, "Exception: " + e.getMessage());
        } finally {
            // end a database transaction
            Log.i(TAG, "End transaction.");
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);

        // Example: a downgrade from 196609 (3.1) to 131084 (2.12) first undoes the duration
        // scaling, then drops SoundClip, and keeps the web store tables, because 131084 is not
        // greater than newVersion.
        for (int i = migrations.size() - 1; i >= 0; i--) {
            Pair<Integer, Migration> pair = migrations.get(i);
            int version = pair.first;
            if (version > newVersion && version <= oldVersion) {
                Migration migration = pair.second;
                migration.downgrade(db);
            }
        }

        Log.d(TAG, "Downgrading done.");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

        Log.i(TAG, "Open database");
        super.onOpen(db);
        // These statements favour speed over durability: with synchronous OFF and the journal kept
        // in memory, writes are not flushed to disk before they return. Each cursor is closed
        // right away because only the side effect is needed.
        db.rawQuery("PRAGMA synchronous = OFF;", null).close();
        db.rawQuery("PRAGMA journal_mode = MEMORY;", null).close();
        db.rawQuery("PRAGMA temp_store = MEMORY;", null).close();
        db.rawQuery("PRAGMA cache_size = 20000;", null).close();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        for (int i = 0; i < migrations.size(); i++) {
            Pair<Integer, Migration> pair = migrations.get(i);
            int version = pair.first;
            // Example: an upgrade from 131084 (2.12) to 196609 (3.1) skips the web store entry,
            // creates SoundClip at 196608, then scales durations at 196609.
            if (version > oldVersion && version <= newVersion) {
                Migration migration = pair.second;
                migration.upgrade(db);
            }
        }

        Log.d(TAG, "Upgrading done.");
    }

    public final void createTables(SQLiteDatabase db) {
        // These statements duplicate the CREATE statements in the migrations below; a schema
        // change has to go both here and into a new migration.
        db.execSQL("CREATE TABLE NoticeCache (_id INTEGER PRIMARY KEY AUTOINCREMENT,Nindex BIGINT,JsonString TEXT);");
        db.execSQL("CREATE TABLE WebStoreItem (_id INTEGER PRIMARY KEY AUTOINCREMENT,tid TEXT,guid TEXT,pid TEXT,type TEXT,title TEXT,description TEXT,folder_path TEXT,timestamp BIGINT,is_new INTEGER,is_try INTEGER,is_active INTEGER,UNIQUE (tid,pid));");
        db.execSQL("CREATE TABLE WebStoreSubItem (_id INTEGER PRIMARY KEY AUTOINCREMENT,guid TEXT,parent_tid TEXT,type TEXT,title TEXT,description TEXT,folder_path TEXT,timestamp BIGINT,is_new INTEGER,is_try INTEGER,is_active INTEGER,UNIQUE (guid));");
        db.execSQL("CREATE TABLE SoundClip (_id INTEGER PRIMARY KEY AUTOINCREMENT,type INTEGER,name TEXT,categoryId TEXT,category TEXT,label TEXT,composer TEXT,downloadURL TEXT,previewURL TEXT,localUrl TEXT,isPurchased INTEGER,publishDate INTEGER,duration INTEGER,size INTEGER,keyId INTEGER);");
    }

    public final void registerMigrations() {
        final Migration webStoreMigration = new Migration() {
            @Override
            public void upgrade(SQLiteDatabase db) {
                Log.d(getTag(), "Create web store item table.");
                db.execSQL("CREATE TABLE WebStoreItem (_id INTEGER PRIMARY KEY AUTOINCREMENT,tid TEXT,guid TEXT,pid TEXT,type TEXT,title TEXT,description TEXT,folder_path TEXT,timestamp BIGINT,is_new INTEGER,is_try INTEGER,is_active INTEGER,UNIQUE (tid,pid));");
                db.execSQL("CREATE TABLE WebStoreSubItem (_id INTEGER PRIMARY KEY AUTOINCREMENT,guid TEXT,parent_tid TEXT,type TEXT,title TEXT,description TEXT,folder_path TEXT,timestamp BIGINT,is_new INTEGER,is_try INTEGER,is_active INTEGER,UNIQUE (guid));");
            }

            @Override
            public void downgrade(SQLiteDatabase db) {
                Log.d(getTag(), "Drop web store item table.");
                db.execSQL("DROP TABLE IF EXISTS WebStoreItem");
                db.execSQL("DROP TABLE IF EXISTS WebStoreSubItem");
            }
        };

        // 2 << 16 | 12 = 131084.
        migrations.add(new Pair<>(migrationVersion(2, 12), webStoreMigration));

        final Migration soundClipMigration = new Migration() {
            @Override
            public void upgrade(SQLiteDatabase db) {
                Log.d(getTag(), "Create sound clip item table.");
                db.execSQL("CREATE TABLE SoundClip (_id INTEGER PRIMARY KEY AUTOINCREMENT,type INTEGER,name TEXT,categoryId TEXT,category TEXT,label TEXT,composer TEXT,downloadURL TEXT,previewURL TEXT,localUrl TEXT,isPurchased INTEGER,publishDate INTEGER,duration INTEGER,size INTEGER,keyId INTEGER);");
            }

            @Override
            public void downgrade(SQLiteDatabase db) {
                Log.d(getTag(), "Drop sound clip item table.");
                db.execSQL("DROP TABLE IF EXISTS SoundClip");
            }
        };

        migrations.add(new Pair<>(migrationVersion(3, 0), soundClipMigration));

        final Migration soundClipDurationMigration = new Migration() {
            @Override
            public void upgrade(SQLiteDatabase db) {


                // Multiplies each stored duration by one million. The downgrade divides it back;
                // integer division leaves values that were upgraded here exactly as they were.
                db.execSQL("UPDATE SoundClip SET duration = duration * 1000000");

                Log.d("QQ","DB upgrade");
            }

            @Override
            public void downgrade(SQLiteDatabase db) {
                db.execSQL("UPDATE SoundClip SET duration = duration / 1000000");
            }
        };

        // 196609, equal to the version passed to the constructor, so this is the newest step.
        migrations.add(new Pair<>(migrationVersion(3, 1), soundClipDurationMigration));

    }

    /**
     * Major goes in the upper bits and minor in the low 16, so packed versions sort by major and
     * then by minor; a minor of 65536 or more would spill into the major part.
     */
    public final int migrationVersion(int major, int minor) {
        return major << 16 | minor;
    }

    /**
     * A downgrade is expected to reverse its own upgrade, since onDowngrade replays the steps
     * backwards.
     */
    public interface Migration {
        void upgrade(SQLiteDatabase db);

        void downgrade(SQLiteDatabase db);
    }
}

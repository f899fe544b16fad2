/*
 * Lists the SoundClip column names except _id, in the order createTables declares them, built on
 * first request and then shared.
 */
package app.database;

import android.provider.BaseColumns;

public final class SoundClipColumns implements BaseColumns {
    public static String[] columns;

    public static String[] getColumns() {
        // This lazy setup is not synchronized: concurrent first calls may each build an equal
        // array, and the last write is kept.
        if (columns == null) {
            columns = new String[]{
                    "type",
                    "name",
                    "categoryId",
                    "category",
                    "label",
                    "composer",
                    "downloadURL",
                    "previewURL",
                    "localUrl",
                    "isPurchased",
                    "publishDate",
                    "duration",
                    "size",
                    "keyId",
            };
        }

        return columns;
    }
}

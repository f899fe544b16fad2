/*
 * Lists the WebStoreSubItem column names except _id, in table declaration order, built on first
 * request.
 */
package app.database;

import android.provider.BaseColumns;

public final class WebStoreSubItemColumns implements BaseColumns {
    public static String[] columns;

    public static String[] getColumns() {
        // The array is built only once; every caller shares that instance.
        if (columns == null) {
            columns = new String[]{
                    "guid",
                    "parent_tid",
                    "type",
                    "title",
                    "description",
                    "folder_path",
                    "timestamp",
                    "is_new",
                    "is_try",
                    "is_active",
            };

        }

        return columns;
    }
}

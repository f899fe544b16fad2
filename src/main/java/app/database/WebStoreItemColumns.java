/*
 * Lists the WebStoreItem column names except _id, in table declaration order, built on first
 * request and then shared.
 */
package app.database;

import android.provider.BaseColumns;

public final class WebStoreItemColumns implements BaseColumns {
    public static String[] columns;

    public static String[] getColumns() {
        // Every caller receives the same array instance, so changing an element changes it for all
        // later queries.
        if (columns == null) {
            columns = new String[]{
                    "tid",
                    "guid",
                    "pid",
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

/*
 * Builds once and then caches the NoticeCache data column names, with _id left out.
 */
package app.database;

import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class NoticeCacheColumns implements BaseColumns {
    public static String[] columns;

    public static String[] getColumns() {
        // Later calls return the same array, so any change a caller makes to it is seen by every
        // other caller.
        if (columns != null) return columns;

        List<String> columns = new ArrayList<>();
        columns.add("Nindex");
        columns.add("JsonString");

        NoticeCacheColumns.columns = columns.toArray(new String[columns.size()]);

        return NoticeCacheColumns.columns;
    }
}

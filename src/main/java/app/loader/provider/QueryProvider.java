package app.loader.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.loader.callback.LoadCallback;
import app.loader.request.ListRequest;
import app.loader.request.MapRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data provider of requests.
 */
public interface QueryProvider {

    Uri getContentUri();

    String[] dataColumns(String[] projection);

    String[] bucketColumns(String[] projection);

    /**
     * In the shown providers this returns null when projection is null, keeping the "all
     * columns" meaning of a null projection.
     */
    String[] mergeColumns(String[] projection, String[] extraColumns);

    void loadPath(String path, MapRequest request);

    MapRequest newMapRequest();

    ListRequest newListRequest();

    MapRequest applyArgs(MapRequest request, String[] proj, String selection, String[] args);

    MapRequest filterByPath(String path, MapRequest request);

    MapRequest filterByFolder(String folder, MapRequest request);

    /** The resolver the queries go through (MediaProvider's). */
    ContentResolver getContentResolver();

    /**
     * Runs the request's query on the calling thread and hands every row to its listener as a
     * column -> value map: onStart, onCursor, one onUpdate a row, then onResult with all rows.
     * A failed query reaches onError.
     */
    default void loadMap(MapRequest request) {
        LoadCallback<Map<String, String>> listener = request.listener;
        if (listener != null) listener.onStart();
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(request.uri, request.projection, request.selection,
                request.selectionArgs, request.sortOrder, request.cancellationSignal)) {
            int total = cursor == null ? 0 : cursor.getCount();
            if (listener != null) listener.onCursor(total, cursor);
            while (cursor != null && cursor.moveToNext()) {
                Map<String, String> row = rowOf(cursor);
                rows.add(row);
                if (listener != null) listener.onUpdate(total, rows.size() - 1, row);
            }
        } catch (RuntimeException e) {
            if (listener != null) listener.onError(e);
            return;
        }
        if (listener != null) listener.onResult(rows);
    }

    /** The same query as loadMap. */
    default void loadRequest(MapRequest request) {
        loadMap(request);
    }

    /**
     * Runs the request's query and groups the rows by the key each one gives, groups in the order
     * their first row came: one onUpdate a group, then onResult with all groups.
     */
    default void loadGroups(ListRequest request, GroupKey key) {
        LoadCallback<List<Map<String, String>>> listener = request.listener;
        if (listener != null) listener.onStart();
        Map<String, List<Map<String, String>>> groups = new LinkedHashMap<>();
        try (Cursor cursor = getContentResolver().query(request.uri, request.projection, request.selection,
                request.selectionArgs, request.sortOrder, request.cancellationSignal)) {
            if (listener != null) listener.onCursor(cursor == null ? 0 : cursor.getCount(), cursor);
            while (cursor != null && cursor.moveToNext()) {
                groups.computeIfAbsent(key.of(cursor), k -> new ArrayList<>()).add(rowOf(cursor));
            }
        } catch (RuntimeException e) {
            if (listener != null) listener.onError(e);
            return;
        }
        List<List<Map<String, String>>> result = new ArrayList<>(groups.values());
        for (int i = 0; listener != null && i < result.size(); i++) {
            listener.onUpdate(result.size(), i, result.get(i));
        }
        if (listener != null) listener.onResult(result);
    }

    /** Groups by one column's value; rows without one share the group nullKey. */
    default void loadGrouped(ListRequest request, String column, String nullKey) {
        loadGroups(request, cursor -> {
            int index = cursor.getColumnIndex(column);
            String value = index < 0 ? null : cursor.getString(index);
            return value == null ? nullKey : value;
        });
    }

    /** The current row as column name -> string value (null for a NULL or a blob). */
    static Map<String, String> rowOf(Cursor cursor) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.put(cursor.getColumnName(i),
                    cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i));
        }
        return row;
    }

    /** The group a row belongs to. */
    interface GroupKey {
        String of(Cursor cursor);
    }
}

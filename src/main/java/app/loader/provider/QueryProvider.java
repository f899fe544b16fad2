package app.loader.provider;

import android.net.Uri;

import app.loader.request.ListRequest;
import app.loader.request.MapRequest;

/**
 * Data provider of requests.
 */
public interface QueryProvider {

    Uri getContentUri();

    String[] dataColumns(String[] projection);

    String[] bucketColumns(String[] projection);

    /**
     * In the shown providers this returns null when a is null, keeping the "all columns" meaning
     * of a null projection.
     */
    String[] mergeColumns(String[] a, String[] b);

    void loadPath(String path, MapRequest request);

    MapRequest newMapRequest();

    ListRequest newListRequest();

    MapRequest applyArgs(MapRequest request, String[] proj, String selection, String[] args);

    MapRequest filterByPath(String path, MapRequest request);

    MapRequest filterByFolder(String folder, MapRequest request);
}

/*
 * Shared implementations behind the media providers: widening projections, building requests
 * pointed at a provider's URI, and path or folder filters. Filters go through the provider's own
 * dataColumns and applyArgs, so each filter adds the data column and also ANDs a clause onto
 * whatever the request already selects.
 */
package app.loader.provider;

import android.provider.MediaStore;

import app.image.ArrayUtils;
import app.loader.request.ListRequest;
import app.loader.request.MapRequest;

public final class ProviderHelper {

    public static String[] dataColumns(QueryProvider p, String[] projection) {
        return p.mergeColumns(projection, new String[]{MediaStore.MediaColumns.DATA});
    }

    public static String[] bucketColumns(QueryProvider p, String[] projection) {
        return p.mergeColumns(projection, new String[]{MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME});
    }

    public static String[] mergeColumns(QueryProvider p, String[] projection, String[] extraColumns) {
        return (projection == null) ? null : ArrayUtils.union(projection, extraColumns, new String[1]);
    }

    public static MapRequest applyArgs(QueryProvider p, MapRequest request, String[] proj, String selection, String[] args) {
        boolean firstTime = request.selection == null;
        // The new clause goes first, so its arguments must come before the old ones, which is why
        // args is passed to concat ahead of oldArgs. With "_data = ?" and ["/a"] already set,
        // adding "x > ?" with ["5"] gives "(( x > ? ) AND ( _data = ? ))" with "5" bound before
        // "/a".
        String newSelection = firstTime ? selection : "(( " + selection + " ) AND ( " + request.selection + " ))";
        String[] oldArgs = request.selectionArgs;
        String[] newArgs = firstTime ? args : ArrayUtils.concat(args, oldArgs, new String[1]);
        // The projection is replaced, not merged; the filters here pass one already widened by
        // dataColumns.
        request.projection = proj;
        request.selection = newSelection;  // merge with all selection.
        request.selectionArgs = newArgs;   // merge with all selection.
        return request;
    }

    public static MapRequest newMapRequest(QueryProvider p) {
        final MapRequest request = new MapRequest();
        request.uri = p.getContentUri();
        return request;
    }

    public static ListRequest newListRequest(QueryProvider p) {
        final ListRequest request = new ListRequest();
        request.uri = p.getContentUri();
        return request;
    }

    public static MapRequest filterByFolder(QueryProvider p, String path, MapRequest request) {
        final String glob = escapeGlob(path);
        final String[] args  = {path + "/%",glob + "/*/*",glob + "/*"};
        final String[] project = p.dataColumns(request.projection);
        // LIKE ignores case and reads '_' and '%' in a folder's name as wildcards; GLOB keeps the folder exact.
        return p.applyArgs(request, project, "( _data LIKE ? ) AND ( _data NOT GLOB ? ) AND ( _data GLOB ? )", args);
    }

    private static String escapeGlob(String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Wrapping a GLOB metacharacter in brackets makes it match itself, so "a*b" becomes
            // "a[*]b".
            if (c == '[' || c == '*' || c == '?') {
                sb.append('[').append(c).append(']');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static MapRequest filterByPath(QueryProvider p,String path, MapRequest request) {
        final String[] args  = {path};
        final String[] project = p.dataColumns(request.projection);
        return p.applyArgs(request, project, "_data = ?", args);
    }
}

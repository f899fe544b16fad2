/*
 * Binds the shared query logic to MediaStore's external video table. All building, filtering and
 * loading is delegated to ProviderHelper or to QueryProvider's defaults, passing this provider so
 * the helpers call back into its getContentUri and mergeColumns.
 */
package app.loader.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import d.e.a.base.MediaProvider;
import app.loader.request.ListRequest;
import app.loader.request.MapRequest;

/**
 * Provider for videos in MediaStore.
 */
public class VideoProvider extends MediaProvider implements QueryProvider {

    public VideoProvider(Context context) {
        super(context);
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * A path that matches no row still completes: the listener gets onStart, then onCursor with a
     * total of zero, then onResult with an empty list.
     */
    @Override
    public void loadPath(String path, MapRequest request) {
        loadMap(filterByPath(path, request));
    }

    @Override
    public MapRequest applyArgs(MapRequest request, String[] proj, String selection, String[] args) {
        return ProviderHelper.applyArgs(this, request, proj, selection, args);
    }

    @Override
    public MapRequest newMapRequest() {
        return ProviderHelper.newMapRequest(this);
    }

    @Override
    public String[] mergeColumns(String[] projection, String[] extraColumns) {
        return ProviderHelper.mergeColumns(this, projection, extraColumns);
    }

    @Override
    public ListRequest newListRequest() {
        return ProviderHelper.newListRequest(this);
    }

    @Override
    public String[] bucketColumns(String[] projection) {
        return ProviderHelper.bucketColumns(this, projection);
    }

    @Override
    public MapRequest filterByPath(String path, MapRequest request) {
        return ProviderHelper.filterByPath(this, path, request);
    }

    /**
     * Keeps only files directly inside folder, not those in its subfolders. The filter is ANDed
     * with any selection already on the request.
     */
    @Override
    public MapRequest filterByFolder(String folder, MapRequest request) {
        return ProviderHelper.filterByFolder(this, folder, request);
    }

    @Override
    public String[] dataColumns(String[] projection) {
        return ProviderHelper.dataColumns(this, projection);
    }
}

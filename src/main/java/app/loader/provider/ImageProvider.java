/*
 * Binds the shared query logic to MediaStore's external images table. Every request built,
 * filtered or run here goes through ProviderHelper with this provider, so the URI returned by
 * getContentUri decides which table the requests target.
 */
package app.loader.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import d.e.a.base.MediaProvider;
import app.loader.request.ListRequest;
import app.loader.request.MapRequest;

/**
 * Provider for images in MediaStore.
 */
public class ImageProvider extends MediaProvider implements QueryProvider {
    public ImageProvider(Context context) {
        super(context);
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Narrows the request to the row whose data column equals path exactly, then runs it on the
     * calling thread. Results and errors arrive only through the request's listener.
     */
    @Override
    public void loadPath(String path, MapRequest request) {
        loadMap(filterByPath(path, request));
    }

    @Override
    public MapRequest applyArgs(MapRequest request, String[] proj, String selection, String[] args) {
        return ProviderHelper.applyArgs(this, request, proj, selection, args);
    }

    /**
     * The new request carries only the images URI; its selection, projection and listener start
     * unset.
     */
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

    @Override
    public MapRequest filterByFolder(String folder, MapRequest request) {
        return ProviderHelper.filterByFolder(this, folder, request);
    }

    @Override
    public String[] dataColumns(String[] projection) {
        return ProviderHelper.dataColumns(this, projection);
    }
}

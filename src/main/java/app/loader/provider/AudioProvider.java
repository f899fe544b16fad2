/*
 * Queries audio files in MediaStore's external audio table and can also group them by the folder
 * that contains them. Every QueryProvider method delegates to ProviderHelper with this provider,
 * so column merging, selection chaining and path filters act the same as for images and videos.
 * Only the content URI differs.
 */
package app.loader.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import d.e.a.base.MediaProvider;
import app.loader.request.ListRequest;
import app.loader.request.MapRequest;

import java.io.File;

public class AudioProvider extends MediaProvider implements QueryProvider {
    public AudioProvider(Context context) {
        super(context);
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Forces the data column into a non-null projection so the key lambda can read each row's
     * path, then lets loadGroups run the query and report one group per folder.
     */
    public void loadFolders(ListRequest request) {
        request.projection = dataColumns(request.projection);
        // Group rows by the folder that holds the file.
        loadGroups(request, cursor -> {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // "/sdcard/Music/a.mp3" gives "/sdcard/Music". A bare name such as "a.mp3" has no
            // parent and falls into the "_null" group, as does a row with no path.
            if (path != null) path = new File(path).getParent();
            if (path == null) return "_null";
            return path;
        });
    }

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

    @Override
    public MapRequest filterByFolder(String folder, MapRequest request) {
        return ProviderHelper.filterByFolder(this, folder, request);
    }

    @Override
    public String[] dataColumns(String[] projection) {
        return ProviderHelper.dataColumns(this, projection);
    }
}

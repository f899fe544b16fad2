/*
 * Turns rows from the audio provider into MediaItemInfo and MusicItem objects and hands them to a
 * caller's LoadCallback. Each load method builds a request, sets its projection and attaches an
 * inner listener that converts each row through buildImage or buildAlbum, keeps the built items in
 * its own list, forwards start, cursor and error as they come, and on onResult hands over that
 * list instead of the raw rows. Row conversion, record lookup, dimensions and projection are all
 * delegated to MediaRecordMapper with this loader passed in. Albums are renamed after the last
 * part of their path and sorted by name before the final result.
 */
package app.gallery.source;

import android.content.Context;
import android.database.Cursor;

import app.loader.callback.CallbackNotifier;
import app.loader.callback.LoadCallback;
import app.loader.provider.AudioProvider;
import app.loader.request.ListRequest;
import app.loader.request.MapRequest;
import app.music.MediaItemInfo;
import app.music.MusicItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * CLASS NOTE:
 * Image Store + Cursor Loader
 * Version: 2
 */
public class AudioStoreLoader extends AudioProvider implements MediaSource {

    /**
     * The context goes straight to the provider; this class keeps no fields of its own between
     * loads.
     */
    public AudioStoreLoader(Context ctx) {
        super(ctx);
    }

    // Collects the loaded images and returns the first one, or null if there is none.
    public MediaItemInfo loadFirstImage(String albumPath) {
        // Filled only from onUpdate and read right after loadImages returns, so only items
        // delivered before that return count; if none arrived by then the result is null.
        List<MediaItemInfo> mList = new ArrayList<>();
        this.loadImages(albumPath, new LoadCallback<>() {
            // Result, error, start and cursor events are not used here; each is passed to
            // CallbackNotifier together with this callback.
            @Override
            public void onResult(List<MediaItemInfo> list) { CallbackNotifier.notifyResult(this, list);}

            @Override
            public void onUpdate(int total, int index, MediaItemInfo result) {
                mList.add(result);
            }

            @Override
            public void onError(Exception e) { CallbackNotifier.notifyError(this, e);}

            @Override
            public void onStart() { CallbackNotifier.notifyStart(this);}

            @Override
            public void onCursor(int totalAvailable, Cursor c) { CallbackNotifier.notifyCursor(this, totalAvailable, c);}
        });
        return mList.isEmpty() ? null : mList.get(0);
    }

    public void loadImages(String albumPath, LoadCallback<MediaItemInfo> mCallback) {
        // A map request reports one Map per row, which onUpdate turns into one MediaItemInfo.
        MapRequest mRequest = newMapRequest();
        mRequest.projection = getProjection();
        mRequest.listener = new LoadCallback<>() {
            // Each call makes a new listener with its own list, so every load starts empty; this
            // list, not the raw rows, is what the caller's onResult receives.
            public List<MediaItemInfo> mMediaItems = new ArrayList<>();

            @Override
            public void onStart() {
                // mCallback may be null; the listener then still builds and collects items but
                // reports nothing.
                if (mCallback != null) mCallback.onStart();
            }

            @Override
            public void onCursor(int totalAvailable, Cursor cr) {
                if (mCallback != null) mCallback.onCursor(totalAvailable, cr);
            }

            @Override
            public void onError(Exception e) {
                if (mCallback != null) mCallback.onError(e);
            }

            @Override
            public void onUpdate(int packSize, int pos, Map<String, String> mData) {
                // The row is converted before the caller hears of it, so the caller's onUpdate
                // gets the built item with packSize and pos passed through unchanged.
                MediaItemInfo mMediaItem = buildImage(mData);
                mMediaItems.add(mMediaItem);
                if (mCallback != null) mCallback.onUpdate(packSize, pos, mMediaItem);
            }

            @Override
            public void onResult(List<Map<String, String>> list) {
                // The raw row list is ignored; mMediaItems holds every item built in onUpdate, in
                // arrival order.
                if (mCallback != null) mCallback.onResult(mMediaItems);
            }
        };
        // loadPath scopes the request to albumPath, whereas loadImagesWithSelection uses
        // filterByFolder and loadRequest.
        loadPath(albumPath, mRequest);
    }

    public void loadAlbums(LoadCallback<MusicItem> mCallback) {
        // A list request reports a whole list of row maps per album in each onUpdate.
        ListRequest mRequest = newListRequest();
        // Albums are built from rows carrying only the _data and album_id columns.
        mRequest.projection = new String[]{"_data", "album_id"};
        mRequest.listener = new LoadCallback<>() {
            public List<MusicItem> mAlbums = new ArrayList<>();

            @Override
            public void onStart() {
                if (mCallback != null) mCallback.onStart();
            }

            @Override
            public void onCursor(int totalAvailable, Cursor cr) {
                if (mCallback != null) mCallback.onCursor(totalAvailable, cr);
            }

            @Override
            public void onError(Exception e) {
                if (mCallback != null) mCallback.onError(e);
            }

            @Override
            public void onUpdate(int total, int index, List<Map<String, String>> mData) {
                // The album is renamed right after it is built, so the caller's onUpdate already
                // sees the file-name form of the name.
                MusicItem mItem = withFileName(buildAlbum(mData), mData);
                mAlbums.add(mItem);
                if (mCallback != null) mCallback.onUpdate(total, index, mItem);
            }

            @Override
            public void onResult(List<List<Map<String, String>>> mCollections) {
                // Sorting runs only here, after all updates, and sorts the list in place: onUpdate
                // reports albums in load order, onResult in name order.
                Collections.sort(mAlbums, this::compareNames);
                if (mCallback != null) mCallback.onResult(mAlbums);
            }

            private int compareNames(MusicItem lhs, MusicItem rhs) {
                return compareStrings(lhs.getNameField(), rhs.getNameField(), true);
            }

            // Names the album after the last part of its path.
            private MusicItem withFileName(MusicItem mItem, List<Map<String, String>> mObjects) {
                // Example: a path of /storage/Music/Rock gives the name Rock; a null path becomes
                // "" and so gives an empty name.
                String mPath = mItem.getPathField();
                mPath = mPath == null ? "" : mPath;

                File mFileData = new File(mPath);
                mItem.setName(mFileData.getName());
                return mItem;
            }


        };
        // loadFolders carries out the grouped request with the listener above.
        loadFolders(mRequest);
    }

    public void loadImagesWithSelection(String albumPath, String sortOrder, LoadCallback<MediaItemInfo> mCallback) {
        MapRequest mRequest = newMapRequest();
        // The caller's sortOrder goes into the request as given.
        mRequest.sortOrder = sortOrder;
        mRequest.projection = getProjection();
        mRequest.listener = new LoadCallback<>() {
            public List<MediaItemInfo> imageList = new ArrayList<>();

            @Override
            public void onStart() {
                if (mCallback != null) mCallback.onStart();
            }

            @Override
            public void onCursor(int totalAvailable, Cursor cr) {
                if (mCallback != null) mCallback.onCursor(totalAvailable, cr);
            }

            @Override
            public void onError(Exception e) {
                if (mCallback != null) mCallback.onError(e);
            }


            @Override
            public void onUpdate(int packSize, int pos, Map<String, String> mData) {
                MediaItemInfo mMediaItem = buildImage(mData);
                imageList.add(mMediaItem);
                if (mCallback != null) mCallback.onUpdate(packSize, pos, mMediaItem);

            }

            @Override
            public void onResult(List<Map<String, String>> mCollection) {
                if (mCallback != null) mCallback.onResult(imageList);
            }
        };
        // filterByFolder narrows the request to albumPath before loadRequest runs it.
        loadRequest(filterByFolder(albumPath, mRequest));
    }


    @Override
    public MusicItem buildAlbum(List<Map<String, String>> collection) {
        // This and the other overrides below delegate to MediaRecordMapper with this loader as the
        // first argument.
        return MediaRecordMapper.buildAlbum(this, collection);
    }

    @Override
    public MediaItemInfo buildImage(Map<String, String> data) {
        return MediaRecordMapper.buildImage(this, data);
    }

    @Override
    public long getVersion() {
        return 2;
    }

    @Override
    public Map<String, String> queryRecord(String path) {
        return MediaRecordMapper.queryRecord(this, path);
    }

    @Override
    public void fillDimensions(MediaItemInfo item) {
        MediaRecordMapper.fillDimensions(this, item);
    }

    @Override
    public String[] getProjection() {
        return MediaRecordMapper.getProjection(this);
    }
}

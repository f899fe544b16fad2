/*
 * Static helpers that turn store rows, given as maps from column name to string, into MusicItem
 * albums and MediaItemInfo images, reading numbers through the MediaSource passed in. buildImage
 * ends by calling back into source.fillDimensions, which for a version 0 source reads the image
 * bounds from the file. queryRecord runs a request through source.loadPath and keeps the first row
 * of its result.
 */
package app.gallery.source;

import android.database.Cursor;
import android.graphics.BitmapFactory;

import app.image.BitmapProcessor;
import app.loader.callback.CallbackNotifier;
import app.loader.callback.LoadCallback;
import app.loader.request.MapRequest;
import app.music.MediaItemInfo;
import app.music.MusicItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MediaRecordMapper {

    /**
     * Only the first row supplies the name, folder and album value, and an empty collection yields
     * a MusicItem with nothing set. For a first _data of /pics/trip/a.jpg the path is /pics/trip;
     * a missing _data gives the path "".
     */
    public static MusicItem buildAlbum(MediaSource source, List<Map<String, String>> collection) {
        MusicItem mItem = new MusicItem();
        if (collection.size() > 0) {
            Map<String, String> cur = collection.get(0);
            String mData = cur.get("_data");
            String mPath = mData != null ? new File(mData).getParent() : "";
            mItem.setName(cur.get("bucket_display_name"));
            mItem.setPath(mPath);
            mItem.setCount(collection.size());
            mItem.setAlbum(mData);
        }
        return mItem;
    }

    public static MediaItemInfo buildImage(MediaSource source, Map<String, String> data) {
        MediaItemInfo mItem = new MediaItemInfo();
        mItem.setMediaType(source.getVersion());
        mItem.setMediaId(source.getLong(data.get("_id")));
        mItem.setArtist(data.get("mime_type"));
        mItem.setTrimStart(source.getLong(data.get("_size")));
        mItem.setRotation(source.getIntOr(data.get("orientation"), -1));
        // The stored value is multiplied by 1000, so 5 becomes 5000; the duration column below is
        // scaled the same way.
        mItem.setDateAdded(source.getLong(data.get("date_modified")) * 1000L);
        mItem.setFilePath(data.get("_data"));
        mItem.setAlbum(data.get("bucket_display_name"));
        mItem.setWidth(source.getInt(data.get("width")));
        mItem.setHeight(source.getInt(data.get("height")));
        mItem.setTitle(data.get("_display_name"));
        mItem.setSize(source.getLong(data.get("duration")) * 1000);
        // Called last so that it sees the width and height just read and can replace them.
        source.fillDimensions(mItem);
        return mItem;
    }

    // Version 0 sources read missing dimensions from the file itself.
    public static void fillDimensions(MediaSource source, MediaItemInfo item) {
        if (source.getVersion() == 0 && (item.getWidth() == 0 || item.getHeight() == 0)) {
            // Both dimensions are overwritten from the decoded bounds, even when only one of them
            // was zero.
            BitmapFactory.Options o = new BitmapProcessor().decodeFileBounds(item.getFilePath());
            item.setWidth(o.outWidth);
            item.setHeight(o.outHeight);
        }
    }

    public static Map<String, String> queryRecord(MediaSource source, String path) {
        // A list holds the row because the anonymous listener can only capture effectively final
        // locals.
        final List<Map<String, String>> rows = new ArrayList<>();
        MapRequest mRequest = source.newMapRequest();
        mRequest.projection = source.getProjection();
        mRequest.listener = new LoadCallback<>() {
            @Override
            public void onResult(List<Map<String, String>> collection) {
                // Only onResult keeps data, and only its first row, while onUpdate rows go to
                // CallbackNotifier; the method returns null if nothing was added by the time
                // loadPath returns.
                if (collection.size() > 0) {
                    rows.add(collection.get(0));
                }
            }

            @Override
            public void onUpdate(int totalAvailable, int pos, Map<String, String> data) {
                CallbackNotifier.notifyUpdate(this, totalAvailable, pos, data);
            }

            @Override
            public void onError(Exception e) {
                CallbackNotifier.notifyError(this, e);
            }

            @Override
            public void onStart() {
                CallbackNotifier.notifyStart(this);
            }

            @Override
            public void onCursor(int totalAvailable, Cursor cr) {
                CallbackNotifier.notifyCursor(this, totalAvailable, cr);
            }
        };
        source.loadPath(path, mRequest);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static String[] getProjection(MediaSource source) {
        return null;
    }
}

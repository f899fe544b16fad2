/*
 * Helpers that turn MediaItemInfo entries into MediaStore content URIs, thumbnail descriptors and
 * album-art URIs, and that copy probed MediaInfo values onto items. Throughout, media type 1 means
 * video and 2 means audio. Any other value selects the image collection when building or looking
 * up URIs. The app context from App supplies the ContentResolver and the store loaders for every
 * query. queryMediaUri resolves a file path to a row id through a loader and then reuses
 * buildMediaUri, which openThumbnail relies on.
 */
package app.music;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.en.creative.video.editing.App;

import app.capability.CapabilityDetector;
import app.capability.MediaInfo;
import app.gallery.source.VideoStoreLoader;
import app.gallery.source.AudioStoreLoader;
import app.gallery.source.LegacyImageStoreLoader;
import app.gallery.source.MediaSource;

import java.io.FileNotFoundException;

public class ItemInfo {
    public static final Uri IMAGE_URI;
    public static final Uri VIDEO_URI;
    public static final Uri AUDIO_URI;
    public static final Uri ALBUM_ART_URI;

    static {
        IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    }

    /**
     * Checks the raw stored width and height; rotation is not applied before asking
     * CapabilityDetector.
     */
    public static boolean hasValidDimensions(MediaItemInfo item) {
        return CapabilityDetector.canEncodeResolution(item.getWidth(), item.getHeight());
    }

    public static Uri buildAlbumArtUri(long mediaType, long albumId) {
        Uri empty = Uri.EMPTY;
        if (mediaType == 2) {
            return Uri.withAppendedPath(ALBUM_ART_URI, albumId + "");
        } else {
            return empty;
        }
    }

    public static Uri getAlbumArtUri(MediaItemInfo item) {
        // The album id is looked up only for audio, so other types never touch the
        // ContentResolver. If the lookup fails, the -1 result produces an albumart/-1 URI.
        long albumId = item.getMediaType() == 2 ? queryAlbumId(item.getMediaId()) : -1;
        return buildAlbumArtUri(item.getMediaType(), albumId);
    }

    /**
     * Reads ALBUM_ID from the first row of the audio item's URI. A null cursor or no rows gives
     * -1, and try-with-resources closes the cursor on every path.
     */
    private static long queryAlbumId(long mediaId) {
        try (Cursor cursor = App.getAppContext().getContentResolver().query(buildMediaUri(2, mediaId),
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return -1;
    }

    /**
     * Resolves the path to a MediaStore URI and opens it read-only. The caller owns the returned
     * descriptor and must close it; a missing entry gives null.
     */
    public static AssetFileDescriptor openThumbnail(long mediaType, String path) {
        ContentResolver contentResolver = App.getAppContext().getContentResolver();
        Uri queryMediaUri = queryMediaUri(mediaType, path);
        try {
            return contentResolver.openAssetFileDescriptor(queryMediaUri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFilePath(MediaItemInfo item) {
        if (item == null) {
            return "";
        }
        return item.getFilePath();
    }

    /**
     * A negative id gives Uri.EMPTY. Otherwise the id is appended to the collection for the type;
     * for example, (1, 42) gives the external video URI followed by "/42", and type 0 falls to the
     * image collection.
     */
    public static Uri buildMediaUri(long mediaType, long mediaId) {
        Uri empty = Uri.EMPTY;
        if (mediaId < 0) {
            return empty;
        }
        Uri baseUri = null;
        if (mediaType == 1) {
            baseUri = VIDEO_URI;
        } else if (mediaType == 2) {
            baseUri = AUDIO_URI;
        } else {
            baseUri = IMAGE_URI;
        }
        if (baseUri != null) {
            return Uri.withAppendedPath(baseUri, mediaId + "");
        }
        return empty;
    }

    /**
     * The loader matching the type looks up the record for this file path. Its "_id" value, held
     * as a String, is converted by getLong before being passed to buildMediaUri.
     */
    public static Uri queryMediaUri(long mediaType, String path) {
        MediaSource imageStoreLoader;
        Context appContext = App.getAppContext();
        if (mediaType == 1) {
            imageStoreLoader = new VideoStoreLoader(appContext);
        } else if (mediaType == 2) {
            imageStoreLoader = new AudioStoreLoader(appContext);
        } else {
            imageStoreLoader = new LegacyImageStoreLoader(appContext);
        }
        // mediastore中的id
        return buildMediaUri(mediaType, imageStoreLoader.getLong((String) imageStoreLoader.queryRecord(path).get("_id")));
    }

    /**
     * 根据媒体类型和id拼出mediastore中的URI
     */
    public static Uri getMediaUri(MediaItemInfo item) {
        // A null item yields Uri.EMPTY instead of throwing, the same empty result buildMediaUri
        // gives for a negative id.
        if (item == null) {
            return Uri.EMPTY;
        } else {
            return buildMediaUri(item.getMediaType(), item.getMediaId());
        }
    }

    /**
     * 按媒体类型把探测结果写入条目
     */
    public static MediaItemInfo applyEditParams(MediaItemInfo item, MediaInfo info) {
        long mediaType = item.getMediaType();
        // Types 0 and 1 both take the video path and type 2 the audio path; any other type is
        // returned unchanged.
        if ((mediaType == 1) || (mediaType == 0)) {
            return applyVideoParams(item, info);
        }
        if (mediaType == 2) {
            return applyAudioParams(item, info);
        }
        return item;
    }

    /**
     * 仅写入音频时长
     */
    public static MediaItemInfo applyAudioParams(MediaItemInfo item, MediaInfo info) {
        // The duration is stored in the size field, which MediaItemInfo.getDuration returns.
        long dur = info.durationUs;
        if (dur > 0) {
            item.setSize(dur);
        }
        return item;
    }

    /**
     * 写入宽、高、时长和旋转角度
     */
    public static MediaItemInfo applyVideoParams(MediaItemInfo item, MediaInfo info) {
        // Only positive values overwrite, so a zero from a failed probe keeps the existing width,
        // height and duration.
        if (info.width > 0) {
            item.setWidth(info.width);
        }

        if (info.height > 0) {
            item.setHeight(info.height);
        }

        if (info.durationUs > 0) {
            item.setSize(info.durationUs);
        }

        // Rotation 0 is accepted because it is a real angle; negative values, such as the item's
        // default of -1, are skipped.
        if (info.rotation >= 0) {
            item.setRotation(info.rotation);
        }

        return item;
    }
}

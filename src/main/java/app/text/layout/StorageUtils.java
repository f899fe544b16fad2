package app.text.layout;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.StatFs;

import com.en.creative.video.editing.App;

import app.audio.recorder.AppPreferences;

import java.io.File;

/**
 * Device facts that decide where and how the app works: free space, scoped storage and the
 * migration to it, whether a hardware decoder can take a video, and whether a partner app runs
 * on this device (cross promotion).
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** Bytes free for the app on the volume that holds path; 0 when it cannot be read. */
    public static long getAvailableBytes(String path) {
        try {
            File f = new File(path);
            while (f != null && !f.exists()) {
                f = f.getParentFile();
            }
            return f == null ? 0L : new StatFs(f.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }

    public static long getAvailableSpace(String path) {
        return getAvailableBytes(path);
    }

    /** The app keeps its files under scoped storage (App.useCustomStorage). */
    public static boolean isScopedStorageEnabled() {
        return App.useCustomStorage;
    }

    /**
     * Storage permission is still needed with scoped storage while the files of an earlier
     * version sit in the old shared folder and have not been moved yet.
     */
    public static boolean isScopedStorageRequired() {
        if (AppPreferences.getBoolean("ScopedStorageMigrateSucceed", false, App.getAppContext())) {
            return false;
        }
        return new File(App.getLegacyRootPath()).isDirectory();
    }

    /**
     * Software decoding when the caller asks for it, and also when no hardware decoder of this
     * device takes the video's type and size.
     */
    public static boolean preferSoftwareDecoder(MediaFormat format, boolean software) {
        if (software || format == null) {
            return software;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime == null || !format.containsKey(MediaFormat.KEY_WIDTH) || !format.containsKey(MediaFormat.KEY_HEIGHT)) {
            return false;
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isSoftwareOnly())) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                if (caps == null || caps.isSizeSupported(width, height)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The part of a decoded video texture to show, in texture coordinates: the whole texture,
     * since the decoders here hand over frames at their coded size and the display size is
     * applied by the surface handler.
     */
    public static RectF getCropRect(int textureWidth, int textureHeight, boolean holdFrame) {
        return new RectF(0f, 0f, 1f, 1f);
    }

    /**
     * The device's first H.264 encoder takes only widths or heights that are a multiple of 16
     * (its size alignment), so production rounds the output size down to one.
     */
    public static boolean hasEncoder16Limitation() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    return caps != null && (caps.getWidthAlignment() >= 16 || caps.getHeightAlignment() >= 16);
                }
            }
        }
        return false;
    }

    private static long totalMemory() {
        ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /** The partner ad-video app needs Android 7 or later. */
    public static boolean supportsAdDirector() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** ... and 3 GB of memory. */
    public static boolean meetsAdDirectorRequirement() {
        return totalMemory() >= 3L * 1024 * 1024 * 1024;
    }

    /** The partner video editor needs Android 5 or later. */
    public static boolean supportsPowerDirector() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

/*
 * Probes video, audio and image files for format, size, duration and rotation, decides whether
 * each one can be used, and keeps results in MediaInfoDatabase keyed by path. probe first returns
 * a stored MediaInfo when its size and modification stamps still match the file. Otherwise it
 * hands the path to the chosen MediaType constant, brackets video extraction with blacklist start
 * and end calls, then stamps and stores the new result. The MediaFormat getters let the probes
 * read optional keys with a default instead of failing on a null format or a missing key.
 */
package app.capability;

import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torletro.cesar.media.animationGIF.GifDecoder;
import com.torletro.media.CLMediaFormat;
import com.en.creative.video.editing.App;

import app.editor.codec.CodecHelper;
import app.image.BitmapProcessor;
import app.audio.recorder.IoUtils;
import app.music.ItemInfo;
import app.gallery.source.LegacyImageStoreLoader;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaProbe implements Logger2 {

    // Number of video files probed so far
    public static AtomicInteger videoProbeCount = new AtomicInteger(0);
    /**
     * Static Logger2 for code with no instance at hand; each method forwards to Logs with the
     * anonymous object itself as the source.
     */
    public static Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String prefix, long millis) {
            return Logs.formatTime(this, prefix, millis);
        }

        @Override
        public void logInfo(String msg) {
            Logs.logInfo(this, msg);
        }

        @Override
        public void logErrorFormatted(String msg, Object... args) {
            Logs.logErrorFormatted(this, msg, args);
        }

        @Override
        public void logError(String msg) {
            Logs.logError(this, msg);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void logVerbose(String msg) {
            Logs.logVerbose(this, msg);
        }

        @Override
        public void logWarnThrowable(String msg, Throwable throwable) {
            Logs.logWarnThrowable(this, msg, throwable);
        }

        @Override
        public void logInfoFormatted(String msg, Object... args) {
            Logs.logInfoFormatted(this, msg, args);
        }

        @Override
        public String format2(String format, Object... args) {
            return Logs.format2(this, format, args);
        }

        @Override
        public void logVerboseFormatted(String msg, Object... args) {
            Logs.logVerboseFormatted(this, msg, args);
        }

        @Override
        public void logWarn(String msg) {
            Logs.logWarn(this, msg);
        }

        @Override
        public void logWarnFormatted(String msg, Object... args) {
            Logs.logWarnFormatted(this, msg, args);
        }

        @Override
        public void logErrorThrowable(String msg, Throwable throwable) {
            Logs.logErrorThrowable(this, msg, throwable);
        }

        @Override
        public String formatDate(String prefix, Date date) {
            return Logs.formatDate(this, prefix, date);
        }
    };

    /**
     * Returns an empty string, not null, when the format is null or lacks the key, so a caller can
     * pass the result on without a null check.
     */
    public static String getString(MediaFormat format, String key) {
        return getStringOr(format, key, "");
    }

    /**
     * The containsKey check lets a missing key fall back to defVal instead of reaching the typed
     * getter.
     */
    public static String getStringOr(MediaFormat format, String key, String defVal) {
        return format != null && format.containsKey(key) ? format.getString(key) : defVal;
    }

    /**
     * Alias of getLongOrZero; both read through readLongOr with 0 as the default.
     */
    public static long getLong(MediaFormat format, String key) {
        return getLongOrZero(format, key);
    }

    public static long getLongOrZero(MediaFormat format, String key) {
        return readLongOr(format, key, 0L);
    }

    /**
     * Shared long reader; for example, a track without "durationUs" reads as 0 through getLong.
     */
    public static long readLongOr(MediaFormat format, String key, long defVal) {
        return format != null && format.containsKey(key) ? format.getLong(key) : defVal;
    }

    /**
     * getInt, getIntOrZero and getIntOr all end in readIntOr and differ only in whether the
     * default is 0 or supplied.
     */
    public static int getInt(MediaFormat format, String key) {
        return getIntOrZero(format, key);
    }

    public static int getIntOrZero(MediaFormat format, String key) {
        return readIntOr(format, key, 0);
    }

    public static int getIntOr(MediaFormat format, String key, int defVal) {
        return readIntOr(format, key, defVal);
    }

    /**
     * Example: the video probe calls getIntOr(videoFormat, "rotation", -1), which yields -1 when
     * findVideoFormat returned null, so the track's own rotation is used instead.
     */
    public static int readIntOr(MediaFormat format, String key, int defVal) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : defVal;
    }

    /**
     * Same as readMimeType; isSupported reaches it under this name.
     */
    public static String probeMimeType(final String originalFilePath) {
        return readMimeType(originalFilePath);
    }

    /**
     * Asks CodecHelper for the file's MIME type; any exception is printed and turned into an empty
     * string, so a failure shows up as "" rather than as a thrown exception.
     */
    public static String readMimeType(String originalFilePath) {
        String mimeType;
        try {
            CodecHelper codecHelper = new CodecHelper(originalFilePath);
            mimeType = codecHelper.getMimeType();
        } catch (Exception e) {
            e.printStackTrace();
            mimeType = "";
        }
        return mimeType;
    }

    /**
     * Returns null for a null or empty path. Otherwise the result is the stored entry if it still
     * matches the file, an invalid MediaInfo for a blacklisted video, or a new probe result that
     * is stamped and stored before it is returned.
     */
    public static MediaInfo probe(String path, MediaType mediaType) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        boolean isNew;
        MediaInfo mediaInfo;

        //查询缓存
        mediaInfo = MediaInfoDatabase.INSTANCE.getMediaInfo(path);
        // A stored entry is reused only if both stamps equal the file's current values; for
        // example, an entry saved at size 1048576 is ignored once the file grows, and the file is
        // probed again.
        isNew = mediaInfo != null && mediaInfo.fileSize == file.length() && mediaInfo.lastModified == file.lastModified();

        if (isNew) {
            //缓存命中
            return mediaInfo;
        }

        if (mediaType == MediaType.VIDEO) {
            // A blacklisted path gets a MediaInfo with no path or sizes set, and because it
            // returns before saveFileStamp, nothing is stored for it.
            if (MediaFormatBlackList.Companion.shouldIgnore(file.getAbsolutePath())) {
                mediaInfo = new MediaInfo();
                mediaInfo.valid = false;
                return mediaInfo;
            } else {
                // startExtractVideo and endExtractVideo take the same absolute path and bracket
                // the extraction, with the counter bumped in between.
                MediaFormatBlackList.startExtractVideo(file.getAbsolutePath());
                mediaInfo = mediaType.probe(path);
                videoProbeCount.incrementAndGet();
                MediaFormatBlackList.endExtractVideo(file.getAbsolutePath());
            }
        } else {
            mediaInfo = mediaType.probe(path);
        }

        // Invalid results are stored too, so a file that failed probing comes back from the cache
        // as invalid until its size or modification time changes.
        saveFileStamp(mediaInfo, file);

        return mediaInfo;
    }

    /**
     * Skips null input; otherwise copies the file's current size and modification time into the
     * info, the values probe later compares, and then stores it.
     */
    public static void saveFileStamp(MediaInfo info, File file) {
        if (info == null || file == null) {
            return;
        }
        info.fileSize = file.length();
        info.lastModified = file.lastModified();
        MediaInfoDatabase.INSTANCE.putMediaInfo(info);
    }

    /**
     * Returns 0 for a null or empty path and for any exception during loading, so a caller cannot
     * tell a failed load from a GIF whose total duration is 0.
     */
    public static long getGifDuration(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        GifDecoder decoder = null;
        try {
            // load the GIF and read its total duration; the decoder is released in any case
            decoder = new GifDecoder();
            decoder.load(path);
            return decoder.getTotalDuration();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (decoder != null) {
                decoder.close();
            }
        }
        return 0;
    }

    /**
     * Instance Logger2 methods forward to Logs with this MediaProbe as the source, in the same way
     * as the static logger field.
     */
    @Override
    public String format2(String format, Object... args) {
        return Logs.format2(this, format, args);
    }

    @Override
    public String getTag() {
        return Logs.getTag(this);
    }

    @Override
    public String formatTime(String prefix, long millis) {
        return Logs.formatTime(this, prefix, millis);
    }

    @Override
    public String formatDate(String prefix, Date date) {
        return Logs.formatDate(this, prefix, date);
    }

    @Override
    public void logInfoFormatted(String msg, Object... args) {
        Logs.logInfoFormatted(this, msg, args);
    }

    @Override
    public void logErrorFormatted(String msg, Object... args) {
        Logs.logErrorFormatted(this, msg, args);
    }

    @Override
    public void logVerboseFormatted(String msg, Object... args) {
        Logs.logVerboseFormatted(this, msg, args);
    }

    @Override
    public void logWarnFormatted(String msg, Object... args) {
        Logs.logWarnFormatted(this, msg, args);
    }

    @Override
    public void logInfo(String msg) {
        Logs.logInfo(this, msg);
    }

    @Override
    public void logError(String msg) {
        Logs.logError(this, msg);
    }

    @Override
    public void logVerbose(String msg) {
        Logs.logVerbose(this, msg);
    }

    @Override
    public void logWarn(String msg) {
        Logs.logWarn(this, msg);
    }

    @Override
    public void logErrorThrowable(String msg, Throwable throwable) {
        Logs.logErrorThrowable(this, msg, throwable);
    }

    @Override
    public void logWarnThrowable(String msg, Throwable throwable) {
        Logs.logWarnThrowable(this,msg,throwable);
    }

    /**
     * Each constant carries the MIME types it accepts and its own probe; the outer probe method
     * dispatches to the constant the caller passes in.
     */
    public enum MediaType implements Logger2 {
        VIDEO(new String[] {
                "video/mp4",
                "video/ext-mp4",
                "video/x-matroska",
                "video/3gpp",
                "video/3gpp2",
                "video/avc",
                "video/hevc",
                "video/x-vnd.on2.vp8",
                "video/x-vnd.on2.vp9"}) {
            @Override
            public MediaInfo probe(String path) {
                // These are the values returned if no video track is found or extraction fails:
                // rotation -1, sizes 0, an empty MIME type and duration 0.
                int rotation = -1, width = 0, height = 0, displayWidth = 0, displayHeight = 0;
                String mime = "";
                long duration = 0;
                File f = new File(path);
                String shortPath = f.getName();
                AssetFileDescriptor fd = null;

                boolean valid = false;
                MediaExtractor ex = null;

                try {
                    ex = new MediaExtractor();
                    try {
                        ex.setDataSource(path);
                    } catch (IOException err) {
                        // setDataSource(AssetFileDescriptor) exists only from API 24 (N), hence
                        // the version check; fd is kept in a variable so the finally block can
                        // close it.
                        fd = ItemInfo.openThumbnail(1L, path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ex.setDataSource(fd);
                        }
                    }

                    // Starts true, and any failed check below clears it; it only affects the
                    // result once a video track has been found.
                    boolean supported = true;
                    // The loop ends after the first track that CLMediaFormat.isVideo accepts, because
                    // valid is set inside that branch.
                    for (int i = 0, length = ex.getTrackCount(); i < length && !valid; i++) {
                        MediaFormat format = ex.getTrackFormat(i);
                        // first video track
                        if (CLMediaFormat.isVideo(format)) {
                            // Values are read with zero or empty defaults, so a missing duration
                            // becomes 0 and then fails the one-second check below.
                            mime = getString(format, "mime");
                            duration = getLong(format, "durationUs");
                            width = getInt(format, "width");
                            height = getInt(format, "height");

                            // rotation and display size come from the probed video format;
                            // the track's "rotation-degrees" is the fallback for the rotation
                            MediaFormat videoFormat = MediaUtils.findVideoFormat(path);
                            // Because getIntOr returns -1 for a null videoFormat, the fallback
                            // runs both when findVideoFormat finds nothing and when its format
                            // lacks the key; a track without "rotation-degrees" then gives 0.
                            rotation = getIntOr(videoFormat, "rotation", -1);
                            if (rotation == -1) {
                                rotation = getInt(format, "rotation-degrees");
                            }
                            displayWidth = getInt(videoFormat, "display-width");
                            displayHeight = getInt(videoFormat, "display-height");

                            // The checks below are independent and each logs its own reason, so
                            // one file can log several lines; no check stops the others from
                            // running.
                            if (!(isSupported(mime, path))) {
                                supported = false;
                                logVerboseFormatted("Unsupported mimeType, %s", shortPath);
                            }

                            // Duration is in microseconds, so 1000 * 1000 is one second; for
                            // example, a 0.8 s clip has durationUs 800000 and is rejected.
                            if (duration < 1000 * 1000) {
                                supported = false;
                                logVerboseFormatted("Unsupported duration %s, %s", duration, shortPath);
                            }

                            if (!CapabilityDetector.isWithinDciLimit(width, height)) {
                                supported = false;
                                logVerboseFormatted("Unsupported resolution %s x %s, %s", width, height, shortPath);
                            }

                            // A MIME type with no decoder from CodecHelper marks the file
                            // unsupported even if the type is in the list.
                            MediaCodecInfo info = CodecHelper.findDecoder(mime);
                            if (info == null) {
                                supported = false;
                                logVerboseFormatted("Unsupported decoder for %s, %s", mime, shortPath);
                            }
                            valid = true;
                        }
                    }
                    // Both flags must hold: with no video track valid stays false, and a found
                    // track fails if any check cleared supported. valid is set only as the last
                    // step of the track branch, so an exception reaches the catch with valid still
                    // false.
                    valid = valid && supported;
                } catch (Exception e) {
                    logWarnThrowable("Failed when visiting video tracks", e);
                    e.printStackTrace();
                } finally {
                    if (ex != null) {
                        ex.release();
                    }
                    // fd is non-null only when the descriptor fallback ran; both cleanups happen
                    // after success and after failure.
                    IoUtils.close(fd);
                }

                // The MediaInfo is built even after an exception, carrying whatever fields were
                // read before it, with valid false.
                MediaInfo info = new MediaInfo();
                info.path = path;
                info.rotation = rotation;
                info.mimeType = mime;
                info.durationUs = duration;
                info.width = width;
                info.height = height;
                info.displayWidth = displayWidth;
                info.displayHeight = displayHeight;
                info.valid = valid;

                return info;
            }

        },
        AUDIO(new String[] {
                "audio/mp4",
                "audio/mpeg",
                "audio/wav",
                "audio/x-wav",
                "audio/aac",
                "audio/aac-adts",
                "audio/quicktime"
        }) {
            @Override
            public MediaInfo probe(String path) {
                // Stays null, not empty, when no audio track is found, so the returned MediaInfo
                // then has a null MIME type.
                String mime = null;
                long duration = 0;

                File f = new File(path);
                String shortPath = f.getName();
                AssetFileDescriptor fd = null;

                boolean valid = false;
                boolean supported = true;
                MediaExtractor ex = null;
                try {
                    ex = new MediaExtractor();
                    try {
                        ex.setDataSource(path);
                    } catch (IOException err) {
                        // Same descriptor fallback as the video probe, with a different first
                        // argument to openThumbnail.
                        fd = ItemInfo.openThumbnail(2L, path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ex.setDataSource(fd);
                        }
                    }

                    // Stops at the first track CLMediaFormat.isAudio accepts, because valid is set
                    // at the end of that branch.
                    for (int i = 0, length = ex.getTrackCount(); i < length && !valid; i++) {
                        MediaFormat format = ex.getTrackFormat(i);
                        // first audio track
                        if (CLMediaFormat.isAudio(format)) {
                            mime = getString(format, "mime");
                            duration = getLong(format, "durationUs");
                            if (!(isSupported(mime, path))) {
                                supported = false;
                                logVerboseFormatted("Unsupported mimeType, %s", shortPath);
                            }
                            if (duration < 1000 * 1000) {
                                supported = false;
                                logVerboseFormatted("Unsupported duration %s, %s", duration, shortPath);
                            }

                            // The decoder checks below form one else-if chain, so only the first
                            // failure is logged: no decoder, then the raw decoder on a ".flac"
                            // name, then a channel count of 0 or less, which includes a track with
                            // no "channel-count" key.
                            MediaCodecInfo info = CodecHelper.findDecoder(mime);
                            int channelCount = getInt(format, "channel-count");
                            if (info == null) {
                                supported = false;
                                logVerboseFormatted("Unsupported decoder for %s, %s", mime, shortPath);
                            } else if ("OMX.google.raw.decoder".equals(info.getName()) && shortPath.toLowerCase().endsWith(".flac")) {
                                supported = false;
                                logVerboseFormatted("Unsupported decoder %s", info.getName());
                            } else if (channelCount <= 0) {
                                supported = false;
                                logVerboseFormatted("Unsupported %s channels", channelCount);
                            }
                            valid = true;
                        }
                    }
                    // As in the video probe, valid ends true only when an audio track was found
                    // and every check passed.
                    valid = valid && supported;
                } catch (Exception e) {
                    logWarnThrowable("Failed when visiting audio tracks", e);
                    e.printStackTrace();
                } finally {
                    if (ex != null) {
                        ex.release();
                    }
                    IoUtils.close(fd);
                }

                // Only path, MIME type, duration and validity are set; sizes stay 0 and rotation
                // keeps the MediaInfo default of -1.
                MediaInfo info = new MediaInfo();
                info.path = path;
                info.mimeType = mime;
                info.durationUs = duration;
                info.valid = valid;
                return info;
            }
        },
        IMAGE(new String[] {}) {
            @Override
            public MediaInfo probe(String path) {
                // Reads the size from two sources, the decoded bounds and the MediaStore record,
                // and prefers the record when it holds a positive value.
                BitmapProcessor iproc = new BitmapProcessor();
                BitmapFactory.Options opt = iproc.decodeFileBounds(path);
                LegacyImageStoreLoader loader = new LegacyImageStoreLoader(App.getAppContext());
                Map<String, String> projectionMap = loader.queryRecord(path);

                String mimeType = null;
                int degree = -1;
                int width = 0, height = 0;

                // Without a record the MIME type stays null and degree stays -1; with one, width
                // and height use -1 as the parse default.
                if (projectionMap != null) {
                    mimeType = projectionMap.get(MediaStore.Images.ImageColumns.MIME_TYPE);
                    degree = loader.parseOrientation(projectionMap.get(MediaStore.Images.ImageColumns.ORIENTATION));
                    width = loader.parseIntOr(projectionMap.get(MediaStore.Images.ImageColumns.WIDTH), -1);
                    height = loader.parseIntOr(projectionMap.get(MediaStore.Images.ImageColumns.HEIGHT), -1);
                }
                // Any width or height of 0 or less, whether from the record or from the -1
                // default, is replaced by the decoded bounds; for example, a record width of 0
                // with a 4000x3000 bitmap yields a width of 4000.
                if (width <= 0) {
                    width = opt.outWidth;
                }
                if (height <= 0) {
                    height = opt.outHeight;
                }
                MediaInfo info = new MediaInfo();
                info.path = path;
                info.width = width;
                info.height = height;
                info.mimeType = mimeType;
                // Image results are always marked valid; no MIME type or size checks run here.
                info.valid = true;
                info.rotation = degree;

                return info;
            }
        };

        /**
         * Every constant implements this, and each implementation shown returns a new MediaInfo
         * rather than null, so the outer probe stores a result whenever it actually probes.
         */
        public abstract MediaInfo probe(String path);

        public final List<String> mimeTypes;

        /**
         * Wraps the constant's array in an unmodifiable list, so mimeTypes cannot be changed
         * through the list.
         */
        MediaType(String[] mimeTypesArg) {
            mimeTypes = Collections.unmodifiableList(Arrays.asList(mimeTypesArg));
        }

        /**
         * Returns false for an empty MIME type or path. Otherwise the given MIME type is matched
         * first, and the file is probed again through probeMimeType only when that fails. For
         * example, "video/avc" passes VIDEO at once, while an unlisted type costs a CodecHelper
         * probe. IMAGE has an empty list, so for it this always returns false.
         */
        public boolean isSupported(String mimeType, String path) {
            if (TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(path)) {
                return false;
            }
            return mimeTypes != null
                    && (mimeTypes.contains(mimeType) || mimeTypes.contains(probeMimeType(path)));

        }

        /**
         * Logger2 methods forward to Logs with the enum constant as the source.
         */
        @Override
        public String format2(String format, Object... args) {
            return Logs.format2(this, format, args);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public String formatTime(String prefix, long millis) {
            return Logs.formatTime(this, prefix, millis);
        }

        @Override
        public String formatDate(String prefix, Date date) {
            return Logs.formatDate(this, prefix, date);
        }

        @Override
        public void logInfoFormatted(String msg, Object... args) {
            Logs.logInfoFormatted(this, msg, args);
        }

        @Override
        public void logErrorFormatted(String msg, Object... args) {
            Logs.logErrorFormatted(this, msg, args);
        }

        @Override
        public void logVerboseFormatted(String msg, Object... args) {
            Logs.logVerboseFormatted(this, msg, args);
        }

        @Override
        public void logWarnFormatted(String msg, Object... args) {
            Logs.logWarnFormatted(this, msg, args);
        }

        @Override
        public void logInfo(String msg) {
            Logs.logInfo(this, msg);
        }

        @Override
        public void logError(String msg) {
            Logs.logError(this, msg);
        }

        @Override
        public void logVerbose(String msg) {
            Logs.logVerbose(this, msg);
        }

        @Override
        public void logWarn(String msg) {
            Logs.logWarn(this, msg);
        }

        @Override
        public void logErrorThrowable(String msg, Throwable throwable) {
            Logs.logErrorThrowable(this, msg, throwable);
        }

        @Override
        public void logWarnThrowable(String msg, Throwable throwable) {
            Logs.logWarnThrowable(this,msg,throwable);
        }
    }
}

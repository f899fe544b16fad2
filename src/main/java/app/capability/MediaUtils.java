/*
 * Finds the first video track of a media file and reads single metadata values from it, swallowing
 * failures into null or a caller-supplied default. findVideoFormat opens a SampleExtractor over
 * the path and scans its tracks. extractMetadata opens its own MediaMetadataRetriever for one key,
 * and parseLongMetadata builds on it to turn that text into a long. Each call creates and releases
 * its own extractor or retriever, so nothing is shared between calls and no call order is
 * required.
 */
package app.capability;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.media.codec.DataSource;
import app.media.codec.SampleExtractor;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MediaUtils {
    /**
     * Each override forwards to the matching static Logs method, passing this instance as the
     * first argument.
     */
    public static Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String message, long time) {
            return Logs.formatTime(this, message, time);
        }

        @Override
        public void info(String message) {
            Logs.info(this, message);
        }

        @Override
        public void info(String message, Object... args) {
            Logs.info(this, message, args);
        }

        @Override
        public void error(String message) {
            Logs.error(this, message);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void debug(String message) {
            Logs.debug(this, message);
        }

        @Override
        public void warn(String message, Throwable throwable) {
            Logs.warn(this, message, throwable);
        }

        @Override
        public void verbose(String message, Object... args) {
            Logs.verbose(this, message, args);
        }

        @Override
        public String format(String message, Object... args) {
            return Logs.format(this, message, args);
        }

        @Override
        public void debug(String message, Object... args) {
            Logs.debug(this, message, args);
        }

        @Override
        public void verbose(String message) {
            Logs.verbose(this, message);
        }

        @Override
        public void warn(String message, Object... args) {
            Logs.warn(this, message, args);
        }

        @Override
        public void error(String message, Throwable throwable) {
            Logs.error(this, message, throwable);
        }

        @Override
        public String formatDate(String message, Date date) {
            return Logs.formatDate(this, message, date);
        }
    };

    public static MediaFormat findVideoFormat(String inputPath) {
        SampleExtractor se = null;
        try {
            Map<String, String> params = new HashMap<>();
            // This single header entry is attached to the media source through withHeaders; how it
            // is interpreted is up to SampleExtractor and DataSource.
            params.put("CL-Use-FFmpeg-Extractor", "1");
            se = SampleExtractor.create(
                    new DataSource.MediaSourceBuilder(inputPath)
                            .withHeaders(params)
                            .build());
            int n = se.getTrackCount();
            // The first track whose mime starts with "video/" wins. For tracks [audio/mp4a-latm,
            // video/avc], the format of track 1 is returned and later video tracks are ignored.
            for (int i = 0; i < n; i++) {
                MediaFormat mf = se.getTrackFormat(i);
                String mime = MediaProbe.getString(mf, "mime");
                if (mime.startsWith("video/")) {
                    return mf;
                }
            }
        } catch (Exception e) {
            // A failure while creating the extractor or reading tracks is only printed, and
            // control falls through to return null.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return inside the loop, so the returned
            // MediaFormat outlives the released extractor.
            if (se != null) {
                se.release();
            }
        }
        // Reached when no track is video or when an exception was caught.
        return null;
    }

    /**
     * Returns defaultValue when the metadata is missing, null or empty, or when the call failed.
     * Non-numeric text gives the default too: "12000" gives 12000, while "12.5" throws
     * NumberFormatException and gives defaultValue.
     */
    public static long parseLongMetadata(String inputPath, int key, long defaultValue) {
        // The "" fallback makes a failed retrieval and an absent key take the same isEmpty branch
        // below.
        String extractMetadata = extractMetadata(inputPath, key, "");
        if (!TextUtils.isEmpty(extractMetadata)) {
            try {
                return Long.parseLong(extractMetadata);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }


    /**
     * defaultValue is returned only when a RuntimeException is caught. An absent key makes
     * MediaMetadataRetriever.extractMetadata return null, and that null is passed straight back to
     * the caller.
     */
    public static String extractMetadata(String inputPath, int key, String defaultValue) {
        MediaMetadataRetriever retr = null;
        try {
            retr = new MediaMetadataRetriever();
            retr.setDataSource(inputPath);
            String value = retr.extractMetadata(key);
            return value;
        } catch (RuntimeException re) {
            re.printStackTrace();
            return defaultValue;
        } finally {
            // Released on success and on failure; retr is null only if the constructor threw.
            // Since API 29 release() declares IOException; a failed release is only logged.
            try {
                if (retr != null) retr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

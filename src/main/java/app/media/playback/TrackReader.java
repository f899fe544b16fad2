/*
 * Opens a media file and picks its first track whose MIME type starts with a given prefix, trying
 * the native extractor first and the FFmpeg extractor second. For video, the display size from a
 * separate FFmpeg probe is copied into the chosen format. The reader then serves that track only
 * after start: before it, reads and times return 0 and seeks are refused. Instance methods
 * synchronize on the reader, and release drops the extractor and returns the reader to the
 * not-started state.
 */
package app.media.playback;

import android.media.MediaFormat;

import app.media.codec.DataSource;
import app.media.codec.SampleExtractor;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.HashMap;

public class TrackReader {
    /**
     * Pairs an extractor, with its track already selected, and that track's format.
     */
    public static class TrackInfo {
        public SampleExtractor extractor;
        public MediaFormat format;

        public TrackInfo(SampleExtractor extractor, MediaFormat format) {
            this.extractor = extractor;
            this.format = format;
        }
    }

    // logging is disabled
    public static void log(String format, Object... args) {
    }

    /**
     * Returns null when no track matches or opening fails; on success the caller owns the returned
     * extractor.
     */
    public static TrackInfo findTrack(String inputFilePath, String prefixMimeType, boolean forceFFmpeg) {
        SampleExtractor extractor = null;
        HashMap<String, String> headers = new HashMap<>();
        MediaFormat videoFormat = null;
        // forceFFmpeg adds the header that asks the data source for the FFmpeg extractor;
        // otherwise a video prefix first probes the file once with FFmpeg, only to read its
        // display size.
        if (forceFFmpeg) {
            headers.put("CL-Use-FFmpeg-Extractor", "1");
        } else if (prefixMimeType.startsWith("video/")) {
            videoFormat = findVideoFormat(inputFilePath, prefixMimeType);
        }
        DataSource mediaSource = new DataSource.MediaSourceBuilder(inputFilePath)
                .withHeaders(headers).build();
        try {
            log("search %s from %s", prefixMimeType, inputFilePath);
            if (forceFFmpeg) {
                log("createExtra");
                extractor = SampleExtractor.createExtra(mediaSource);
            } else {
                log("createNative");
                extractor = SampleExtractor.createNative(mediaSource);
            }
            for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                String mime = format.getString(MediaFormat.KEY_MIME);
                log(" > %d: mime-type: %s", trackIndex, mime);
                // A mime such as video/unknown matches the prefix but is skipped, so the search
                // moves on to the next track.
                if (mime.startsWith(prefixMimeType)) {
                    if (!mime.contains("unknown")) {
                        log("   track selected with format: %s", format);
                        extractor.selectTrack(trackIndex);
                        // copy the display size found by the FFmpeg extractor
                        if (format.containsKey(MediaFormat.KEY_WIDTH) &&
                                format.containsKey(MediaFormat.KEY_HEIGHT) &&
                                videoFormat != null &&
                                videoFormat.containsKey("display-width") &&
                                videoFormat.containsKey("display-height")) {
                            // Only the display keys are copied; width and height stay as this
                            // extractor reported them.
                            int width = videoFormat.getInteger("display-width");
                            int height = videoFormat.getInteger("display-height");
                            format.setInteger("display-width", width);
                            format.setInteger("display-height", height);
                            log("   extra display size: %dx%d", width, height);
                        }
                        return new TrackInfo(extractor, format);
                    }
                }
            }
            // No matching track gives null, which lets the constructor retry with FFmpeg.
            return null;
        } catch (Exception ex) {
            // log does nothing, so a failure shows only as the null result.
            log("Cannot get metadata about file: %s", inputFilePath, ex);
            if (extractor != null) {
                extractor.release();
            }
        }
        return null;
    }

    /**
     * Reads the track formats with the FFmpeg extractor until one has a MIME type
     * starting with the prefix.
     * @param inputFilePath the path of the media
     * @param mimePrefix the MIME type prefix to look for
     * @return the last track format read, or null if none was read
     */
    public static MediaFormat findVideoFormat(String inputFilePath, String mimePrefix) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("CL-Use-FFmpeg-Extractor", "1");
        DataSource mediaSource = new DataSource.MediaSourceBuilder(inputFilePath)
                .withHeaders(headers).build();
        SampleExtractor extractor = null;
        MediaFormat availableMediaFormat = null;
        try {
            extractor = SampleExtractor.createExtra(mediaSource);
            for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                availableMediaFormat = format;
                if (format.containsKey(MediaFormat.KEY_MIME)) {
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith(mimePrefix)) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            log("Cannot get metadata about file: %s", inputFilePath, ex);
        } finally {
            // The probe extractor is always released; only the MediaFormat leaves this method.
            if (extractor != null) {
                extractor.release();
            }
        }
        return availableMediaFormat;
    }


    public SampleExtractor extractor;
    public MediaFormat format = null;
    public boolean started = false;

    /**
     * Tries the native extractor, then FFmpeg, and throws InvalidParameterException if neither
     * finds a usable track, so a constructed reader always has an extractor and a format.
     */
    public TrackReader(String inputFilePath, String prefixMimeType) {
        TrackInfo trackInfo = findTrack(inputFilePath, prefixMimeType, false);
        if (trackInfo == null) {
            log("Use FFmpeg extractor and try again.");
            trackInfo = findTrack(inputFilePath, prefixMimeType, true);
        }
        if (trackInfo == null) {
            throw new InvalidParameterException("Could not find any track of specific MIME Type: prefix:" +
                    prefixMimeType + ", path:" + inputFilePath);
        }
        extractor = trackInfo.extractor;
        format = trackInfo.format;
    }

    public synchronized boolean hasMoreSamples() {
        // False before start and after release, without touching the extractor, which is null
        // after release.
        return started && extractor.hasSamples();
    }

    public synchronized MediaFormat getFormat() {
        return format;
    }

    public synchronized long getSampleTime() {
        if (started) {
            return extractor.getSampleTime();
        } else {
            return 0;
        }
    }

    public synchronized int readSampleData(ByteBuffer byteBuffer, int offset) {
        // The buffer's state is captured before the read, so the rethrown exception shows it as
        // passed in, together with the track format.
        String trace = byteBuffer.toString();
        try {
            if (started) {
                return extractor.readSampleData(byteBuffer, offset);
            } else {
                return 0;
            }
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(trace + ", format:" + this.format, exception);
        }
    }

    public synchronized void release() {
        started = false;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * seekMode goes to the extractor unchanged; start passes 0.
     */
    public synchronized boolean seek(final long startFrameUs, int seekMode) {
        if (!started) {
            return false;
        }
        extractor.seekTo(startFrameUs, seekMode);
        return true;
    }

    /**
     * started has to be set before seeking, because seek does nothing while it is false.
     */
    public synchronized void start(long seekFrameUs) {
        started = true;
        seek(seekFrameUs, 0);
    }
}

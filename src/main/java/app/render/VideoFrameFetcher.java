package app.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import app.media.codec.CodecWrapper;
import app.media.codec.DataSource;
import app.media.codec.DataSource.MediaSourceBuilder;
import app.media.codec.SampleExtractor;
import app.gfx.Bitmaps;

import com.torletro.media.CLMediaFormat;
import com.torletro.media.video.ColorConverter;
import com.torletro.media.video.SoftwareScaler;

import java.nio.ByteBuffer;

/**
 * <p>
 * VideoFrameFetcher decodes frames of a video track with {@link MediaCodec}, and converts them to {@link Bitmap} instances.
 * The clients can seek the frame they want, or fetch frames one by one.
 * </p>
 * <strong>Usage:</strong>
 * <ol>
 *     <li>Acquire a {@link Builder Builder} through a constructor,
 *         optionally {@linkplain Builder#setMaxWidth(int) } and {@linkplain Builder#setMaxHeight(int) limit} the output bitmap size.</li>
 *     <li>Call {@link Builder#build() build()} to construct a VideoFrameFetcher.</li>
 *     <li>Call {@link #start(int) start} with an appropriate index to start the internal decoder.</li>
 *     <li>Fetch a frame with {@link #getFrame(long, SeekMode) getFrame} or {@link #decodeNextFrame() decodeNextFrame}.
 *         The video frame will be held until another frame is fetched or {@link #release() release} is called.
 *         Method {@link #getBitmap() getBitmap} can only be called once before another frame is fetched,
 *         or it may throw IllegalStateException.</li>
 *     <li>Call {@link #release() release} when the fetcher is no longer needed.</li>
 * </ol>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class VideoFrameFetcher {
    private static final String TAG = "VideoFrameFetcher";
    /**
     * Bounds come from the Builder's maxWidth and maxHeight. When unset they are
     * Integer.MAX_VALUE, so no downscaling happens.
     */
    public final int targetWidth, targetHeight;

    /** The track index currently playing. Its value must be negative if no track has been selected.  */
    public int trackIndex = -1;
    /** Set once the codec has thrown IllegalStateException; the codec is then not stopped on release. */
    public boolean hasError;

    public Frame currentFrame;
    public BufferHolder<ByteBuffer> currentHolder;
    public boolean inputEos, outputEos;
    /**
     * lastPresentationTime is the time of the last sample fed to the decoder, or -1 after a reset.
     * lastSyncTime is the sync sample where the last seek landed.
     */
    public long lastSyncTime, lastPresentationTime = -1;
    public long durationUs;
    /**
     * Cleared when a seek finds no sample and the target is not near the end. After that, seeks
     * only decode forward or restart at 0.
     */
    public boolean seekable = true;

    public CodecWrapper codec;
    public SampleExtractor extractor;
    // formats of the video tracks, keyed by the extractor's track index
    public final SparseArray<MediaFormat> trackFormats = new SparseArray<MediaFormat>();
    // configurations for decoder to output scaled image
    public BitmapConverter processor;
    public int rotation; // e.g. 90, 180, or 270
    public final Config config;
    public Bitmaps.BitmapTransform bitmapFilter;
    public Paint paint;
    public SurfaceScaler surfaceScaler;
    /**
     * useSurface is only a preference for decoder creation. allowFallback lets a software decoder
     * output to a surface as well.
     */
    public final boolean useSurface;
    public final boolean allowFallback;

    /**
     * A video frame at specified time point.
     */
    public static class Frame {
        public final MediaCodec.BufferInfo info;
        public final ByteBuffer buffer;
        public Frame(MediaCodec.BufferInfo info, ByteBuffer out) {
            this.info = info;
            this.buffer = out;
        }

        public Frame(Frame src) {
            this.info = src.info;
            buffer = src.buffer;
        }
    }
    
    /**
     * The extractor is opened and its video tracks are collected here. If there are none, this
     * throws IllegalStateException. No decoder exists until start().
     */
    public VideoFrameFetcher(Builder builder) {
        targetWidth = Builder.getMinWidth(builder);
        targetHeight = Builder.getMinHeight(builder);
        config = Builder.getConfig(builder);
        useSurface = Builder.isPreferSurface(builder);
        allowFallback = Builder.isAllowFallback(builder);
        extractor = createExtractor(Builder.getHolder(builder));
    }

    /**
     * Any failure of the primary extractor, including having no video track, switches to the
     * fallback extractor. A failure there reaches the caller.
     */
    public SampleExtractor createExtractor(DataSource holder) {
        SampleExtractor e = null;
        try {
            e = SampleExtractor.create(holder);
            selectVideoTracks(e);
        } catch (Throwable ex) {
            if (e != null) { e.release(); }
            e = SampleExtractor.createExtra(holder);
            try {
                selectVideoTracks(e);
            } catch (RuntimeException ex2) {
                e.release();
                throw ex2;
            }
        }
        return e;
    }

    /**
     * A container class to construct a VideoFrameFetcher.
     */
    public static class Builder {
        public int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
        public boolean preferSurface, allowFallback;
        public Config config = Config.ARGB_8888;

        public final DataSource dataSource;
        public Builder(String path) {
            this(new MediaSourceBuilder(path).build());
        }

        public Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public static int getMinWidth(Builder builder) {
            return builder.maxWidth;
        }

        public static int getMinHeight(Builder builder) {
            return builder.maxHeight;
        }

        public static Config getConfig(Builder builder) {
            return builder.config;
        }

        public static boolean isPreferSurface(Builder builder) {
            return builder.preferSurface;
        }

        public static boolean isAllowFallback(Builder builder) {
            return builder.allowFallback;
        }

        public static DataSource getHolder(Builder builder) {
            return builder.dataSource;
        }

        /** Build a VideoFrameFetcher instance. */
        public VideoFrameFetcher build() {
            return new VideoFrameFetcher(this);
        }

        /**
         * Set pixel format of scaled bitmap. Only ARGB_8888 and RGB_565 are supported.
         * @param config a bitmap pixel format.
         * @throws IllegalArgumentException if <code>config</code> is not supported.
         */
        public Builder setConfig(Config config) {
            // A null config throws NullPointerException from the switch.
            switch (config) {
            case ARGB_8888:
            case RGB_565:
                this.config = config;
                return this;
            default:
                throw new IllegalArgumentException(config + " is unsupported.");
            }
        }

        /**
         * Set max target height of scaled bitmap. The target value will not exceed
         * the value given here, while maintaining aspect ratio.
         */
        public Builder setMaxHeight(int height) {
            this.maxHeight = height;
            return this;
        }

        /**
         * Set max target width of scaled bitmap. The target value will not exceed
         * the value given here, while maintaining aspect ratio.
         */
        public Builder setMaxWidth(int width) {
            this.maxWidth = width;
            return this;
        }

        /** Passes the surface preference to the decoder creation. */
        public Builder preferSurface() {
            preferSurface = true;
            return this;
        }
    }

    /**
     * Started means codec is non-null. release() nulls it, so a released fetcher is rejected too.
     */
    public void checkStarted() {
        if (codec == null) {
            throw new IllegalStateException("VideoFrameFetcher is not started.");
        }
    }

    /**
     * SKIPPED means the extractor now continues right after the decoder's pending input, so no
     * flush is needed. OK requires a flush. FAILED means the time cannot be reached.
     */
    public enum SeekResult {
        OK, FAILED, SKIPPED
    }

    /**
     * Thrown when the decoder has not produced an output frame within the retry limit.
     */
    public static class EndOfStreamException extends RuntimeException { }

    /**
     * Values go to the extractor's seekTo(). seekFrame() always turns CLOSEST into another mode or
     * a previous-sync seek first, so 4 never reaches the extractor.
     */
    public enum SeekMode {
        PREVIOUS_SYNC(MediaExtractor.SEEK_TO_PREVIOUS_SYNC),
        NEXT_SYNC(MediaExtractor.SEEK_TO_NEXT_SYNC),
        CLOSEST_SYNC(MediaExtractor.SEEK_TO_CLOSEST_SYNC),
        CLOSEST(4);

        public static int valueOf(SeekMode mode) {
            return mode.value;
        }

        public final int value;
        private SeekMode(int value) {
            this.value = value;
        }
    }
    
    /**
     * The holder is released even when decoding or conversion throws. The caller owns the returned
     * bitmap.
     */
    public Bitmap getFrameBitmap(long timeUs, SeekMode mode) {
        try {
            getFrame(timeUs, mode);
            return getBitmap();
        } finally {
            releaseFrameHolder();
        }
    }

    /**
     * Asks for a frame at particular time. If the current frame is close enough to the given time,
     * it is reused or the following frames are decoded instead of seeking.
     * After this method is called, the video frame becomes accessible via {@link #getBitmap()}.
     *
     * @param timeUs The time to seek to, in microseconds.
     * @param mode The seeking mode to use.
     * @return the frame found.
     * @throws java.lang.IllegalStateException if {@link #start(int) start} has not been called, or
     *         {@link #release() release} has been called.
     */
    public Frame getFrame(long timeUs, SeekMode mode) {
        checkStarted();
        // Avoids seeking when the current frame is close. In sync modes within 1 s, one more frame
        // is decoded. In CLOSEST mode within 200 ms behind, decoding runs forward. Example:
        // current 3.0 s, CLOSEST at 3.15 s decodes up to 3.15 s without a seek.
        final Frame f = currentFrame;
        if (f != null) {
            final long current = f.info.presentationTimeUs;
            if (current == timeUs) {
                // Returns a copy of the held frame and decodes nothing.
                return new Frame(f);
            }
            if (current < timeUs) {
                if ((mode == SeekMode.PREVIOUS_SYNC || mode == SeekMode.CLOSEST_SYNC) && timeUs - current <= 1000000L) {
                    // Check if the current frame is `behind` the given time, in order to
                    // decide if a decodeNextFrame() is enough without a further seeking.
                    return decodeNextFrame();
                }
                if (mode == SeekMode.CLOSEST && (current + 200000L) >= timeUs) {
                    return advanceTo(f, timeUs);
                }
            } else if ((mode == SeekMode.NEXT_SYNC || mode == SeekMode.CLOSEST_SYNC) && current - timeUs <= 1000000L) {
                // The same as above, for a current frame ahead of the given time.
                return decodeNextFrame();
            }
        }
        return seekFrame(timeUs, mode);
    }
    
    public MediaFormat getVideoFormat() {
        checkStarted();
        return codec.getOutputFormat();
    }
    
    public MediaFormat getTrackFormat() {
        checkStarted();
        return trackFormats.get(trackIndex);
    }
    
    /**
     * index is a position among the video tracks, not an extractor track index.
     */
    public MediaFormat getFormatAt(int index) {
        return trackFormats.valueAt(index);
    }

    // calculate the real output size in advance
    public void configureScaling() {
        final MediaFormat format = getVideoFormat();
        final int width = format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = format.getInteger(MediaFormat.KEY_HEIGHT);

        final double aspect = (double) width / height;
        final boolean portrait = (rotation % 180 == 0);
        final int sizeBound = portrait ? targetWidth : targetHeight;
        final int dummyBound = portrait ? targetHeight : targetWidth;
        // find the bounded dimension as well as the relative dimension
        final boolean widthBound = width > sizeBound;
        final int boundedWidth = widthBound ? sizeBound : width;
        final int boundedHeight = widthBound ? (int)Math.round(boundedWidth / aspect) : height;
        final int scaledHeight = boundedHeight > dummyBound ? dummyBound : boundedHeight;
        final int scaledWidth = boundedHeight > dummyBound ? (int)Math.round(dummyBound * aspect) : boundedWidth;

        if (surfaceScaler != null) {
            // The GL path reconfigures the renderer and resizes its surface. Otherwise a software
            // scaler converts the codec's color format into config.
            surfaceScaler.getRenderer().configure(format);
            surfaceScaler.onSizeChanged(scaledWidth, scaledHeight);
        } else {
            if (processor != null) { processor.release(); }
            processor = SoftwareScaler.create(width, height, format.getInteger(MediaFormat.KEY_COLOR_FORMAT), scaledWidth, scaledHeight,
                    ColorConverter.fromBitmapConfig(config));
        }
        Matrix m = null;
        if (rotation != 0) {
            m = new Matrix();
            m.postRotate(rotation);
        }
        // The GL readback is ARGB_8888, so another config needs a dithered conversion. A filter is
        // built when that conversion or a rotation is needed.
        final boolean usePaint = surfaceScaler != null && config != Config.ARGB_8888;
        if (m != null || usePaint) {
            bitmapFilter = Bitmaps.createFullCrop(scaledWidth, scaledHeight, m);
            paint = Bitmaps.createFilteredPaint(m);
            paint.setDither(usePaint);
        }
    }

    /**
     * Return the duration of current video, specified in the metadata.
     * The units are microseconds.
     * @throws java.lang.IllegalStateException if {@link #start(int) start} has not been called, or
     *         {@link #release() release} has been called.
     */
    public long getDuration() {
        checkStarted();
        return durationUs;
    }
    
    /**
     * On the GL path the holder passes to the renderer and is cleared, so a second call before the
     * next fetch throws. On the software path the codec buffer is converted directly.
     */
    public Bitmap getBitmap() {
        final BufferHolder<ByteBuffer> h = currentHolder;
        if (h == null) {
            throw new IllegalStateException("The video frame is unavailable."
                    + " getBitmap() should be called upon getFrame() or next() returns.");
        }
        final ByteBuffer buffer = h.getBuffer();
        if (surfaceScaler != null) {
            // Clearing currentHolder keeps releaseFrameHolder() from releasing the buffer a second
            // time.
            surfaceScaler.getRenderer().consume(currentHolder);
            currentHolder = null;
        }
        final Bitmap bmp = processor.toBitmap(buffer);
        bmp.setHasAlpha(false);
        if (bitmapFilter != null) {
            try {
                return bitmapFilter.apply(bmp, config, paint);
            } finally {
                // The unfiltered bitmap is recycled even when filtering throws.
                bmp.recycle();
            }
        }
        return bmp;
    }
    
    /**
     * Lands on the sync frame at or before timeUs, then decodes forward to the first frame at or
     * after timeUs, or to the end flag.
     */
    public Frame seekToPreviousSync(long timeUs) {
        final Frame previous = seekFrame(timeUs, SeekMode.PREVIOUS_SYNC);
        return advanceTo(previous, timeUs);
    }

    /**
     * Seeks to the given time and decodes the frame there.
     * 
     * @see #getFrame(long, SeekMode)
     * 
     * @param timeUs The time to seek to, in microseconds. Times at the end of the video
     *            are looked up by seeking backward from the end.
     * @param mode The seeking mode to use.
     * @return the decoded frame.
     * @throws java.lang.IllegalArgumentException if the desired frame cannot be sought to.
     * @throws java.lang.IllegalStateException if {@link #start(int) start} has not been called, or
     *         {@link #release() release} has been called.
     */
    public Frame seekFrame(long timeUs, SeekMode mode) {
        // Negative times and times within 1 ms of the end are found by scanning back from the end.
        // Example: durationUs 10,000,000 and timeUs 9,999,500 gives 10,000,500 >= 10,000,000.
        final boolean tryHarder = timeUs < 0L || (timeUs + 1000L) >= durationUs;
        if (mode == SeekMode.CLOSEST) {
            if (tryHarder || timeUs <= 0L) {
                mode = SeekMode.CLOSEST_SYNC;
            } else {
                return seekToPreviousSync(timeUs);
            }
        }
        SeekResult result;
        if (tryHarder) {
            result = seekBackward();
        } else {
            // Time 0 uses the closest sync, so a first sync sample later than 0 is still found.
            if (timeUs == 0L && mode == SeekMode.PREVIOUS_SYNC) {
                mode = SeekMode.CLOSEST_SYNC;
            }
            result = seekInternal(timeUs, SeekMode.valueOf(mode));
        }
        // flush the decoder unless the pending frames can simply be skipped
        if (result != SeekResult.SKIPPED) {
            resetState();
        }
        if (result == SeekResult.FAILED) {
            throw new IllegalArgumentException("Could not seek to " + timeUs);
        }
        // Near the end, decodes to the last frame and retries once from an earlier sync.
        return tryHarder ? decodeWithRetry() : decodeNextFrame();
    }
    
    /**
     * A retry happens only when output stopped while the extractor was exhausted and an earlier
     * sync exists. It seeks to the sync before the last one near the end and decodes to the end
     * again. Any other case rethrows. The decoder is flushed even when the re-seek fails.
     */
    public Frame decodeWithRetry() {
        try {
            return decodeFrame();
        } catch (EndOfStreamException eos) {
            if (lastSyncTime <= 0L || !isAtEnd()) {
                throw eos;
            }
            try {
                SeekResult result = seekBackward();
                if (result != SeekResult.OK || seekInternal(lastSyncTime - 1L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC) != SeekResult.OK) {
                    throw eos;
                }
            } finally {
                resetState();
            }
            return decodeFrame();
        }        
    }

    // decodes until the end of stream and returns the last frame
    public Frame decodeFrame() {
        Frame r;
        do {
            r = decodeNextFrame();
        } while (!outputEos);
        return r;
    }
    
    public boolean isAtEnd() {
        return extractor.getSampleTrackIndex() < 0;
    }

    // seeks the extractor so that decoding starts at the next available frame
    public SeekResult seekInternal(long timeUs, int mode) {
        // For unseekable content: a forward target under 15 s ahead is SKIPPED, other targets
        // beyond 10 s fail, and the rest restart from 0. Example: at 20 s, 30 s is skipped, 40 s
        // fails, and 5 s seeks to 0.
        if (!seekable && timeUs > 0L) {
            final long current = currentFrame != null ? currentFrame.info.presentationTimeUs : lastPresentationTime;
            final long CRITICAL_DISTANCE = 15000000L, ALLOWABLE_FORWARD = 10000000L;
            if (timeUs > current && (timeUs - current) < CRITICAL_DISTANCE) {
                return SeekResult.SKIPPED;
            } else if (timeUs > ALLOWABLE_FORWARD) {
                return SeekResult.FAILED;
            } else {
                // Try with 0 to see if the movie will repeat again.
                timeUs = 0L;
                mode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
            }
        }
        extractor.seekTo(timeUs, mode);
        long syncTime = extractor.getSampleTime();
        // No sample found. Content is marked unseekable only if the target lies before max(10 s,
        // durationUs - 15 s). Example: with a 60 s duration, a failed seek to 30 s clears
        // seekable, but one to 50 s does not.
        if (syncTime < 0) {
            if (seekable && timeUs < Math.max(10000000L, durationUs - 15000000L)) {
                Log.w(TAG, "Detected unseekable content.");
                seekable = false;
            }
            final long CRITICAL_DISTANCE = 15000000L;
            // A target under 15 s after the last sync falls back to that sync. Otherwise, targets
            // up to 10 s retry from 0, targets within 15 s of the end scan backward, and the rest
            // fail. NEXT_SYNC never falls back to the earlier sync.
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC || timeUs < lastSyncTime || timeUs - lastSyncTime >= CRITICAL_DISTANCE) {
                if (timeUs > 0L && timeUs <= 10000000L) {
                    timeUs = 0L;
                } else if (seekable && (timeUs + CRITICAL_DISTANCE) >= durationUs) {
                    // retry with seek backward
                    return seekBackward();
                } else {
                    return SeekResult.FAILED;
                }
            } else {
                timeUs = lastSyncTime;
            }
            mode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
            extractor.seekTo(timeUs, mode);
            syncTime = extractor.getSampleTime();
            if (syncTime < 0) {
                return SeekResult.FAILED;
            }
        }
        lastSyncTime = syncTime;
        // the last fed sample lies between the sync frame and the target: skip ahead to it instead of flushing
        if (syncTime <= lastPresentationTime && lastPresentationTime < timeUs) {
            // Walks to the last fed sample, then one past it, so decoding resumes without a flush.
            // Example: sync 4 s, last fed 4.3 s, target 5 s.
            while (syncTime != lastPresentationTime) {
                if (!extractor.advance()) {
                    return SeekResult.FAILED;
                }
                syncTime = extractor.getSampleTime();
                if (syncTime < 0) {
                    return SeekResult.FAILED;
                }
                // A jump of over 2 s means the last fed sample was not met in order. The extractor
                // re-seeks to the target and a flush is required.
                if ((syncTime - lastPresentationTime) > 2000000L) {
                    Log.w(TAG, "The timestamp of this extractor is not stable!");
                    extractor.seekTo(timeUs, mode);
                    return isAtEnd() ? SeekResult.FAILED : SeekResult.OK;
                }
            }
            return (extractor.advance() && !isAtEnd()) ? SeekResult.SKIPPED : SeekResult.FAILED;
        }
        return SeekResult.OK;
    }
    
    /**
     * Scans down from durationUs in 1 s steps, over at most 20 s, for a sync sample within the
     * duration. A step below 1 s snaps to 0. Example: 3.5 s tries 3.5, 2.5, 1.5, 0.5, then 0.
     */
    public SeekResult seekBackward() {
        for (long timeUs = durationUs, lowerBound = Math.max(durationUs - 20000000L, 0L); timeUs >= lowerBound;
                timeUs = (timeUs > 0L && timeUs < 1000000L) ? 0L : timeUs - 1000000L) {
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            final long syncTime = extractor.getSampleTime();
            if (syncTime < 0L || syncTime > durationUs) {
                continue;
            }
            lastSyncTime = syncTime;
            return SeekResult.OK;
        }
        return SeekResult.FAILED;
    }

    // decodes until the given time or the end of stream is reached
    public Frame advanceTo(Frame current, final long timeUs) {
        Frame frame = current;
        while (frame.info.presentationTimeUs < timeUs && (frame.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            frame = decodeNextFrame();
        }
        return frame;
    }

    /**
     * Decodes the next frame. The previously held frame is released.
     * @throws java.lang.IllegalStateException if the end of stream reached.
     */
    public Frame decodeNextFrame() {
        releaseFrameHolder();
        if (outputEos) {
            throw new IllegalStateException("End of stream.");
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Up to 8 dequeues of 500 ms each, about 4 s. Format changes and other info codes also use
        // up attempts.
        int guard = 8, out;
        do {
            feedInput();
            try {
                out = codec.dequeueOutputBuffer(info, 500000L);
                if (out >= 0) {
                    // mark the end of stream once the extractor has no more samples
                    if (info.presentationTimeUs >= lastPresentationTime && isAtEnd()) {
                        info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    }
                    outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    final ByteBuffer all = codec.getOutputBuffers()[out];
                    // The holder owns the output index until released. The returned Frame is a
                    // copy sharing its info and buffer.
                    currentHolder = new CodecBufferHolder(codec, all, out);
                    Frame frame = currentFrame = new Frame(info, all);
                    return new Frame(frame);
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    configureScaling();
                } // assume INFO_OUTPUT_BUFFERS_CHANGED never happens
            } catch (IllegalStateException e) {
                // Marks the codec as failed so release() skips stop().
                hasError = true;
                throw e;
            }
        } while (--guard > 0);
        throw new EndOfStreamException();
    }

    // feeds samples to the decoder until no input buffer is free or the input reaches its end
    public void feedInput() {
        if (inputEos) { return; }
        do {
            // A timeout of 0 returns at once when no input buffer is free.
            int in = codec.dequeueInputBuffer(0L);
            if (in < 0) { return; }
            final int size = extractor.readSampleData(codec.getInputBuffers()[in], 0);
            lastPresentationTime = extractor.getSampleTime();
            int flags = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0 ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
            // The end is detected one sample ahead, so the last sample carries the end flag
            // instead of an empty buffer following it.
            boolean success = extractor.advance();
            int trackId = extractor.getSampleTrackIndex();
            if (!success || trackId < 0) {
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                inputEos = true;
            }
            codec.queueInputBuffer(in, 0, size, lastPresentationTime, flags);
        } while (!inputEos);
    }

    /**
     * Starts a specific video track as its internal decoder.
     * @param index An index from 0 to the number of video tracks minus 1, outcomes by {@link #getFormatAt(int)}.
     * @throws java.lang.RuntimeException if there is already a started decoder, or
     *             <code>index</code> is invalid.
     */
    public void start(int index) {
        if (trackIndex >= 0) {
            throw new IllegalStateException("Already started!");
        }

        // Maps the video-track position to the extractor's track index.
        final int realIndex = trackFormats.keyAt(index);
        final MediaFormat format = getFormatAt(index);
        CodecWrapper c = null;
        try {
            extractor.selectTrack(realIndex);
            if (isAtEnd()) {
                throw new IllegalArgumentException("No sample in specified track.");
            }
            c = CodecWrapper.createDecoderByType(format.getString(MediaFormat.KEY_MIME), !useSurface);
            Surface surface = null;
            // A surface needs decoder support, and for a software decoder also allowFallback.
            // Otherwise a software scaler is created on the first format change.
            if (c.supportsSurface() && (allowFallback || !c.isSoftwareDecoder())) {
                surfaceScaler = new SurfaceScaler(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
                processor = surfaceScaler;
                // Null if no surface appeared within 5 s.
                surface = surfaceScaler.awaitSurface();
                if (surface == null) {
                    surfaceScaler.release();
                    surfaceScaler = null;
                    processor = null;
                }
            }
            c.configure(format, surface, null, 0);
            c.start();
        } catch (RuntimeException | java.io.IOException e) {
            if (c != null) { c.release(); }
            if (surfaceScaler != null) {
                surfaceScaler.release();
                surfaceScaler = null;
                processor = null;
            }
            extractor.unselectTrack(realIndex);
            // No decoder for the type comes as IOException; callers expect a RuntimeException.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
        durationUs = format.getLong(MediaFormat.KEY_DURATION);
        if (format.containsKey("rotation")) {
            rotation = format.getInteger("rotation");
            if ((rotation % 90) != 0) {
                Log.w(TAG, "Rotate the video by " + rotation + " degrees is unsupported.");
                rotation = 0;
            }
        }
        // trackIndex and codec are assigned last, so checkStarted() passes only after a full
        // start.
        trackIndex = realIndex;
        codec = c;
    }
    
    // collects the video tracks of the extractor
    public void selectVideoTracks(SampleExtractor e) {
        for (int i = 0; i < e.getTrackCount(); ++i) {
            MediaFormat format = e.getTrackFormat(i);
            if (isValidVideoFormat(format)) {
                trackFormats.put(i, format);
            }
        }
        if (trackFormats.size() == 0) {
            throw new IllegalStateException("Input media does not contain any video track.");
        }
    }

    /**
     * Tracks without a positive duration are left out, because seeking and end detection depend on
     * durationUs.
     */
    public boolean isValidVideoFormat(MediaFormat format) {
        return (CLMediaFormat.isVideo(format)
                && format.containsKey(MediaFormat.KEY_DURATION)
                && format.getLong(MediaFormat.KEY_DURATION) > 0L);
    }

    /** Destroys the Codec, makes it available for GC. Do not call any method afterward. */
    public void release() {
        if (codec != null) {
            releaseFrameHolder();
            if (!hasError) {
                codec.stop();
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (processor != null) {
            processor.release();
            processor = null;
            surfaceScaler = null;
        }
    }

    /**
     * Returns the buffer without rendering. currentFrame is cleared too, so getFrame() will not
     * reuse its time.
     */
    public void releaseFrameHolder() {
        if (currentHolder != null) {
            currentHolder.release();
            currentHolder = null;
        }
        currentFrame = null;
    }

    /**
     * Resetting lastPresentationTime stops seekInternal() from skipping ahead. The held buffer is
     * returned before flush(), which invalidates the codec's buffer indices.
     */
    public void resetState() {
        inputEos = outputEos = false;
        lastPresentationTime = -1L;
        releaseFrameHolder();
        codec.flush();
    }
}

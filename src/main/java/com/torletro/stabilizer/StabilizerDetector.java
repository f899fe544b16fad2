/*
 * Measures camera shake for a time range of a video on its own thread and writes the result as a
 * text data file. The caller sets the files, and optionally the range, the extra-codec switch and
 * a callback, then starts the thread. run calls detect, which finds the video track, starts a
 * decoder and hands the work to decode. decode feeds samples to the decoder, copies the luma of
 * each frame in range through readLuma, and lets measure compare it with the previous frame,
 * giving one shift per frame that writeData saves. Status, the finished flag and the spent time
 * are written on the detector thread and read by other threads, and both callback methods run on
 * the detector thread. mergeDataFile is a separate static helper that joins two such files.
 */
package com.torletro.stabilizer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.media.codec.CodecWrapper;
import app.media.codec.DataSource;
import app.media.codec.LicenseException;
import app.media.codec.SampleExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Measures the camera shake of a video range, on its own thread: every decoded frame's luma is
 * compared with the previous frame's, and the shift that matches best is the motion between them.
 * The result is the stabilizer data file that StabilizerProcessor turns into corrections
 * (source, size, frame rate, range, completeness, then one "frame" line per frame).
 */
public class StabilizerDetector extends Thread {

    /**
     * Status is PENDING until run starts and PROCESSING while it works; run then sets one of the
     * success or error values before it calls onComplete.
     */
    public enum STABILIZER_DETECTOR_STATUS {
        STATUS_SUCCESS,
        STATUS_PENDING,
        STATUS_PROCESSING,
        STATUS_ERROR_INVALID_INPUT,
        STATUS_ERROR_CREATING_DECODER,
        STATUS_ERROR_INSUFFICIENT_LICENSE,
        STATUS_ERROR_STORAGE_FULL,
        STATUS_ERROR_INTERRUPTED,
        STATUS_ERROR_RUNTIME_EXCEPTION,
    }

    /**
     * Both methods are called on the detector thread, not on the thread that created or started
     * the detector.
     */
    public interface StabilizerDetectorCallback {
        void onProgress(int progressValue);

        void onComplete(StabilizerDetector detector);
    }

    /** Motion is measured on a grid this many pixels apart, and searched this far each way. */
    private static final int STEP = 4;
    /**
     * With SEARCH at 16 and steps of 2, measure tries 17 shifts on each axis, 289 in all, and its
     * grid stays 16 pixels inside every edge so that no shifted sample falls outside the frame.
     */
    private static final int SEARCH = 16;
    /**
     * Each dequeue waits at most 10 ms, so the decode loop comes back to its interruption check
     * often.
     */
    private static final long TIMEOUT_US = 10000;

    private String sourcePath;
    private String dataPath;
    private long startUs;
    /**
     * Stays -1 until setRange gives an end; detect then uses the track duration as the end.
     */
    private long endUs = -1;
    private boolean extraCodec;
    private StabilizerDetectorCallback callback;
    /**
     * Volatile so that a thread polling getStatus sees every change that run makes.
     */
    private volatile STABILIZER_DETECTOR_STATUS status = STABILIZER_DETECTOR_STATUS.STATUS_PENDING;
    /**
     * Set only after status and spentTime are written, so a caller that reads true also sees the
     * final values of both.
     */
    private volatile boolean finished;
    private long spentTime;

    public void setFile(String sourcePath, String dataPath) {
        this.sourcePath = sourcePath;
        this.dataPath = dataPath;
    }

    /** The range to measure, in microseconds of the source; an end of -1 means the whole clip. */
    public void setRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    /** Lets the extra (licensed) decoder stand in when the platform has none for the clip. */
    public void enableExtraCodec(boolean enable) {
        extraCodec = enable;
    }

    public void setStabilizerCallback(StabilizerDetectorCallback callback) {
        this.callback = callback;
    }

    public STABILIZER_DETECTOR_STATUS getStatus() {
        return status;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Milliseconds the measurement took. */
    public long getSpentTime() {
        return spentTime;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        status = STABILIZER_DETECTOR_STATUS.STATUS_PROCESSING;
        try {
            // detect returns input and decoder errors as values, so only thrown exceptions reach
            // the handlers below.
            status = detect();
        } catch (LicenseException e) {
            status = STABILIZER_DETECTOR_STATUS.STATUS_ERROR_INSUFFICIENT_LICENSE;
        } catch (InterruptedException e) {
            status = STABILIZER_DETECTOR_STATUS.STATUS_ERROR_INTERRUPTED;
        } catch (IOException e) {
            // An IOException counts as storage full only when the data file's directory has no
            // usable space; any other IOException is reported as a runtime error.
            File dir = new File(dataPath).getAbsoluteFile().getParentFile();
            status = dir != null && dir.getUsableSpace() <= 0
                    ? STABILIZER_DETECTOR_STATUS.STATUS_ERROR_STORAGE_FULL
                    : STABILIZER_DETECTOR_STATUS.STATUS_ERROR_RUNTIME_EXCEPTION;
        } catch (RuntimeException e) {
            status = STABILIZER_DETECTOR_STATUS.STATUS_ERROR_RUNTIME_EXCEPTION;
        }
        spentTime = System.currentTimeMillis() - start;
        // Set before the callback runs, so onComplete can already read isFinished as true.
        finished = true;
        if (callback != null) {
            callback.onComplete(this);
        }
    }

    private STABILIZER_DETECTOR_STATUS detect() throws IOException, InterruptedException {
        if (sourcePath == null || dataPath == null) {
            return STABILIZER_DETECTOR_STATUS.STATUS_ERROR_INVALID_INPUT;
        }
        // A null extractor, meaning the source could not be opened, counts as invalid input.
        SampleExtractor extractor = SampleExtractor.createNative(new DataSource.MediaSourceBuilder(sourcePath).build());
        if (extractor == null) {
            return STABILIZER_DETECTOR_STATUS.STATUS_ERROR_INVALID_INPUT;
        }
        CodecWrapper decoder = null;
        try {
            int track = -1;
            // The loop stops at the first track whose MIME type starts with video/, so later video
            // tracks are never measured.
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    track = i;
                }
            }
            if (track < 0) {
                return STABILIZER_DETECTOR_STATUS.STATUS_ERROR_INVALID_INPUT;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Without a frame-rate key, 30 is assumed, which makes frameUs 33333 in decode.
            int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // With no end set and no duration key, end becomes 0, so only samples at time 0 or
            // earlier pass the range checks in decode.
            long end = endUs >= 0 ? endUs : durationUs;

            try {
                decoder = CodecWrapper.createDecoderByType(format.getString(MediaFormat.KEY_MIME), extraCodec);
                decoder.configure(format, null, null, 0);
                decoder.start();
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                return STABILIZER_DETECTOR_STATUS.STATUS_ERROR_CREATING_DECODER;
            }
            extractor.selectTrack(track);
            // Seeking to the previous sync sample makes decoding start on a key frame; frames
            // before startUs are decoded but skipped in decode.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            List<String> frames = new ArrayList<>();
            boolean complete = decode(extractor, decoder, width, height, frameRate, end, frames);
            // The file is written even when the range was not reached, and then it carries
            // complete 0.
            writeData(dataPath, sourcePath, width, height, frameRate, startUs, end, complete, frames);
            return STABILIZER_DETECTOR_STATUS.STATUS_SUCCESS;
        } finally {
            extractor.release();
            if (decoder != null) {
                // stop throws IllegalStateException when configure or start failed; release still
                // runs after it.
                try {
                    decoder.stop();
                } catch (IllegalStateException ignored) {
                    // never started
                }
                decoder.release();
            }
        }
    }

    /** Decodes up to end and adds one "frame" line per frame; true when the range was reached. */
    private boolean decode(SampleExtractor extractor, CodecWrapper decoder, int width, int height, int frameRate,
                           long end, List<String> frames) throws InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // For example, 30 fps gives 33333 us, which becomes each frame line's end offset; the max
        // keeps a zero rate from dividing by zero.
        long frameUs = 1000000L / Math.max(frameRate, 1);
        byte[] previous = null;
        byte[] current = new byte[width * height];
        boolean inputDone = false;
        int lastProgress = -1;
        // Rows are taken as width bytes long until the decoder reports a "stride" key, which is
        // never allowed below width.
        int stride = width;
        while (true) {
            if (isInterrupted()) {
                throw new InterruptedException();
            }
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = decoder.getInputBuffers()[index];
                    input.clear();
                    int size = extractor.readSampleData(input, 0);
                    long time = extractor.getSampleTime();
                    // A negative size marks the end of the track, and a sample later than end also
                    // ends input; either way the decoder gets an empty end-of-stream buffer.
                    if (size < 0 || time > end) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, time, 0);
                        extractor.advance();
                    }
                }
            }
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat out = decoder.getOutputFormat();
                stride = out.containsKey("stride") ? Math.max(out.getInteger("stride"), width) : width;
            } else if (index >= 0) {
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Only frames that carry data and lie within startUs to end are measured; the
                // others are released unused.
                if (info.size > 0 && info.presentationTimeUs >= startUs && info.presentationTimeUs <= end) {
                    ByteBuffer out = decoder.getOutputBuffers()[index];
                    readLuma(out, info, width, height, stride, current);
                    // The first measured frame has no previous frame, so it records a zero shift.
                    float[] motion = previous == null ? new float[] {0, 0} : measure(previous, current, width, height);
                    // The fields are "frame", a running index, the start and end time in
                    // microseconds, dx, dy and a constant 0; mergeDataFile depends on this order
                    // and on there being seven fields.
                    frames.add(String.format(Locale.US, "frame %d %d %d %f %f %f", frames.size(),
                            info.presentationTimeUs, info.presentationTimeUs + frameUs, motion[0], motion[1], 0.0));
                    // The two luma arrays are swapped rather than reallocated; the second array is
                    // created when the first frame is measured.
                    byte[] swap = previous == null ? new byte[width * height] : previous;
                    previous = current;
                    current = swap;
                    // Progress is the share of the range covered so far: start 0, end 10000000 and
                    // a frame at 2500000 give 25. An empty range reports 100.
                    int progress = end > startUs ? (int) Math.min(100, (info.presentationTimeUs - startUs) * 100 / (end - startUs)) : 100;
                    // Only increases are reported, so onProgress receives values in rising order
                    // with no repeats.
                    if (progress > lastProgress && callback != null) {
                        lastProgress = progress;
                        callback.onProgress(progress);
                    }
                }
                // Every dequeued output buffer is released, whether it was measured or not, so the
                // decoder always gets its buffers back.
                decoder.releaseOutputBuffer(index, false);
                if (eos) {
                    return inputDone;
                }
            }
        }
    }

    /** Copies the Y plane (the first plane of every YUV 4:2:0 layout) without its row padding. */
    private static void readLuma(ByteBuffer buffer, MediaCodec.BufferInfo info, int width, int height, int stride, byte[] luma) {
        int base = info.offset;
        int available = info.size;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows are read from info.offset using the stride, so with width 1920 and stride
                // 2048 row 1 starts at byte 2048; bytes past info.size are read as 0.
                int at = y * stride + x;
                luma[y * width + x] = at < available ? buffer.get(base + at) : 0;
            }
        }
    }

    /**
     * The shift (dx, dy) of current against previous with the least mean absolute luma difference
     * over the inner grid: the camera moved by minus that much.
     */
    private static float[] measure(byte[] previous, byte[] current, int width, int height) {
        int bestX = 0;
        int bestY = 0;
        long best = Long.MAX_VALUE;
        // Shifts from -16 to 16 are tried in steps of 2, so every result is even; on a tie the
        // earlier shift wins because the test is a strict less-than.
        for (int dy = -SEARCH; dy <= SEARCH; dy += 2) {
            for (int dx = -SEARCH; dx <= SEARCH; dx += 2) {
                long sum = 0;
                int count = 0;
                // Only grid points at least SEARCH pixels from each edge are used, every STEP
                // pixels; a frame 32 pixels wide or high or smaller has no grid points, and the
                // shift stays 0, 0.
                for (int y = SEARCH; y < height - SEARCH; y += STEP) {
                    for (int x = SEARCH; x < width - SEARCH; x += STEP) {
                        int a = previous[y * width + x] & 0xFF;
                        int b = current[(y + dy) * width + (x + dx)] & 0xFF;
                        sum += Math.abs(a - b);
                        count++;
                    }
                }
                // Raw sums are compared instead of means; this ranks shifts the same way because
                // every shift uses the same number of points.
                if (count > 0 && sum < best) {
                    best = sum;
                    bestX = dx;
                    bestY = dy;
                }
            }
        }
        return new float[] {bestX, bestY};
    }

    private static void writeData(String path, String source, int width, int height, int frameRate,
                                  long start, long end, boolean complete, List<String> frames) throws IOException {
        // FileWriter replaces any existing file. PrintWriter hides write errors, so checkError is
        // needed to turn them into the IOException that run maps to a status.
        try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
            out.println("source " + source);
            out.println("size " + width + " " + height);
            out.println("framerate " + frameRate);
            out.println("range " + start + " " + end);
            out.println("complete " + (complete ? 1 : 0));
            for (String frame : frames) {
                out.println(frame);
            }
            if (out.checkError()) {
                throw new IOException("Cannot write " + path);
            }
        }
    }

    /**
     * Joins two data files of the same source into one: the frames of both in time order, the
     * union of their ranges, complete only when both were. A file that cannot be read (a failed
     * or cancelled pass) adds nothing; when neither can be read nothing is written.
     */
    public static boolean mergeDataFile(String first, String second, String merged) {
        String source = null;
        String size = null;
        String frameRate = null;
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        boolean complete = true;
        int read = 0;
        List<long[]> order = new ArrayList<>();
        List<String> frames = new ArrayList<>();
        // Header lines from the second file overwrite those from the first; only range and
        // complete combine the two files.
        for (String path : new String[] {first, second}) {
            try (BufferedReader in = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.split(" ");
                    if (line.startsWith("source ")) {
                        source = line.substring(7);
                    } else if (line.startsWith("size ")) {
                        size = line;
                    } else if (line.startsWith("framerate ")) {
                        frameRate = line;
                    } else if (line.startsWith("range ") && parts.length == 3) {
                        start = Math.min(start, Long.parseLong(parts[1]));
                        end = Math.max(end, Long.parseLong(parts[2]));
                    } else if (line.startsWith("complete ")) {
                        complete &= "1".equals(parts[1]);
                    } else if (line.startsWith("frame ") && parts.length == 7) {
                        // Each entry pairs a frame's start time with its position in frames, so
                        // sorting reorders entries without moving the lines.
                        order.add(new long[] {Long.parseLong(parts[2]), frames.size()});
                        frames.add(line);
                    }
                }
                read++;
            } catch (IOException | RuntimeException e) {
                complete = false;
            }
        }
        // When neither file could be read, no output file is created and false is returned.
        if (read == 0) {
            return false;
        }
        // List.sort is stable, so among frames with equal start times the one from the first file
        // stays in front.
        order.sort((a, b) -> Long.compare(a[0], b[0]));
        try (PrintWriter out = new PrintWriter(new FileWriter(merged))) {
            out.println("source " + source);
            out.println(size);
            out.println(frameRate);
            out.println("range " + start + " " + end);
            out.println("complete " + (complete ? 1 : 0));
            long lastStart = Long.MIN_VALUE;
            int index = 0;
            for (long[] entry : order) {
                // Where the two ranges overlap, the frame measured first is kept.
                if (entry[0] == lastStart) {
                    continue;
                }
                lastStart = entry[0];
                String[] parts = frames.get((int) entry[1]).split(" ");
                // Frames are renumbered from 0 in merged order; for example, after 120 kept frames
                // the next frame becomes frame 120, whatever its old index was.
                parts[1] = String.valueOf(index++);
                out.println(String.join(" ", parts));
            }
            return !out.checkError();
        } catch (IOException e) {
            return false;
        }
    }
}

package com.torletro.stabilizer;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import app.media.codec.LicenseException;
import app.render.VideoFrameFetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Measures the camera motion of a video between consecutive frames, for the stabilizer, on its
 * own thread. Each frame in the range is decoded small (at most ANALYSIS_SIZE pixels a side) and
 * matched against the previous one: the shift with the smallest mean luminance difference within
 * a search window is the motion, scaled back to the video's size (rotation is not measured). The
 * motion goes to a data file that StabilizerProcessor reads:
 * source, size, framerate, range, complete and one "frame" line per frame.
 */
public class StabilizerDetector extends Thread {

    private static final int ANALYSIS_SIZE = 160;
    private static final int SEARCH = 8;

    public enum STABILIZER_DETECTOR_STATUS {
        STATUS_SUCCESS,
        STATUS_ERROR_CANCELLED,
        STATUS_ERROR_DECODE,
        STATUS_ERROR_INSUFFICIENT_LICENSE,
        STATUS_ERROR_STORAGE_FULL
    }

    public interface StabilizerDetectorCallback {
        void onProgress(int progressValue);

        void onComplete(StabilizerDetector detector);
    }

    private String sourcePath;
    private String dataPath;
    private long rangeStart = 0;
    private long rangeEnd = Long.MAX_VALUE;
    private boolean extraCodec;
    private StabilizerDetectorCallback callback;
    private volatile boolean finished;
    private volatile STABILIZER_DETECTOR_STATUS status = STABILIZER_DETECTOR_STATUS.STATUS_SUCCESS;
    private long spentTime;

    public StabilizerDetector() {
        super("StabilizerDetector");
    }

    public void setFile(String sourcePath, String dataPath) {
        this.sourcePath = sourcePath;
        this.dataPath = dataPath;
    }

    public void setRange(long startUs, long endUs) {
        rangeStart = startUs;
        rangeEnd = endUs;
    }

    /** Lets the decoder fall back to the extra (licensed) component. */
    public void enableExtraCodec(boolean enable) {
        extraCodec = enable;
    }

    public void setStabilizerCallback(StabilizerDetectorCallback callback) {
        this.callback = callback;
    }

    public boolean isFinished() {
        return finished;
    }

    public STABILIZER_DETECTOR_STATUS getStatus() {
        return status;
    }

    /** Milliseconds the measurement took. */
    public long getSpentTime() {
        return spentTime;
    }

    @Override
    public void run() {
        long begin = System.currentTimeMillis();
        VideoFrameFetcher fetcher = null;
        try {
            VideoFrameFetcher.Builder builder = new VideoFrameFetcher.Builder(sourcePath)
                    .setMaxWidth(ANALYSIS_SIZE).setMaxHeight(ANALYSIS_SIZE);
            builder.allowFallback = extraCodec;
            fetcher = builder.build();
            fetcher.start(0);
            MediaFormat format = fetcher.getVideoFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            long end = Math.min(rangeEnd, fetcher.getDuration());
            measure(fetcher, width, height, frameRate, end);
        } catch (LicenseException e) {
            status = STABILIZER_DETECTOR_STATUS.STATUS_ERROR_INSUFFICIENT_LICENSE;
        } catch (IOException e) {
            File dir = new File(dataPath).getAbsoluteFile().getParentFile();
            status = dir != null && dir.getUsableSpace() < 1024 * 1024
                    ? STABILIZER_DETECTOR_STATUS.STATUS_ERROR_STORAGE_FULL
                    : STABILIZER_DETECTOR_STATUS.STATUS_ERROR_DECODE;
        } catch (RuntimeException e) {
            status = isInterrupted() ? STABILIZER_DETECTOR_STATUS.STATUS_ERROR_CANCELLED
                    : STABILIZER_DETECTOR_STATUS.STATUS_ERROR_DECODE;
        } finally {
            if (fetcher != null) {
                fetcher.release();
            }
            spentTime = System.currentTimeMillis() - begin;
            finished = true;
            if (callback != null) {
                callback.onComplete(this);
            }
        }
    }

    private void measure(VideoFrameFetcher fetcher, int width, int height, int frameRate, long end)
            throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(dataPath))) {
            out.printf(Locale.US, "source %s%n", sourcePath);
            out.printf(Locale.US, "size %d %d%n", width, height);
            out.printf(Locale.US, "framerate %d%n", frameRate);
            out.printf(Locale.US, "range %d %d%n", rangeStart, end);
            VideoFrameFetcher.Frame frame = fetcher.getFrame(rangeStart, VideoFrameFetcher.SeekMode.CLOSEST);
            int[] previous = null;
            int pw = 0;
            int ph = 0;
            long previousTime = frame.info.presentationTimeUs;
            int index = 0;
            boolean complete = true;
            while (true) {
                if (isInterrupted()) {
                    status = STABILIZER_DETECTOR_STATUS.STATUS_ERROR_CANCELLED;
                    complete = false;
                    break;
                }
                long time = frame.info.presentationTimeUs;
                Bitmap bitmap = fetcher.getBitmap();
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] luma = luminance(bitmap);
                bitmap.recycle();
                double dx = 0;
                double dy = 0;
                if (previous != null && pw == w && ph == h) {
                    int[] shift = bestShift(previous, luma, w, h);
                    dx = shift[0] * (double) width / w;
                    dy = shift[1] * (double) height / h;
                }
                out.printf(Locale.US, "frame %d %d %d %.3f %.3f %.6f%n", index++, previousTime, time, dx, dy, 0.0);
                previous = luma;
                pw = w;
                ph = h;
                previousTime = time;
                if (callback != null && end > rangeStart) {
                    callback.onProgress((int) Math.min(100, (time - rangeStart) * 100 / (end - rangeStart)));
                }
                if (time >= end || fetcher.isAtEnd()) {
                    break;
                }
                try {
                    frame = fetcher.decodeNextFrame();
                } catch (IllegalStateException eos) {
                    break;
                }
            }
            out.printf(Locale.US, "complete %d%n", complete ? 1 : 0);
            if (out.checkError()) {
                throw new IOException("write " + dataPath);
            }
        }
    }

    private static int[] luminance(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
        }
        return pixels;
    }

    /** The (dx, dy) that moves previous onto current best, within SEARCH pixels. */
    private static int[] bestShift(int[] previous, int[] current, int w, int h) {
        long bestCost = Long.MAX_VALUE;
        int[] best = {0, 0};
        for (int dy = -SEARCH; dy <= SEARCH; dy++) {
            for (int dx = -SEARCH; dx <= SEARCH; dx++) {
                long cost = 0;
                int count = 0;
                for (int y = Math.max(0, dy); y < Math.min(h, h + dy); y += 2) {
                    for (int x = Math.max(0, dx); x < Math.min(w, w + dx); x += 2) {
                        cost += Math.abs(current[y * w + x] - previous[(y - dy) * w + (x - dx)]);
                        count++;
                    }
                }
                if (count > 0) {
                    cost = cost * 1024 / count;
                    if (cost < bestCost) {
                        bestCost = cost;
                        best[0] = dx;
                        best[1] = dy;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Joins two data files of the same video into output: the header of first, the range of
     * both, and every frame of both by time (second's where both have one at the same time).
     */
    public static void mergeDataFile(String first, String second, String output) {
        List<String> header = new ArrayList<>();
        TreeMap<Long, String[]> frames = new TreeMap<>();
        long[] range = {Long.MAX_VALUE, Long.MIN_VALUE};
        boolean[] complete = {true};
        try {
            read(first, header, frames, range, complete);
            read(second, null, frames, range, complete);
            try (PrintWriter out = new PrintWriter(new FileWriter(output))) {
                for (String line : header) {
                    out.println(line);
                }
                out.printf(Locale.US, "range %d %d%n", range[0], range[1]);
                int index = 0;
                for (String[] f : frames.values()) {
                    out.printf(Locale.US, "frame %d %s %s %s %s %s%n", index++, f[2], f[3], f[4], f[5], f[6]);
                }
                out.printf(Locale.US, "complete %d%n", complete[0] ? 1 : 0);
            }
        } catch (IOException e) {
            new File(output).delete();
        }
    }

    private static void read(String path, List<String> header, TreeMap<Long, String[]> frames,
                             long[] range, boolean[] complete) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("frame") && f.length == 7) {
                    frames.put(Long.parseLong(f[2]), f);
                } else if (f[0].equals("range") && f.length == 3) {
                    range[0] = Math.min(range[0], Long.parseLong(f[1]));
                    range[1] = Math.max(range[1], Long.parseLong(f[2]));
                } else if (f[0].equals("complete")) {
                    complete[0] &= "1".equals(f.length > 1 ? f[1] : "0");
                } else if (header != null && (f[0].equals("source") || f[0].equals("size") || f[0].equals("framerate"))) {
                    header.add(line);
                }
            }
        }
    }
}

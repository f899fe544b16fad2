/*
 * Opens a GIF through a native decoder, caches its dimensions, frame count, loop count and
 * per-frame delays in public fields, and returns decoded frames as Bitmaps. loadScaled must
 * succeed before frames or timings mean anything. It swaps in a new native handle only once that
 * handle has loaded, closing the old one then. getFrameDelay and getFrame wrap the index modulo
 * the frame count, so a player can keep counting past the last frame, and timings come back in
 * microseconds.
 */
package com.torletro.cesar.media.animationGIF;

import android.graphics.Bitmap;

// GIF decoder backed by a native library
public class GifDecoder {
    public static final String TAG = GifDecoder.class.getSimpleName();

    public String              filePath = null;
    public long                decoderHandle = 0;

    public int originalWidth = 0, originalHeight = 0;
    public int width = 0, height = 0;

    public int     frameCount = 0;
    public int     loopCount = 0;
    public int[]	frameDelays = new int[0];   // Unit: ms

    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any instance calls them.
        System.loadLibrary("GIFDecoder");
    }

    public GifDecoder() {
    }

    public boolean load(String filePath) {
        // A maxSize of -1 fails the maxSize > 0 test in loadScaled, so the GIF keeps its own size.
        return loadScaled(filePath, -1);
    }

    public boolean loadScaled(String filePath, int maxSize) {
        log("load(%s)", filePath);

        this.filePath = filePath;
        long handle = nativeInit();
        boolean ok = nativeLoad(handle, filePath);
        // On failure only the new handle is closed; a previously loaded handle, its sizes and its
        // delays stay in place.
        if (!ok) {
            nativeClose(handle);
            return false;
        }
        if (decoderHandle != 0)
            nativeClose(decoderHandle);
        this.decoderHandle = handle;

        originalWidth = width = nativeGetWidth(decoderHandle);
        originalHeight = height = nativeGetHeight(decoderHandle);

        // Scaling applies only when the longer side exceeds maxSize; both sides share one ratio so
        // the aspect holds, then the low bit is cleared. Example: 640x480 with maxSize 300 gives
        // ratio 0.46875, so 300x225, trimmed to 300x224.
        final int originalMaxSize = Math.max(originalWidth, originalHeight);
        if (maxSize > 0 && originalMaxSize > maxSize) {

            final float ratio = (float)maxSize / originalMaxSize;
            // Keep the scaled size even
            width = ((int)(originalWidth * ratio)) & ~0x01;
            height = ((int)(originalHeight * ratio)) & ~0x01;
        }

        frameCount = nativeGetFrameCount(decoderHandle);
        loopCount = nativeGetLoopCount(decoderHandle);

        frameDelays = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            int delay = nativeGetDelay(decoderHandle, i);
            // Any delay that is zero or negative is replaced, so every stored delay is positive.
            frameDelays[i] = (delay > 0) ? delay : 100;     // default delay is 100ms
            log("  Frame %d, delay %d", i, frameDelays[i]);
        }

        log("load(%s), done", filePath);
        return true;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getFrameCount() { return frameCount; }
    public int getLoopCount() { return loopCount; }

    public long getFrameDelay(int index) {
        if (frameCount == 0)
            return -1;
        // Index must be non-negative; with 3 frames, index 5 maps to frame 2, and a 100 ms delay
        // comes back as 100000.
        int originalIndex = index % frameCount;
        return frameDelays[originalIndex] * 1000L;
    }

    public long getTotalDuration() {
        // Sum of all delays in microseconds, or 0 before a successful load.
        long duration = 0;
        for (int i = 0; i < frameCount; i++) {
            duration += frameDelays[i] * 1000L;
        }
        return duration;
    }

    public Bitmap getFrame(int index) {
        if (frameCount == 0)
            return null;

        log("getFrame(%d)", index);

        // The frame comes from the native side and is scaled here when loadScaled chose a smaller
        // target; filter false means no bilinear filtering.
        int newIndex = index % frameCount;
        Bitmap bitmap = nativeGetFrame(decoderHandle, newIndex);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth != width || bitmapHeight != height) {
            log("getFrame(%d), resize from %dx%d to %dx%d", index, bitmapWidth, bitmapHeight, width, height);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            bitmap = scaledBitmap;
        }

        log("getFrame(%d), done", index);

        Runtime rt = Runtime.getRuntime();
        long totalHeapSize = rt.totalMemory();
        long freeHeapSize = rt.freeMemory();
        long maxHeapSize = rt.maxMemory();
        // Logged figure is free heap plus heap not yet allocated, against the maximum heap size.
        log("Memory: %d/%d", (maxHeapSize - totalHeapSize + freeHeapSize), maxHeapSize);
        return bitmap;
    }

    public void close() {
        nativeClose(decoderHandle);
    }

    // logging is disabled
    public final void log(String format, Object... args) {
    }

    public final native long nativeInit();
    public final native boolean nativeLoad(long decoderHandle, String filePath);
    public final native void nativeClose(long decoderHandle);
    public final native int nativeGetWidth(long decoderHandle);
    public final native int nativeGetHeight(long decoderHandle);
    public final native int nativeGetFrameCount(long decoderHandle);
    public final native int nativeGetLoopCount(long decoderHandle);
    public final native int nativeGetDelay(long decoderHandle, int index);
    public final native Bitmap nativeGetFrame(long decoderHandle, int index);
}

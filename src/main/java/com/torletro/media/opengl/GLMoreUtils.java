package com.torletro.media.opengl;

import android.graphics.Bitmap;

import app.egl.EglException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Small helpers beside the GL code: the EGL call check, and direct access to a bitmap's pixels.
 * A locked bitmap's pixels are handed out as a direct buffer of the bitmap's size; whatever is
 * written into it becomes the bitmap's pixels when it is unlocked.
 */
public final class GLMoreUtils {

    private static final Map<Bitmap, ByteBuffer> sLocked = new IdentityHashMap<>();

    private GLMoreUtils() {
    }

    /** Throws EglException for call, with the EGL error code, unless cond holds. */
    public static void check(boolean cond, int error, String call) {
        if (!cond) {
            throw new EglException(call, error);
        }
    }

    /** The bitmap's pixels, in its own byte layout, until {@link #unlockPixels}. */
    public static ByteBuffer lockPixels(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        synchronized (sLocked) {
            sLocked.put(bitmap, buffer);
        }
        return buffer;
    }

    /** Writes the locked buffer back into the bitmap. */
    public static void unlockPixels(Bitmap bitmap) {
        ByteBuffer buffer;
        synchronized (sLocked) {
            buffer = sLocked.remove(bitmap);
        }
        if (buffer != null) {
            buffer.rewind();
            bitmap.copyPixelsFromBuffer(buffer);
        }
    }
}

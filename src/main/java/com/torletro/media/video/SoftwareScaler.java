/*
 * Wraps a native scaling context that converts frames from one size and pixel format to another
 * and can draw the result into a new Bitmap. The static block loads the native libraries and runs
 * init once per class load. The constructor then calls setup, which must leave a non-zero handle.
 * After that, scale and toBitmap reuse the same context, and finalize calls release.
 */
package com.torletro.media.video;

import android.graphics.Bitmap;

import com.torletro.media.opengl.GLMoreUtils;

import app.core.media.NativeLibraries;
import app.render.BitmapConverter;

import java.nio.ByteBuffer;

import jni.annotation.AccessedByNative;

public final class SoftwareScaler implements BitmapConverter {
    @AccessedByNative
    private long mNativeContext;
    public final int dstFormat;
    public final int dstHeight;
    public final int dstWidth;
    public final int srcFormat;

    public final native void setup(int srcWidth, int srcHeight, int srcFormat, int dstWidth, int dstHeight, int dstFormat, int flags);

    public static native void init();

    @Override
    public native void release();

    public native void scale(ByteBuffer src, ByteBuffer dst);

    // Native libraries must be loaded before the native side is initialized.
    static {
        NativeLibraries.load();
        init();
    }

    public static SoftwareScaler create(int srcWidth, int srcHeight, int srcFormat, int dstWidth, int dstHeight, int dstFormat) {
        return createWithFlags(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, 0);
    }

    public static SoftwareScaler createWithFlags(int srcWidth, int srcHeight, int srcFormat, int dstWidth, int dstHeight, int dstFormat, int flags) {
        return new SoftwareScaler(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, flags);
    }

    public SoftwareScaler(int srcWidth, int srcHeight, int srcFormat, int dstWidth, int dstHeight, int dstFormat, int flags) {
        setup(srcWidth, srcHeight, srcFormat, dstWidth, dstHeight, dstFormat, flags);
        // setup signals failure only through this handle, so checking it here stops an unusable
        // scaler from being returned.
        if (this.mNativeContext == 0) {
            throw new IllegalStateException("Could not initialize a SwScale context. " + srcWidth + "x" + srcHeight + "@" + Integer.toHexString(srcFormat) + " => " + dstWidth + "x" + dstHeight + "@" + Integer.toHexString(dstFormat) + " flags:" + flags);
        }
        this.srcFormat = srcFormat;
        this.dstFormat = dstFormat;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
    }

    @Override
    public Bitmap toBitmap(ByteBuffer frame) {
        // Only destination formats that map to a Bitmap.Config can be drawn; other formats fail
        // before any bitmap is allocated.
        Bitmap.Config bitmapConfig = ColorConverter.toBitmapConfig(this.dstFormat);
        if (bitmapConfig == null) {
            throw new IllegalStateException("Target color format has no compatible Bitmap.Config.");
        }
        // The bitmap matches the destination size given to setup, so its locked pixel buffer is
        // shaped for the scaler's output.
        Bitmap bitmap = Bitmap.createBitmap(this.dstWidth, this.dstHeight, bitmapConfig);
        ByteBuffer pixels = GLMoreUtils.lockPixels(bitmap);
        try {
            scale(frame, pixels);
        } finally {
            GLMoreUtils.unlockPixels(bitmap);
        }
        return bitmap;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // super.finalize still runs if the native release throws.
            release();
        } finally {
            super.finalize();
        }
    }
}

package com.torletro.media.video;

import android.graphics.Bitmap;

import com.torletro.media.CLMediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts frames between the codecs' YUV 4:2:0 layouts (planar I420, semi-planar NV12) and
 * RGBA, with BT.601 video-range coefficients. Used on the encoder input path (RGBA to YUV) and to
 * turn decoder output buffers into Bitmaps (YUV to RGBA).
 */
public class ColorConverter {
    public final int srcFormat;
    public final int dstFormat;
    public final int width;
    public final int height;
    /** The last source frame handed to load(). */
    private ByteBuffer loaded;

    public ColorConverter(int srcFormat, int dstFormat, int width, int height) {
        if (!(isYuv(srcFormat) && dstFormat == CLMediaFormat.COLOR_FormatRGBA8888) && !(srcFormat == CLMediaFormat.COLOR_FormatRGBA8888 && isYuv(dstFormat))) {
            throw new UnsupportedOperationException("Unsupported conversion " + Integer.toHexString(srcFormat) + " => " + Integer.toHexString(dstFormat));
        }
        this.srcFormat = srcFormat;
        this.dstFormat = dstFormat;
        this.width = width;
        this.height = height;
    }

    /** A decoder-output converter: srcFormat frames of width x height into RGBA Bitmaps. */
    public ColorConverter(int srcFormat, int width, int height) {
        this(srcFormat, CLMediaFormat.COLOR_FormatRGBA8888, width, height);
    }

    public static ColorConverter create(int srcFormat, int dstFormat) {
        return new ColorConverter(srcFormat, dstFormat, 0, 0);
    }

    public static boolean isYuv(int format) {
        return format == CLMediaFormat.COLOR_FormatYUV420Planar || format == CLMediaFormat.COLOR_FormatYUV420SemiPlanar;
    }

    /** The Bitmap.Config that holds pixels of that format, or null when none does. */
    public static Bitmap.Config toBitmapConfig(int format) {
        if (format == CLMediaFormat.COLOR_FormatRGBA8888) {
            return Bitmap.Config.ARGB_8888;
        } else if (format == CLMediaFormat.COLOR_FormatRGB565) {
            return Bitmap.Config.RGB_565;
        }
        return null;
    }

    /** The colour format of a Bitmap.Config's pixels; RGB_565 stays 565, anything else is RGBA. */
    public static int fromBitmapConfig(Bitmap.Config config) {
        return config == Bitmap.Config.RGB_565 ? CLMediaFormat.COLOR_FormatRGB565 : CLMediaFormat.COLOR_FormatRGBA8888;
    }

    /** Converts one width x height frame from src (at its position) into dst (at its position). */
    public void convert(ByteBuffer src, ByteBuffer dst, int width, int height) {
        if (isYuv(dstFormat)) {
            rgbaToYuv(src, dst, width, height, dstFormat == CLMediaFormat.COLOR_FormatYUV420SemiPlanar);
        } else {
            yuvToRgba(src, dst, width, height, srcFormat == CLMediaFormat.COLOR_FormatYUV420SemiPlanar);
        }
    }

    /** Keeps the frame for the next toBitmap. */
    public void load(ByteBuffer frame) {
        loaded = frame;
    }

    /** The loaded frame as an ARGB_8888 Bitmap of the given size (at most the frame's size). */
    public Bitmap toBitmap(int width, int height) {
        int w = Math.min(width, this.width);
        int h = Math.min(height, this.height);
        ByteBuffer rgba = ByteBuffer.allocateDirect(this.width * this.height * 4).order(ByteOrder.nativeOrder());
        yuvToRgba(loaded.duplicate(), rgba, this.width, this.height, srcFormat == CLMediaFormat.COLOR_FormatYUV420SemiPlanar);
        rgba.rewind();
        Bitmap full = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        full.copyPixelsFromBuffer(rgba);
        if (w == this.width && h == this.height) {
            return full;
        }
        Bitmap cropped = Bitmap.createBitmap(full, 0, 0, w, h);
        full.recycle();
        return cropped;
    }

    public void release() {
        loaded = null;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    static void yuvToRgba(ByteBuffer src, ByteBuffer dst, int width, int height, boolean semiPlanar) {
        int base = src.position();
        int frame = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = src.get(base + y * width + x) & 0xFF;
                int c = (y / 2) * chromaWidth + x / 2;
                int u;
                int v;
                if (semiPlanar) {
                    u = src.get(base + frame + 2 * c) & 0xFF;
                    v = src.get(base + frame + 2 * c + 1) & 0xFF;
                } else {
                    u = src.get(base + frame + c) & 0xFF;
                    v = src.get(base + frame + chromaSize + c) & 0xFF;
                }
                int l = 1192 * Math.max(luma - 16, 0);
                u -= 128;
                v -= 128;
                dst.put((byte) clamp((l + 1634 * v) >> 10));
                dst.put((byte) clamp((l - 833 * v - 400 * u) >> 10));
                dst.put((byte) clamp((l + 2066 * u) >> 10));
                dst.put((byte) 0xFF);
            }
        }
    }

    static void rgbaToYuv(ByteBuffer src, ByteBuffer dst, int width, int height, boolean semiPlanar) {
        int base = src.position();
        int out = dst.position();
        int frame = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = base + (y * width + x) * 4;
                int r = src.get(p) & 0xFF;
                int g = src.get(p + 1) & 0xFF;
                int b = src.get(p + 2) & 0xFF;
                dst.put(out + y * width + x, (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * chromaWidth + x / 2;
                    byte u = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (semiPlanar) {
                        dst.put(out + frame + 2 * c, u);
                        dst.put(out + frame + 2 * c + 1, v);
                    } else {
                        dst.put(out + frame + c, u);
                        dst.put(out + frame + chromaSize + c, v);
                    }
                }
            }
        }
    }
}

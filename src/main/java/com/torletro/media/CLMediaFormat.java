package com.torletro.media;

import android.media.MediaFormat;

/**
 * Colour-format constants of the media library and the track-kind checks on a MediaFormat.
 */
public final class CLMediaFormat {
    /** 8-bit RGBA, byte order R, G, B, A (as GLES reads pixels back). */
    public static final int COLOR_FormatRGBA8888 = 0x7F008888;
    /** 16-bit RGB 565, as MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565. */
    public static final int COLOR_FormatRGB565 = 6;
    /** I420: a Y plane, then a U plane and a V plane at quarter size. */
    public static final int COLOR_FormatYUV420Planar = 19;
    /** NV12: a Y plane, then one plane of interleaved U and V at quarter size. */
    public static final int COLOR_FormatYUV420SemiPlanar = 21;

    private CLMediaFormat() {
    }

    public static boolean isVideo(MediaFormat format) {
        return hasMimePrefix(format, "video/");
    }

    public static boolean isAudio(MediaFormat format) {
        return hasMimePrefix(format, "audio/");
    }

    private static boolean hasMimePrefix(MediaFormat format, String prefix) {
        String mime = format == null ? null : format.getString(MediaFormat.KEY_MIME);
        return mime != null && mime.startsWith(prefix);
    }
}

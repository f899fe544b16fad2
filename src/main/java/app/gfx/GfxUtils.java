package app.gfx;

import android.media.MediaCodecInfo;

/**
 * Sizes of raw picture buffers by colour format.
 */
public final class GfxUtils {

    /** The engine's own RGBA 8:8:8:8 format id, next to the codec formats. */
    public static final int COLOR_FORMAT_RGBA8888 = 0x7f008888;

    private GfxUtils() {
    }

    /** Bytes of one width x height picture in colorFormat; YUV 4:2:0 for every planar format. */
    public static int getBufferSize(int colorFormat, int width, int height) {
        switch (colorFormat) {
            case COLOR_FORMAT_RGBA8888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
                return width * height * 4;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR888:
                return width * height * 3;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitBGR565:
                return width * height * 2;
            default:
                return width * height * 3 / 2;
        }
    }
}

package app.capability;

import com.torletro.cesar.media.animationGIF.GifDecoder;

/**
 * Reads facts about animated GIF files through the GIF decoder.
 */
public final class GifUtils {
    private GifUtils() {
    }

    /**
     * One pass of the animation in microseconds: the sum of the frame delays. A file the decoder
     * cannot open gives 0.
     */
    public static long getGifDuration(String path) {
        GifDecoder decoder = new GifDecoder();
        if (!decoder.load(path)) {
            return 0;
        }
        try {
            return decoder.getTotalDuration();
        } finally {
            decoder.close();
        }
    }
}

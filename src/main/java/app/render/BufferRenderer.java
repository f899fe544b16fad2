package app.render;

import android.media.MediaFormat;

/**
 * Draws decoded frames that a codec renders to a surface: it learns the frame layout from the
 * output format, then takes each frame's buffer holder and lets it reach the surface.
 */
public interface BufferRenderer {

    void configure(MediaFormat format);

    void consume(BufferHolder<?> holder);
}

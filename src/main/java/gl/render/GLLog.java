package gl.render;

import android.graphics.Bitmap;

/**
 * Holds the callback a render handler uses to ask its render thread for work that only the thread
 * can do. The GL error and state helpers live on {@link RenderThread}.
 */
public class GLLog {

    /**
     * Implemented by the render thread; handed to each handler through setRenderCallback.
     */
    public interface RendererCallback {
        /** Saves the frame just drawn, width x height, to path in format. */
        void onSnapShot(Bitmap.CompressFormat format, String path, int width, int height);
    }
}

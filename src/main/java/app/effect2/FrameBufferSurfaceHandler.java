package app.effect2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import gl.render.RenderThread;

/**
 * The texture of a still picture (photo, drawable, colour pattern): read by the render objects
 * as a plain 2D texture. updateContent may be called from any thread; the bitmap is uploaded on
 * the render thread.
 */
public class FrameBufferSurfaceHandler extends SurfaceTextureHandler {

    private final RenderThread renderThread;

    public FrameBufferSurfaceHandler(String label, RenderThread renderThread) {
        super(label);
        this.renderThread = renderThread;
        setUseFrameBufferTexture(true);
    }

    @Override
    public void reset() {
        super.reset();
        setUseFrameBufferTexture(true);
    }

    /** Uploads bitmap into the texture and waits until it is there. */
    public void updateContent(final Bitmap bitmap) {
        renderThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture[0]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                RenderThread.checkGlError("updateContent %s", getLabel());
            }
        }, true);
    }
}

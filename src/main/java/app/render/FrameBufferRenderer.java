package app.render;

import android.opengl.GLES20;

/**
 * A frame buffer drawing into a given texture: bind() makes the texture the target of the next
 * draws.
 */
public final class FrameBufferRenderer {

    private final int textureId;
    private final int target;
    private final int[] frameBuffer = {0};

    private FrameBufferRenderer(int textureId, int target) {
        this.textureId = textureId;
        this.target = target;
    }

    /** What create() builds: a frame buffer over textureId of the texture target. */
    public static FrameBufferRenderer forTexture(int textureId, int target) {
        return new FrameBufferRenderer(textureId, target);
    }

    /** Makes the frame buffer and attaches the texture; needs a current context. */
    public FrameBufferRenderer create() {
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return this;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
    }

    /** With drop, the context is already gone and nothing is deleted. */
    public void release(boolean drop) {
        if (!drop && frameBuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        }
        frameBuffer[0] = 0;
    }
}

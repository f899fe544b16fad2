/*
 * Pairs an OffscreenSurface with a FrameBufferRenderer created for that surface's texture as
 * GL_TEXTURE_2D.
 */
package app.egl;

import android.opengl.GLES20;

import app.render.FrameBufferRenderer;

public final class TextureRenderTarget {

    public OffscreenSurface surface;
    public FrameBufferRenderer texture;

    public TextureRenderTarget(int width, int height) {
        surface = new OffscreenSurface(width, height);
    }

    public void prepare() {

        // The surface is made current first, so the framebuffer renderer is created and bound in
        // this surface's context.
        surface.makeCurrent();

        // Created only on the first prepare, then reused; release clears it.
        if (texture == null) {
            texture = FrameBufferRenderer.forTexture(surface.getTexture(), GLES20.GL_TEXTURE_2D)
                    .create();
        }

        texture.bind();
    }

    public void swapBuffers() {
        surface.swapBuffers();
    }

    public void release(boolean drop) {

        if (surface != null) {
            surface.release(drop);
            surface = null;
        }

        if (texture != null) {
            texture.release(drop);
            texture = null;
        }
    }

}

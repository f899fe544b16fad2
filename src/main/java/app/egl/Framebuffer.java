/*
 * Scopes a framebuffer binding. Construction saves the currently bound framebuffer, read through
 * queryBinding, then binds the given id. close rebinds the saved framebuffer.
 */
package app.egl;

import android.opengl.GLES20;

public final class Framebuffer extends GlResource {
    public Framebuffer(int id) {
        // GL_FRAMEBUFFER, GL_FRAMEBUFFER_BINDING
        this(id, GLES20.GL_FRAMEBUFFER, GLES20.GL_FRAMEBUFFER_BINDING);
    }

    public Framebuffer(int id, int target, int binding) {
        super(id, target, binding);
    }

    @Override
    public int queryBinding() {
        int[] bounds = new int[1];
        GLES20.glGetIntegerv(bindingQuery, bounds, 0);
        return bounds[0];
    }

    @Override
    public void bind(int id) {
        GLES20.glBindFramebuffer(target, id);
    }
}

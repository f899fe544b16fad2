/*
 * Scopes a 2D texture binding. Construction saves the currently bound texture, read through
 * queryBinding, then binds the given id. close rebinds the saved texture.
 */
package app.egl;

import android.opengl.GLES20;

public final class Texture extends GlResource {
    public Texture(int id) {
        // GL_TEXTURE_2D, GL_TEXTURE_BINDING_2D
        this(id, GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_BINDING_2D);
    }

    public Texture(int id, int target, int binding) {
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
        GLES20.glBindTexture(target, id);
    }
}

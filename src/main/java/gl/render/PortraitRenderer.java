package gl.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.SurfaceHandlerPool;

/**
 * The renderer of a portrait export: the graph is compiled and drawn landscape (the player swaps
 * the view size), and the screen pass turns it a quarter to fill the portrait encoder surface.
 */
public class PortraitRenderer extends EGL14Renderer {

    public PortraitRenderer(SurfaceHandlerPool handlerPool) {
        super(handlerPool, "PortraitRenderer");
    }

    @Override
    protected void setupScreenPass(float[] projection) {
        GLES20.glViewport(0, 0, getViewHeight(), getViewWidth());
        Matrix.rotateM(projection, 0, 90f, 0f, 0f, 1f);
    }
}

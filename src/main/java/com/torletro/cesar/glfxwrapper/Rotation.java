/*
 * Renders one cropped shape, rotated by the rotateAngleX, rotateAngleY and rotateAngleZ
 * parameters, with a program built from the "vertex" and "fragment" sources. init fills
 * mProjectionMatrix with a perspective frustum. drawRenderObj then puts that matrix into the
 * argument map as "projectionMatrix" before rendering, replacing any projection the caller
 * supplied, so init must come first.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import gl.render.GLShape;
import gl.render.ProgramRenderHandler;

import java.util.Map;

public class Rotation extends ProgramRenderHandler {

    private static final String TAG = "Rotation";
    private static final boolean DEBUG_MSG = false;
    private
    void debugMsg(String TAG, Object... params) {
    }

    public float[] mProjectionMatrix = new float[16];

    public Rotation(Map<String, Object> fxArgs)
    {
        super(fxArgs);
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                   mGLFX.getParameter("cropTop"),
                   mGLFX.getParameter("cropWidth"),
                   mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                   mGLFX.getParameter("rotateAngleY"),
                   mGLFX.getParameter("rotateAngleZ")).build());
    }

    @Override
    public void buildPrograms()
    {
        ShaderSource ss = new ShaderSource("vertex", "fragment");
        buildPrograms(ss);
    }

    @Override
    public void clearColor()
    {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void drawRenderObj(Map<String, Object> renderObjArgs)
    {
        renderObjArgs.put("projectionMatrix", mProjectionMatrix);
        rendering(renderObjArgs);
    }

    @Override
    public void init(Map<String, Object> initArgs)
    {
        super.init(initArgs);
        // A half-width of 1 at the near plane 1.9999 gives a field of view of about 53 degrees on
        // both axes (2·atan(1/1.9999)); anything nearer than 1.9999 or beyond 10 is clipped.
        Matrix.frustumM(mProjectionMatrix, 0, -1, 1, -1, 1f, 1.9999f, 10f);
    }

    @Override
    public void rendering(Map<String, Object> renderingArgs)
    {
        rendering(renderingArgs, 0, 0);
    }

}

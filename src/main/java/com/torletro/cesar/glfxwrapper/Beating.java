/*
 * Renders a pulsing scale effect. The constructor builds one shape from the crop and rotation
 * parameters. prepare computes a scale for the current time within each beat and hands it to that
 * shape. drawRenderObj then binds the target framebuffer, program, parameter binders, textures and
 * camera matrices, and draws the shapes with blending off. For a frame to show its current scale,
 * prepare must run before drawRenderObj.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.IntParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;
import java.util.Set;

public class Beating extends EffectRenderer {
    /**
     * The fraction of each beat spent growing: with 0.2 the scale rises over the first fifth of
     * the beat and returns over the other four fifths.
     */
    private final static float BEATING_PEAK = 0.2f;
    /**
     * Scratch model matrix; prepare resets it to identity each time, so scales never compound
     * across frames.
     */
    public float[] mModelMatrix = new float[16];

    public Beating(Map<String, Object> params) {
        super(params);

        GLShape.ShapeBuilder builder = new GLShape.ShapeBuilder();

        builder.setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"));

        // prepare relies on this shape being first in mGLShapeList.
        mGLShapeList.add(builder.build());
    }


    @Override
    public void drawRenderObj(Map<String, Object> args) {
        int i;
        float[] projectionMatrix;
        float[] viewMatrix;
        int[] oesTexIDList;
        int[] fboTexIDList;
        String[] fboNameList;
        String[] oesNameList;
        String rm;

        // Unboxes the entry, so a missing renderToFBO key throws NullPointerException.
        boolean bRenderToFbo = (boolean) args.get("renderToFBO");

        oesNameList = (String[]) args.get("oesNameList");
        oesTexIDList = (int[]) args.get("oesTexIDList");

        fboNameList = (String[]) args.get("fboNameList");
        fboTexIDList = (int[]) args.get("fboTexIDList");

        projectionMatrix = (float[]) args.get("projectionMatrix");
        viewMatrix = (float[]) args.get("viewMatrix");
        rm = (String) args.get("renderMode");

        // With mProgramObject at -1 nothing is drawn and no framebuffer is bound.
        if (mProgramObject == -1) {
            return;
        }

        // The mode arrives as the enum constant's string form. A mode that matches neither branch
        // draws into whatever framebuffer is already bound.
        if (rm.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            debugLog("drawRenderObj %s, RENDER_TO_FBO, bindFrameBuffer(%d, %d)", this, mOutFBObj[0], mOutFBTexID[0]);
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // Clears the offscreen target to opaque black, so areas the shape does not cover have
            // a known colour.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (rm.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            debugLog("drawRenderObj %s, RENDER_TO_SCREEN, bindPrimaryFramebuffer(%d)", this, mPrimaryFramebuffer[0]);
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        } else {
            debugLog("drawRenderObj %s, RENDER_TO_PARENT(?)", this);
        }

        RenderThread.setState(0);

        GLES20.glUseProgram(mProgramObject);

        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // Each binder uploads into the program now in use, so this must follow glUseProgram.
        Set<ParamBinder> handlerSet = mHandlerMap.keySet();
        for (ParamBinder h : handlerSet) {
            h.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        // Pairs names with texture ids by index and stops at the shorter array, so any extra name
        // or id is ignored.
        for (i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            debugLog("drawRenderObj %s, attachOESTex %d, name %s, id %d", this, i, oesNameList[i], oesTexIDList[i]);
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }

        // Same index pairing for the 2D framebuffer textures.
        for (i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
            debugLog("drawRenderObj %s, attach2DTex %d, name %s, id %d", this, i, fboNameList[i], fboTexIDList[i]);
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
        }

        int pMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(pMatrixLoc, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int vMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(vMatrixLoc, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Shapes are drawn with blending off so they overwrite the target; the call after the loop
        // turns blending back on.
        GLES20.glDisable(GLES20.GL_BLEND);

        // draw all shapes.
        for (GLShape shape : mGLShapeList) {
            debugLog("drawRenderObj %s, draw shape %s", this, shape);
            shape.draw(mProgramObject, bRenderToFbo);
            RenderThread.checkGlError("draw shape:");
        }

        GLES20.glEnable(GLES20.GL_BLEND);

    }

    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);

        long effectStart;
        long timeUs;
        long effectDurationUs;
        float progress;

        // Both entries are unboxed as long, so each must be present and hold a Long.
        effectStart = (long) params.get("startTime");
        timeUs = (long) params.get("timeUs");

        // length of one beat, from the frequency parameter
        effectDurationUs = 10000000 / ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Frequency_Name")).getValue();

        // Strength is a percentage. For example, 150 gives a peak scale of 1.5, 50 shrinks to half
        // size, and 100 leaves the shape unchanged.
        float fMaxRatio = ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Strength_Name")).getValue() / 100.0f;

        // Position within the current beat, in [0, 1) when timeUs is not before startTime. For
        // example, startTime 0, timeUs 1,300,000 and frequency 20 give a 500,000 us beat, a
        // remainder of 300,000 and progress 0.6. The frequency must be nonzero for the beat-length
        // division.
        progress = ((timeUs - effectStart) % effectDurationUs) / (float) (effectDurationUs);
        float fRatio;

        // scale rises to the peak, then falls back for the rest of the beat
        if (progress < BEATING_PEAK) {
            // Linear ramp from 1 at progress 0 up to fMaxRatio at BEATING_PEAK; with fMaxRatio
            // 1.5, progress 0.1 gives 1 + 0.1 × 0.5 / 0.2 = 1.25.
            fRatio = 1.0f + progress * (fMaxRatio - 1.0f) / BEATING_PEAK;
        } else {
            // Linear ramp from fMaxRatio at the peak back to 1 at the end of the beat, so each
            // beat joins the next without a jump; progress 0.6 with 1.5 gives 1 + 0.4 × 0.5 / 0.8
            // = 1.25.
            fRatio = 1.0f + (1 - progress) * (fMaxRatio - 1.0f) / (1 - BEATING_PEAK);
        }

        Matrix.setIdentityM(mModelMatrix, 0);
        // Scales x and y equally and keeps z at 1, so the shape grows or shrinks about the model
        // origin.
        Matrix.scaleM(mModelMatrix, 0, fRatio, fRatio, 1.0f);

        // Only the first shape gets the scale.
        mGLShapeList.get(0).applyTransformMatrix(mModelMatrix);
    }


}

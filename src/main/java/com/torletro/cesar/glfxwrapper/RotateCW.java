/*
 * Draws a two-layer transition in which a second copy of the cropped input turns into place over
 * the first. Each frame, prepare maps the current time to a progress value and then to a factor
 * fac. It writes a rotation, plus an optional pop-out scale, into mTransformMatrix and applies it
 * only to shape 1. drawRenderObj binds the target framebuffer, the program, the parameter
 * bindings, the input textures and the matrices, then draws shape 0 and shape 1 in that order.
 * init must run before prepare because it sets the aspect ratio the matrix uses.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.BoolParam;
import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class RotateCW extends EffectRenderer
{
    /**
     * Width over height of the view; it stays 0 until init sets it, and the transform in prepare
     * divides by it.
     */
    private float mRatio;

    /**
     * Rebuilt from identity on each prepare that finds the percentage parameter, then handed to
     * shape 1.
     */
    public float mTransformMatrix [] = new float[16];

    public RotateCW(Map<String, Object> fxArgs)
    {
        super(fxArgs);

        // Both shapes use the same crop, but only shape 1 later gets a transform, so shape 0 stays
        // fixed and is drawn first.
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                   mGLFX.getParameter("cropTop"),
                   mGLFX.getParameter("cropWidth"),
                   mGLFX.getParameter("cropHeight")).build());
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                   mGLFX.getParameter("cropTop"),
                   mGLFX.getParameter("cropWidth"),
                   mGLFX.getParameter("cropHeight")).build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> renderObjArgs)
    {
        // Every key must be present: unboxing a missing renderToFBO throws, and null arrays fail
        // in the loops below.
        boolean bRenderToFBO = (boolean) renderObjArgs.get("renderToFBO");
        String[] oesNameList = (String[])renderObjArgs.get("oesNameList");
        int[] oesTexIDList = (int[])renderObjArgs.get("oesTexIDList");
        String[] fboNameList = (String[])renderObjArgs.get("fboNameList");
        int[] fboTexIDList = (int[])renderObjArgs.get("fboTexIDList");
        float [] projectionMatrix = (float[])renderObjArgs.get("projectionMatrix");
        float [] viewMatrix = (float[])renderObjArgs.get("viewMatrix");
        String renderMode = (String)renderObjArgs.get("renderMode");

        if (mProgramObject != -1) {

            // FBO mode binds and clears the output framebuffer, and screen mode binds the default
            // one; any other mode draws into whatever framebuffer is already bound.
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT);
            }
            else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }

            RenderThread.setState(0);

            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            // Each registered parameter binder sets its uniforms on the program before the
            // textures and matrices are attached.
            for (ParamBinder handler : mHandlerMap.keySet()) {
                handler.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }

            // Names and IDs are paired by index, and the loop stops at the shorter array.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }

            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }

            int uPMLoc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");

            GLES20.glUniformMatrix4fv(uPMLoc, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int uVMLoc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");

            GLES20.glUniformMatrix4fv(uVMLoc, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // The same program draws both layers, and this uniform is the only thing that tells
            // them apart: shape 0 gets 0 and shape 1, drawn second, gets 1.
            int txIndexLoc = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
            GLES20.glUniform1i(txIndexLoc, 0);
            mGLShapeList.get(0).draw(mProgramObject, bRenderToFBO);

            GLES20.glUniform1i(txIndexLoc, 1);
            mGLShapeList.get(1).draw(mProgramObject, bRenderToFBO);
        }
    }

    @Override
    public void init(Map<String, Object> initArgs)
    {
        super.init(initArgs);
        // The integer sizes are cast before dividing, so 1920x1080 gives 1.777… rather than 1.
        mRatio = (float)mViewWidth/mViewHeight;
    }

    @Override
    public void prepare(Map<String, Object> prepareArgs)
    {
        super.prepare(prepareArgs);

        BoolParam popOutParam = (BoolParam) mGLFX.getParameter("IDS_Tr_Param_PopOut_Name");
        boolean popOut = popOutParam.getValue();
        // Unboxing throws if any of these keys is missing.
        long startTime = (Long) prepareArgs.get("startTime");
        long endTime = (Long) prepareArgs.get("endTime");
        long currentTime = (Long) prepareArgs.get("timeUs");
        float progressStart = (Float) prepareArgs.get("progressStart");
        float progressEnd = (Float) prepareArgs.get("progressEnd");
        // Example: start 0, end 1,000,000, timeUs 250,000 and a progress range of 0..1 give 0.25.
        // The cast makes this a float division, so equal start and end times yield Infinity or NaN
        // instead of an exception.
        float progress = (float) (currentTime - startTime) / (endTime - startTime) * (progressEnd - progressStart) + progressStart;

        FloatParam percentageParam = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentageParam != null) {
            // With range 1 and offset 0, fac equals progress.
            float fac = progress * percentageParam.getRange() + percentageParam.getOffset();
            // Pop-out grows the layer from half size at fac 0 to full size at fac 1; without it
            // the layer stays at full size.
            float scale = popOut ? (fac * 0.5f + 0.5f) : 1.0f;
            // The angle falls from 90 degrees at fac 0 to 0 at fac 1; for example, fac 0.25 gives
            // 67.5.
            float deg = 90.0f * (1.0f - fac);
            Matrix.setIdentityM(mTransformMatrix, 0);
            // Android Matrix post-multiplies, so each vertex is first scaled by mRatio*scale in x
            // and scale in y, then rotated about z, and finally has x divided by mRatio. The
            // rotation therefore happens in square units, and the layer is not sheared on a
            // non-square view.
            Matrix.scaleM(mTransformMatrix, 0, 1.0f / mRatio, 1.0f, 1.0f);
            Matrix.rotateM(mTransformMatrix, 0, deg, 0.0f, 0.0f, 1.0f);
            Matrix.scaleM(mTransformMatrix, 0, mRatio * scale, scale, 1.0f);
            mGLShapeList.get(1).applyTransformMatrix(mTransformMatrix);
        }
    }

}

/*
 * Draws a wave distortion, passing the period and amplitude parameters to the shader as uniforms.
 * init() caches the view's width-to-height ratio, and drawRenderObj() multiplies the period by it
 * so the wave keeps its look on wide or tall views. init() must therefore run before drawing, or
 * the period is sent as zero. Each draw binds every registered ParamBinder, the input textures and
 * both matrices, then draws the shapes with blending off.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Iterator;
import java.util.Map;

public class WaveEfx extends EffectRenderer {

    /**
     * Width over height. Casting before the division keeps the fraction, so 1920 by 1080 gives
     * about 1.78 rather than 1.
     */
    private float mRatio;

    public WaveEfx(Map<String, Object> data) {
        super(data);

        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
                .build();
        mGLShapeList.add(shape);
    }

    @Override
    public void init(Map<String, Object> data) {
        super.init(data);

        mRatio = (float) mViewWidth / mViewHeight;
    }

    @Override
    public void drawRenderObj(Map<String, Object> data) {
        boolean renderToFBO = (Boolean) data.get("renderToFBO");
        String oesNameList[] = (String[]) data.get("oesNameList");
        int oesTexIDList[] = (int[]) data.get("oesTexIDList");
        String fboNameList[] = (String[]) data.get("fboNameList");
        int fboTexIDList[] = (int[]) data.get("fboTexIDList");
        float pMatrix[] = (float[]) data.get("projectionMatrix");
        float vMatrix[] = (float[]) data.get("viewMatrix");
        String renderMode = (String) data.get("renderMode");
        int handler;

        // Nothing is drawn until a program exists. The FBO path clears to opaque black so only
        // this pass's shapes remain.
        if (mProgramObject != -1) {
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }

            RenderThread.setState(0);

            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
            // Each binder uploads its own parameter into the program, so glUseProgram must come
            // first.
            for (Iterator<ParamBinder> i = mHandlerMap.keySet().iterator(); i.hasNext(); ) {
                ParamBinder curHandler = i.next();
                curHandler.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            for (int j = 0; j < oesNameList.length && j < oesTexIDList.length; j++) {
                attachOESTex(mProgramObject, oesNameList[j], oesTexIDList[j]);
            }
            for (int j = 0; j < fboNameList.length && j < fboTexIDList.length; j++) {
                attach2DTex(mProgramObject, fboNameList[j], fboTexIDList[j]);
            }

            // Projection Matrix
            handler = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(handler, 1, false, pMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // View Matrix
            handler = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(handler, 1, false, vMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // Read at draw time rather than in prepare(), so the current values reach the shader.
            // The casts require both parameters to exist as FloatParams.
            float paramPeriod = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Period_Name")).getValue();
            float paramAmplitude = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Amplitude_Name")).getValue();

            handler = GLES20.glGetUniformLocation(mProgramObject, "u_Period");
            // For example, a period of 2 on a view with ratio 1.78 sends about 3.56.
            GLES20.glUniform1f(handler, paramPeriod * mRatio);

            handler = GLES20.glGetUniformLocation(mProgramObject, "u_Amplitude");
            GLES20.glUniform1f(handler, paramAmplitude);

            // Set Blend
            GLES20.glDisable(GLES20.GL_BLEND);

            // Blending is off while the shapes draw so they overwrite the target, and it is back
            // on for the renderers that follow.
            for (GLShape shape : mGLShapeList) {
                shape.draw(mProgramObject, renderToFBO);
                RenderThread.checkGlError("draw shape:");
            }

            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }
}

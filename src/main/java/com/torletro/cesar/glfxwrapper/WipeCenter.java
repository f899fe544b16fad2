/*
 * Draws a centre wipe over one quad that the constructor crops from the effect's parameters.
 * drawRenderObj takes everything from the drawData map. It binds the output target and program,
 * lets the parameter binders and textures attach, then sends the matrices and two aspect-based
 * values before drawing.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.ParamBinder;
import gl.render.GLRenderObj;
import gl.render.EffectRenderer;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class WipeCenter extends EffectRenderer {

    public WipeCenter(Map<String, Object> parameters) {
        super(parameters);
        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")).build();
        mGLShapeList.add(shape);
    }

    /**
     * Each entry is cast without checks, so a missing renderToFBO or renderMode entry, or a
     * missing array, throws at the unboxing, equals or length call.
     */
    @Override
    public void drawRenderObj(Map<String, Object> drawData) {
        boolean bRenderToFBO = ((boolean)drawData.get("renderToFBO"));
        String[] fboNameList = (String[])drawData.get("oesNameList");
        int[] fboTexIDList = (int[])drawData.get("oesTexIDList");
        String[] texNameList = (String[])drawData.get("fboNameList");
        int[] texIDList = (int[])drawData.get("fboTexIDList");

        float[] projectionMatrix = (float[])drawData.get("projectionMatrix");
        float[] viewMatrix = (float[])drawData.get("viewMatrix");
        String keyRenderMode = (String)drawData.get("renderMode");

        // If the program handle is -1, nothing is bound or drawn.
        if (mProgramObject != -1) {
            // FBO mode binds this effect's output buffer and clears it to opaque black, and screen
            // mode binds the primary framebuffer; any other mode draws into whatever target is
            // already bound.
            if (keyRenderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            else if (keyRenderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())){
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }

            RenderThread.setState(0);
            // Select the program.
            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            /* Update the variables from fx */

            // handlers
            for (ParamBinder h: mHandlerMap.keySet()) {
                h.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }

            // oes textures
            for (int n=0; n < fboNameList.length && n < fboTexIDList.length; ++n) {
                attachOESTex(mProgramObject, fboNameList[n], fboTexIDList[n]);
            }

            // 2d textures
            for (int i=0; i < texNameList.length && i < texIDList.length; ++i) {
                attach2DTex(mProgramObject, texNameList[i], texIDList[i]);
            }

            int handlerProjMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(handlerProjMatrix, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int handlerViewMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(handlerViewMatrix, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // Uses float division, so a 1920x1080 view gives about 1.778.
            float ratio = (float)mViewWidth/mViewHeight;
            int handlerRatio = GLES20.glGetUniformLocation(mProgramObject, "u_Ratio");
            GLES20.glUniform1f(handlerRatio, ratio);

            int handlerRadius = GLES20.glGetUniformLocation(mProgramObject, "u_MaxRadius");
            // This is half the diagonal of a rectangle ratio wide and 1 high; for a ratio of 1.778
            // it is sqrt(0.790 + 0.25), about 1.02.
            GLES20.glUniform1f(handlerRadius, (float)Math.sqrt(0.25f*ratio*ratio+0.25f));
            for (GLShape s: mGLShapeList) {
                s.draw(mProgramObject, bRenderToFBO);
                RenderThread.checkGlError("draw shape:");
            }
        }
    }
}

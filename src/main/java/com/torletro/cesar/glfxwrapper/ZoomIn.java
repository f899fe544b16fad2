/*
 * Draws one cropped, rotated quad scaled up about the origin by factors derived from two float
 * parameters. prepare computes those factors, rebuilds mModelMatrix and hands it to the first
 * shape, so the zoom only affects draws made after prepare. drawRenderObj binds the framebuffer
 * chosen by the map's renderMode, activates the program and runs every ParamBinder. It then
 * attaches textures and camera matrices and draws with blending off, logging each step through
 * debugLog.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class ZoomIn extends EffectRenderer {
    /**
     * Final scale factors after prepare. During prepare these fields briefly hold the raw
     * parameter and then the denominator before the reciprocal is stored.
     */
    public float mfRatioH;
    public float mfRatioW;
    /**
     * Column-major 4x4 model matrix, rebuilt on each prepare call as a pure x/y scale.
     */
    public float[] mModelMatrix = new float[16];

    public ZoomIn(Map<String, Object> map) {
        super(map);
        this.mGLShapeList.add(new GLShape.ShapeBuilder().setCrop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"), this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).setRotation(this.mGLFX.getParameter("rotateAngleX"), this.mGLFX.getParameter("rotateAngleY"), this.mGLFX.getParameter("rotateAngleZ")).build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> map) {
        // renderToFBO is unboxed, so a missing key throws NullPointerException. The arrays and
        // renderMode are dereferenced once the program check passes.
        boolean renderToFBO = ((Boolean) map.get("renderToFBO")).booleanValue();
        String[] oesNameList = (String[]) map.get("oesNameList");
        int[] oesTexIDList = (int[]) map.get("oesTexIDList");
        String[] fboNameList = (String[]) map.get("fboNameList");
        int[] fboTexIDList = (int[]) map.get("fboTexIDList");
        float[] projectionMatrix = (float[]) map.get("projectionMatrix");
        float[] viewMatrix = (float[]) map.get("viewMatrix");
        String renderMode = (String) map.get("renderMode");
        if (this.mProgramObject != -1) {
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                // Only FBO mode clears, to opaque black, before drawing. Screen mode draws over
                // whatever the primary framebuffer holds.
                debugLog("drawRenderObj %s, RENDER_TO_FBO, bindFrameBuffer(%d, %d)", this, this.mOutFBObj[0], this.mOutFBTexID[0]);
                bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                debugLog("drawRenderObj %s, RENDER_TO_SCREEN, bindPrimaryFramebuffer(%d)", this, this.mPrimaryFramebuffer[0]);
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            } else {
                // This branch binds nothing, so drawing goes to whatever framebuffer is already
                // bound, without a clear.
                debugLog("drawRenderObj %s, RENDER_TO_PARENT(?)", this);
            }
            RenderThread.setState(0);
            GLES20.glUseProgram(this.mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", this.mProgramObject);
            for (ParamBinder paramBinder : this.mHandlerMap.keySet()) {
                paramBinder.bind(this.mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            // Pairs are matched by index, and iteration stops at the shorter of the two arrays.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                debugLog("drawRenderObj %s, attachOESTex %d, name %s, id %d", this, i, oesNameList[i], oesTexIDList[i]);
                attachOESTex(this.mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                debugLog("drawRenderObj %s, attach2DTex %d, name %s, id %d", this, i, fboNameList[i], fboTexIDList[i]);
                attach2DTex(this.mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
            int pMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pMatrixLoc, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            int vMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vMatrixLoc, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            // Blending is off only while the shapes draw and is switched back on afterwards,
            // whatever its earlier state.
            GLES20.glDisable(GLES20.GL_BLEND);
            for (GLShape quadShape : this.mGLShapeList) {
                debugLog("drawRenderObj %s, draw shape %s", this, quadShape);
                quadShape.draw(this.mProgramObject, renderToFBO);
                RenderThread.checkGlError("draw shape:");
            }
            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void prepare(Map<String, Object> map) {
        // The base preparation runs first, before the shape list is read and the matrix applied.
        super.prepare(map);
        this.mfRatioW = ((FloatParam) this.mGLFX.getParameter("IDS_Vi_Param_RatioW_Name")).getValue();
        float ratioH = ((FloatParam) this.mGLFX.getParameter("IDS_Vi_Param_RatioH_Name")).getValue();
        this.mfRatioH = ratioH;
        // Each ratio r becomes 1 / (1 - 0.4375 r). r = 0 gives scale 1 (no zoom), r = 0.5 gives 1
        // / 0.78125 = 1.28, and r = 1 gives 1 / 0.5625 ≈ 1.778.
        float denominatorW = (this.mfRatioW * (-0.4375f)) + 1.0f;
        this.mfRatioW = denominatorW;
        float denominatorH = ((-0.4375f) * ratioH) + 1.0f;
        this.mfRatioH = denominatorH;
        this.mfRatioW = 1.0f / denominatorW;
        this.mfRatioH = 1.0f / denominatorH;
        // Starting from identity each call keeps mModelMatrix from accumulating earlier scales. z
        // stays at 1, so depth is untouched.
        Matrix.setIdentityM(this.mModelMatrix, 0);
        Matrix.scaleM(this.mModelMatrix, 0, this.mfRatioW, this.mfRatioH, 1.0f);
        // Only the first shape in mGLShapeList receives the matrix.
        this.mGLShapeList.get(0).applyTransformMatrix(this.mModelMatrix);
    }
}

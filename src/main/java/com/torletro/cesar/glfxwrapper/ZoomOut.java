/*
 * Draws one cropped, rotated quad shrunk by factors derived from two float parameters, after
 * clearing to a background color parameter. prepare converts the parameters into scale factors and
 * normalized clear-color channels, builds mModelMatrix and applies it to the first shape.
 * drawRenderObj clears with the stored color, then binds the program, runs the parameter binders
 * and attaches textures and camera matrices. It finally draws with blending off. Color and scale
 * only take effect for draws after prepare has run.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class ZoomOut extends EffectRenderer {
    /**
     * Clear-color channels in 0..1, written by prepare and read by drawRenderObj. Until prepare
     * runs they hold Java's default of 0, which is transparent black.
     */
    private float mAlpha;
    private float mBlue;
    private float mGreen;
    /**
     * Final shrink factors after prepare. During prepare these fields briefly hold the raw
     * parameter and then the denominator.
     */
    public float mfRatioH;
    public float mfRatioW;
    public float[] mModelMatrix = new float[16];
    private float mRed;

    public ZoomOut(Map<String, Object> map) {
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
            // FBO and screen mode both clear to the background color before drawing. Any other
            // mode neither binds a framebuffer nor clears.
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
                GLES20.glClearColor(this.mRed, this.mGreen, this.mBlue, this.mAlpha);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
                GLES20.glClearColor(this.mRed, this.mGreen, this.mBlue, this.mAlpha);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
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
                attachOESTex(this.mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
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
            // Blending is off only while the shapes draw and is re-enabled afterwards regardless
            // of its earlier state.
            GLES20.glDisable(GLES20.GL_BLEND);
            for (GLShape quadShape : this.mGLShapeList) {
                quadShape.draw(this.mProgramObject, renderToFBO);
                RenderThread.checkGlError("draw shape:");
            }
            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void prepare(Map<String, Object> map) {
        // The base preparation runs before the parameters are read and the first shape is
        // transformed.
        super.prepare(map);
        this.mfRatioW = ((FloatParam) this.mGLFX.getParameter("IDS_Vi_Param_RatioW_Name")).getValue();
        float ratioH = ((FloatParam) this.mGLFX.getParameter("IDS_Vi_Param_RatioH_Name")).getValue();
        this.mfRatioH = ratioH;
        // Each ratio r becomes 1 / (1 + 3.5 r). r = 0 gives scale 1, r = 0.5 gives 1 / 2.75 ≈
        // 0.364, and r = 1 gives 1 / 4.5 ≈ 0.222.
        float denominatorW = (this.mfRatioW * 3.5f) + 1.0f;
        this.mfRatioW = denominatorW;
        float denominatorH = (3.5f * ratioH) + 1.0f;
        this.mfRatioH = denominatorH;
        this.mfRatioW = 1.0f / denominatorW;
        this.mfRatioH = 1.0f / denominatorH;
        // Background color channels are stored in the 0..255 range
        ColorParam colorParam = (ColorParam) this.mGLFX.getParameter("IDS_Vi_Param_bColor_Name");
        // For example, a channel of 255 becomes 1.0 and 128 becomes about 0.502.
        this.mAlpha = colorParam.getAlpha() / 255.0f;
        this.mRed = colorParam.getRed() / 255.0f;
        this.mGreen = colorParam.getGreen() / 255.0f;
        this.mBlue = colorParam.getBlue() / 255.0f;
        // Rebuilding from identity keeps mModelMatrix from compounding earlier scales, and z stays
        // at 1.
        Matrix.setIdentityM(this.mModelMatrix, 0);
        Matrix.scaleM(this.mModelMatrix, 0, this.mfRatioW, this.mfRatioH, 1.0f);
        // Only the first shape in mGLShapeList receives the matrix.
        this.mGLShapeList.get(0).applyTransformMatrix(this.mModelMatrix);
    }
}

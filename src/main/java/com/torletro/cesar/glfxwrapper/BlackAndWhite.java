/*
 * Renders the frame through a shader whose strength is limited by a mask. prepare reads the
 * degree, inverse flag, mask type, mask box and gradient depth for the current time and stores
 * them in fields. drawRenderObj binds the target, program, textures and matrices, then uploads
 * those fields as uniforms before drawing the single shape built in the constructor. The fields
 * are the only link between the two calls, so a draw uses the latest prepare's values; before the
 * first prepare it uses the constructor defaults, and the mask box fields are zero.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.BoolParam;
import app.effect2.BoundingBoxParam;
import app.effect2.FloatParam;
import app.effect2.ParamSelection;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class BlackAndWhite extends EffectRenderer {
    private static final boolean ENABLE_DEBUG_LOG = false;
    private static final String DEBUG_TAG = "BlackAndWhite";

    /**
     * Kept as 0 or 1 because it is sent with glUniform1i.
     */
    private int mnInverse;
    private float mfDegree;
    /**
     * Selected mask type index; 0 turns on the box-scaled, aspect-corrected gradient depth in
     * prepare.
     */
    private int mnMaskType;
    /**
     * Per-axis gradient depth after the 0.001 floor and, for mask type 0, scaling and aspect
     * correction.
     */
    private float mfGradientDepthX;
    private float mfGradientDepthY;
    private float mfMaskCenterX;
    private float mfMaskCenterY;
    /**
     * Squares of the mask's half width and half height, uploaded as uMaskSqr.
     */
    private float mfMaskWidthSqr;
    private float mfMaskHeightSqr;
    /**
     * Mask box edges; prepare resets them to the whole frame, 0 to 1, when no mask parameter
     * exists.
     */
    private float mfMaskLeft;
    private float mfMaskTop;
    private float mfMaskRight;
    private float mfMaskBottom;

    public BlackAndWhite(Map<String, Object> args) {
        super(args);

        GLShape.ShapeBuilder builder = new GLShape.ShapeBuilder();

        builder.setCrop(mGLFX.getParameter("cropLeft"),
                mGLFX.getParameter("cropTop"),
                mGLFX.getParameter("cropWidth"),
                mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"));

        mGLShapeList.add(builder.build());

        // Defaults used until prepare runs.
        mfDegree = 1.f;
        mfGradientDepthX = mfGradientDepthY = 0.0f;
        mnInverse = 0;
        mnMaskType = 0;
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

        // A render mode that matches neither branch draws into whatever framebuffer is already
        // bound.
        if (rm.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (rm.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        RenderThread.setState(0);

        GLES20.glUseProgram(mProgramObject);

        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // Pairs names with texture ids by index and stops at the shorter array.
        for (i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }

        for (i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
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

        // Uniform locations are looked up on every draw. A name the shader lacks gives location
        // -1, and glUniform calls ignore that location.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "fDegree"), mfDegree);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramObject, "uMaskType"), mnMaskType);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramObject, "uInverseMask"), mnInverse);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "uMaskCenter"), mfMaskCenterX, mfMaskCenterY);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "uGradientDepth"), mfGradientDepthX, mfGradientDepthY);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "uMaskSqr"), mfMaskWidthSqr, mfMaskHeightSqr);
        // Half width and half height of the box; for example, left 0.2 and right 0.6 give 0.2.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "uMaskSize"), 0.5f * (mfMaskRight - mfMaskLeft), 0.5f * (mfMaskBottom - mfMaskTop));


        // Shapes overwrite the target with blending off; blending is turned back on after the
        // loop.
        GLES20.glDisable(GLES20.GL_BLEND);

        // draw all shapes.
        for (GLShape shape : mGLShapeList) {
            shape.draw(mProgramObject, bRenderToFbo);
            RenderThread.checkGlError("draw shape:");
        }

        GLES20.glEnable(GLES20.GL_BLEND);
    }

    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);

        long timeUs;
        long effectStart;
        long effectEnd;
        float progress;
        float progressStart;
        float progressEnd;

        // Each entry is unboxed, so the keys must hold a Long or a Float as cast, or the cast
        // throws.
        timeUs = (long) params.get("timeUs");
        effectStart = (long) params.get("startTime");
        effectEnd = (long) params.get("endTime");

        progressStart = (float) params.get("progressStart");
        progressEnd = (float) params.get("progressEnd");

        // Maps elapsed time linearly onto [progressStart, progressEnd]. For example, startTime 0,
        // endTime 1,000,000, timeUs 250,000 and bounds 0.2 and 0.6 give 0.25 × 0.4 + 0.2 = 0.3.
        // Equal start and end times make the float division yield infinity or NaN.
        progress = (timeUs - effectStart) / (float) (effectEnd - effectStart) * (progressEnd - progressStart) + progressStart;

        mfDegree = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Degree_Name")).getValue();
        // Stored inverted: a degree of 0.3 is sent as 0.7.
        mfDegree = 1.0f - mfDegree;

        mnInverse = 0;
        boolean bInverse = ((BoolParam) mGLFX.getParameter("IDS_Vi_Param_InverseEffectArea_Name")).getValue();
        if (bInverse) {
            mnInverse = 1;
        }

        // The mask type falls back to 0 when the parameter is absent.
        mnMaskType = 0;
        ParamSelection maskTypeParam = (ParamSelection) mGLFX.getParameter("IDS_Vi_Param_MaskType_Name");
        if (maskTypeParam != null) {
            mnMaskType = maskTypeParam.getSelectedIndex();
        }

        mfMaskLeft = 0.0f;
        mfMaskTop = 0.0f;
        mfMaskRight = 1.0f;
        mfMaskBottom = 1.0f;

        // The box is read at the computed progress. Without a mask parameter, the full-frame
        // defaults above stay.
        BoundingBoxParam bbParam = (BoundingBoxParam) mGLFX.getParameter("IDS_Vi_Param_Mask_Name");
        if (bbParam != null) {
            bbParam.setProgress(progress);
            mfMaskLeft = bbParam.getLeft();
            mfMaskTop = bbParam.getTop();
            mfMaskRight = bbParam.getRight();
            mfMaskBottom = bbParam.getBottom();
        }

        // A box from 0.2 to 0.6 across and 0.1 to 0.7 down gives centre (0.4, 0.4) and squared
        // half extents 0.04 and 0.09.
        mfMaskCenterX = 0.5f * (mfMaskRight + mfMaskLeft);
        mfMaskCenterY = 0.5f * (mfMaskBottom + mfMaskTop);

        mfMaskWidthSqr = 0.5f * (mfMaskRight - mfMaskLeft);
        mfMaskWidthSqr *= mfMaskWidthSqr;

        mfMaskHeightSqr = 0.5f * (mfMaskBottom - mfMaskTop);
        mfMaskHeightSqr *= mfMaskHeightSqr;

        // Depth is floored at 0.001, so a zero or negative setting becomes 0.001 before any
        // scaling.
        mfGradientDepthX = mfGradientDepthY = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Depth_Name")).getValue();
        mfGradientDepthX = Math.max(mfGradientDepthX, 0.001f);
        mfGradientDepthY = mfGradientDepthX;

        // For mask type 0 the depth is scaled by the half extents, and the smaller result is used
        // on both axes: depth 0.5 with half width 0.2 and half height 0.3 gives min(0.1, 0.15) =
        // 0.1. Other types keep the floored depth on both axes.
        if (mnMaskType == 0)
        {
            mfGradientDepthX *= 0.5f * (mfMaskRight - mfMaskLeft);
            mfGradientDepthY *= 0.5f * (mfMaskBottom - mfMaskTop);
            float fGradientDepth = Math.min(mfGradientDepthX, mfGradientDepthY);
            mfGradientDepthX = fGradientDepth;
            mfGradientDepthY = fGradientDepth;

            // keep the gradient depth even across the view's aspect ratio
            if (mViewWidth > mViewHeight) {
                // On a 1920×1080 view, a depth of 0.1 becomes 0.1 × 1080 / 1920 = 0.05625 across,
                // while the vertical depth stays 0.1.
                mfGradientDepthX = 1.0f * fGradientDepth * mViewHeight / mViewWidth;
            }
            if (mViewHeight > mViewWidth) {
                // Taller views shrink the vertical depth by width over height instead; square
                // views keep both axes equal.
                mfGradientDepthY = 1.0f * fGradientDepth * mViewWidth / mViewHeight;
            }
        }
    }

    /**
     * The body is empty, so calls produce no output.
     */
    public static void debugLog(String format, Object... args) {
    }


}

/*
 * Draws a media frame into a view and, where the media leaves part of the view uncovered, fills
 * that part with a blurred copy of the frame or with a separate background input. The constructor
 * and updateCrop give the first shape of mGLShapeList and mFitShape a slightly inset crop. init
 * builds three extra shader programs and sets the base geometry of the helper shapes from aspect
 * ratios and rotations. initAllFBO sizes three reduced-resolution offscreen buffers, and prepare
 * builds the per-frame model transform and decides whether any background shows. drawRenderObj
 * then runs a shrink pass, two single-axis blur passes and a full-view draw of the blurred result,
 * or else a plain background pass, before drawing the foreground shapes over it; each blur pass
 * reads the texture the previous pass wrote.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import app.effect2.BoolParam;
import app.effect2.BoundingBoxParam;
import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Locale;
import java.util.Map;

/**
 * Fields fall into three groups that drawRenderObj reads: GL handles created by init and
 * initAllFBO, shapes whose geometry init and prepare rewrite, and flags set by init and prepare
 * that choose the background path.
 */
public class InstaFill extends EffectRenderer {
    // ==========================================================================
    // = Constants
    // ==========================================================================
    private static final boolean DEBUG_MSG = false;
    /**
     * All three programs built here use the same vertex shader name and differ only in their
     * fragment shader.
     */
    private static final String DRAW_VERTEX_SHADER     = "vertex";
    private static final String BLUR_VERTEX_SHADER     = "vertex";
    private static final String DRAW_FRAGMENT_SHADER   = "fragmentDraw";
    private static final String BLUR_FRAGMENT_SHADER   = "fragmentBlur";
    private static final String BACKGROUND_FRAGMENT_SHADER = "fragmentBackground";
    /**
     * Uniform names for the per-sample step; each blur pass sets one of them to zero, so that pass
     * steps along one axis only.
     */
    private static final String WIDTH_OFFSET  = "texelWidthOffset";
    private static final String HEIGHT_OFFSET = "texelHeightOffset";
    /**
     * Divisor that turns the user blur degree into the iDegree uniform; prepare multiplies by the
     * longer blur-frame side first.
     */
    private static final float BLUR_DEGREE_BASE = 32.0f;
    private static final String TAG = "InstaFill";
    /**
     * Unit axes passed to Matrix.rotateM for the X, Y and Z rotation steps.
     */
    private static final float[] ROTATION_AXI_AROUND_X = {1.0f, 0.0f, 0.0f};
    private static final float[] ROTATION_AXI_AROUND_Y = {0.0f, 1.0f, 0.0f};
    private static final float[] ROTATION_AXI_AROUND_Z = {0.0f, 0.0f, 1.0f};

    // ==========================================================================
    // = Variables
    // ==========================================================================

    private int     mBlurFrameWidth;
    /**
     * Size of the three blur FBOs. Only initAllFBO sets these, and prepare divides by both, so
     * initAllFBO must run before prepare or the offsets become infinite.
     */
    private int     mBlurFrameHeight;
    /**
     * Step sizes that prepare computes as 2 divided by the blur-frame side. verticalBlur uses the
     * width step and horizontalBlur uses the height step.
     */
    private float   mTexelWidthOffset             = 0.0f;
    private float   mTexelHeightOffset            = 0.0f;
    /**
     * Blur strength sent to both blur passes as iDegree; prepare derives it from the degree
     * parameter and the blur-frame size.
     */
    private float   mDegree;
    /**
     * Extra rotation in degrees read in init. It is nonzero only when all three post-rotation
     * parameters exist, and prepare applies it before the orientation rotation.
     */
    private float   mfPostRotationX;
    private float   mfPostRotationY;
    private float   mfPostRotationZ;

    /**
     * One-element arrays handed to initFBO and releaseFBOBuffer, so those helpers can store the
     * framebuffer and texture names in them; -1 until created. HBlur holds the shrunk source,
     * VBlur holds the first blur pass and Blurred holds the second.
     */
    private final int[] mHBlurFBTexID = new int[] {-1};
    private final int[] mHBlurFBObj   = new int[] {-1};
    private final int[] mVBlurFBTexID = new int[] {-1};
    private final int[] mVBlurFBObj   = new int[] {-1};
    private final int[] mBlurredFBTexID = new int[] {-1};
    private final int[] mBlurredFBObj = new int[] {-1};

    /**
     * Program handles, -1 while not built. drawRenderObj checks them before taking a background
     * path, and releaseProgramObjects puts them back to -1.
     */
    private int mProgramObjectBlur = -1;
    private int mProgramObjectDraw = -1;
    private int mProgramObjectBackground = -1;

    /**
     * Shares the crop parameters of the first list shape but has no rotation binding; init scales
     * it to cover the view, so the blurred background has no empty edges.
     */
    private GLShape mFitShape = null;
    /**
     * Keeps the identity transform and draws a blur texture over the whole render target.
     */
    private GLShape mFullFrameShape = null;
    /**
     * Scaled in init to cover the view at the background aspect ratio; only drawBackground draws
     * it.
     */
    private GLShape mBackgroundShape = null;
    /**
     * Each ratio is width over height. init sets all three to the view ratio and then replaces the
     * source and background ratios when their parameters exist.
     */
    private float mSrcAspectRatio;
    private float mViewAspectRatio;
    private float mBackgroundAspectRatio;

    /**
     * Set in prepare when a ROI parameter exists, and read only there.
     */
    private boolean mApplyKenBurns = false;
    private boolean mApplyPostRotation = false;
    /**
     * Defaults used until init reads the applyBackgroundBlur and drawBackgroundMedia parameters.
     * When both flags are on, drawRenderObj tries the blur path first.
     */
    private boolean mApplyBackgroundBlur = true;
    private boolean mDrawBackgroundMedia = false;
    /**
     * Computed on each prepare; true when some corner of the view falls outside the transformed
     * media quad.
     */
    private boolean mBackgroundVisible = false;

    /**
     * Reads the four crop parameters, writes an inset crop back into them and builds the four
     * shapes. Only the first shape is bound to the rotation parameters.
     */
    public InstaFill(Map<String, Object> params) {
        super(params);

        // CropAndRotation
        {
            FloatParam cropLeft = (FloatParam)mGLFX.getParameter("cropLeft");
            float x0 = 0.0f;
            // A missing crop parameter is replaced by a new FloatParam, and the local edge keeps
            // its default of 0 for left and top or 1 for width and height, so an absent crop means
            // the full frame before the inset.
            if (null == cropLeft) {
                cropLeft = new FloatParam(1.0f, 0.0f, 0.0f);
            } else {
                x0 = cropLeft.getValue();
            }

            FloatParam cropTop = (FloatParam)mGLFX.getParameter("cropTop");
            float y0 = 0.0f;
            if (null == cropTop) {
                cropTop = new FloatParam(1.0f, 0.0f, 0.0f);
            } else {
                y0 = cropTop.getValue();
            }

            FloatParam cropWidth = (FloatParam)mGLFX.getParameter("cropWidth");
            float w = 1.0f;
            if (null == cropWidth) {
                cropWidth = new FloatParam(1.0f, 0.0f, 1.0f);
            } else {
                w = cropWidth.getValue();
            }

            FloatParam cropHeight = (FloatParam)mGLFX.getParameter("cropHeight");
            float h = 1.0f;
            if (null == cropHeight) {
                cropHeight = new FloatParam(1.0f, 0.0f, 1.0f);
            } else {
                h = cropHeight.getValue();
            }

            // Worked example: the full-frame crop (0, 0, 1, 1) becomes left 0.0015, top 0.0015,
            // width 0.997, height 0.997. A crop at left 0.5 with width 0.5 becomes left 0.50075,
            // width 0.4985. The inset values are written back into the parameter objects.
            float ratio = 0.0015f; // shrink the crop slightly on each side
            float wDelta = ratio * w;
            float hDelta = ratio * h;
            cropLeft.setValue(x0 + wDelta);
            cropTop.setValue(y0 + hDelta);
            cropWidth.setValue(w - wDelta * 2);
            cropHeight.setValue(h - hDelta * 2);

            // This shape must stay first in mGLShapeList, because updateCrop() recrops element 0
            // as a GLShape. It is the only shape bound to the rotation parameters.
            mGLShapeList.add(new GLShape.ShapeBuilder()
                    .setCrop(cropLeft, cropTop, cropWidth, cropHeight)
                    .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"),
                            mGLFX.getParameter("rotateAngleZ"))
                    .build());
            // Uses the same FloatParam crop objects as the list shape, so both start with the same
            // inset crop.
            mFitShape = new GLShape.ShapeBuilder()
                    .setCrop(cropLeft, cropTop, cropWidth, cropHeight)
                    .build();
            // Both are built with no crop or rotation; init gives them their transforms.
            mFullFrameShape = new GLShape.ShapeBuilder().build();
            mBackgroundShape = new GLShape.ShapeBuilder().build();
        }
    }

    /**
     * Formats only when DEBUG_MSG is set. The hashCode prefix tells several renderer instances
     * apart in the log, and Locale.US keeps '.' as the decimal separator whatever the device
     * locale.
     */
    private void debugMsg(final String format, final Object... arguments) {
        if (DEBUG_MSG)
            Log.d(TAG, String.format(Locale.US, "[" + hashCode() + "] " + format, arguments));
    }

    /**
     * Always logs at error level, with the same instance prefix as debugMsg.
     */
    private void debugErr(final String format, final Object... arguments) {
        Log.e(TAG, String.format(Locale.US, "[" + hashCode() + "] " + format, arguments));
    }

    /**
     * Draws the separate background input through mBackgroundShape at view size. Only inputs named
     * u_background0 (any letter case) are bound, from either texture list. In FBO mode the output
     * is cleared to opaque black first; the screen path binds the primary framebuffer without
     * clearing.
     */
    private void drawBackground(String renderMode, String[] oesNameList, int[] oesTexIDList, String[] tex2DNameList, int[] tex2DTexIDList, float[] projectionMatrix, float[] viewMatrix) {
        debugMsg("drawBackground()");

        int programObj = mProgramObjectBackground;
        // Bind the render target
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // Clear
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        RenderThread.setState(0);

        GLES20.glUseProgram(programObj);
        RenderThread.checkGlError("glUseProgram: program=%d", programObj);
        // Passes the program to every parameter binder of the effect and checks for a GL error
        // after each one.
        for(ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(programObj);
            RenderThread.checkGlError("Handler doWork");
        }

        // Setup matrix
        int handleM;
        // drawRenderObj passes RenderThread.defaultViewMatrix as viewMatrix here, not the caller's
        // view matrix.
        handleM = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");
        handleM = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Each loop stops at the shorter of its name and id arrays, so an extra name or id is
        // ignored.
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            if (oesNameList[i].equalsIgnoreCase("u_background0")) {
                debugMsg("drawBackground(), found background OES texture %d: %s", oesTexIDList[i], oesNameList[i]);
                attachOESTex(programObj, oesNameList[i], oesTexIDList[i]);
            }
        }

        for (int i = 0; i < tex2DNameList.length && i < tex2DTexIDList.length; i++) {
            if (tex2DNameList[i].equalsIgnoreCase("u_background0")) {
                debugMsg("drawBackground(), found background FBO texture %d: %s", tex2DTexIDList[i], tex2DNameList[i]);
                attach2DTex(programObj, tex2DNameList[i], tex2DTexIDList[i]);
            }
        }

        // Set the viewport
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

        // Draw the quad
        mBackgroundShape.draw(programObj, true);
        RenderThread.checkGlError("draw shape:");
    }

    /**
     * Last background step: draws the twice-blurred texture over the whole output at view size,
     * with the same bind and clear rules as drawBackground. In FBO mode this clear is what resets
     * the output each frame, because renderFinalFrame skips its own clear while the blur flag is
     * on.
     */
    private void drawBlurredBackground(String renderMode, float[] projectionMatrix, float[] viewMatrix) {
        debugMsg("drawBlurredBackground()");

        int programObj = mProgramObjectDraw;
        // Bind the render target
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            // Clear
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        RenderThread.setState(0);

        GLES20.glUseProgram(programObj);
        RenderThread.checkGlError("glUseProgram: program=%d", programObj);
        for(ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(programObj);
            RenderThread.checkGlError("Handler doWork");
        }

        // Setup matrix
        int handleM;
        handleM = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");
        handleM = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Reads the result of verticalBlur. The blur frame is smaller than the view, so the
        // full-frame quad stretches it up to view size.
        attach2DTex(programObj, "u_texture0", mBlurredFBTexID[0]);

        // Set the viewport
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

        // Draw the quad
        mFullFrameShape.draw(programObj, true);
        RenderThread.checkGlError("draw shape:");
    }

    /**
     * First blur pass. It reads the shrunk source from mHBlurFBTexID and writes into mVBlurFBObj
     * at blur-frame size. The width offset is fixed at 0 and the height offset is the height step,
     * so the samples step along one axis only.
     */
    private void horizontalBlur(float[] projectionMatrix, float[] viewMatrix) {
        debugMsg("horizontalBlur()");

        int programObj = mProgramObjectBlur;
        // Bind the FBO as a render target
        bindFrameBuffer(mVBlurFBObj, mVBlurFBTexID);

        RenderThread.setState(0);

        GLES20.glUseProgram(programObj);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", programObj);
        for(ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(programObj);
            RenderThread.checkGlError("Handler doWork");
        }

        // Setup matrix
        int handleM;
        handleM = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");
        handleM = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Set degree
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programObj, "iDegree"), mDegree);

        // Set offset
        handleM = GLES20.glGetUniformLocation(programObj, WIDTH_OFFSET);
        // A zero width step leaves only the height step in effect for this pass.
        GLES20.glUniform1f(handleM, 0);
        handleM = GLES20.glGetUniformLocation(programObj, HEIGHT_OFFSET);
        GLES20.glUniform1f(handleM, mTexelHeightOffset);

        // Input is the output of shrinkAndFitBackground.
        attach2DTex(programObj, "u_texture0", mHBlurFBTexID[0]);

        // Set the viewport
        GLES20.glViewport(0, 0, mBlurFrameWidth, mBlurFrameHeight);

        // Draw the quad
        mFullFrameShape.draw(programObj, true);
        RenderThread.checkGlError("draw shape:");
    }

    /**
     * Builds the blur, draw and background programs, and returns at once when there is no GLFX. An
     * already-built program ends the whole method, so a program is built only when every program
     * checked before it was also unbuilt. releaseProgramObjects resets all three together, which
     * keeps them in step.
     */
    private void initMyProgramObjects() {
        if(null == mGLFX){
            debugErr("initMyProgramObjects: null GLFX");
            return;
        }

        if(-1 != mProgramObjectBlur) {
            debugMsg("initMyProgramObjects: mProgramObjectBlur is already init");
            return;
        }else {
            mProgramObjectBlur = buildProgram(BLUR_VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
        }

        if(-1 != mProgramObjectDraw) {
            debugMsg("initMyProgramObjects: mProgramObjectDraw is already init");
            return;
        }else {
            mProgramObjectDraw = buildProgram(DRAW_VERTEX_SHADER, DRAW_FRAGMENT_SHADER);
        }

        if(-1 != mProgramObjectBackground) {
            debugMsg("initMyProgramObjects: mProgramObjectBackground is already init");
            return;
        }else {
            mProgramObjectBackground = buildProgram(DRAW_VERTEX_SHADER, BACKGROUND_FRAGMENT_SHADER);
        }
    }

    /**
     * Deletes each program with a positive handle and marks it -1 so initMyProgramObjects builds
     * it again. A handle of 0 or -1 is left as it is.
     */
    private void releaseProgramObjects() {

        if(0 < mProgramObjectBlur) {
            debugLog("releaseResource: mProgramObjectV=" + mProgramObjectBlur);
            GLES20.glDeleteProgram(mProgramObjectBlur);
            mProgramObjectBlur = -1;
        }

        if(0 < mProgramObjectDraw) {
            debugLog("releaseResource: mProgramObjectV=" + mProgramObjectDraw);
            GLES20.glDeleteProgram(mProgramObjectDraw);
            mProgramObjectDraw = -1;
        }

        if(0 < mProgramObjectBackground) {
            debugLog("releaseResource: mProgramObjectV=" + mProgramObjectBackground);
            GLES20.glDeleteProgram(mProgramObjectBackground);
            mProgramObjectBackground = -1;
        }
    }

    /**
     * Draws the foreground with the main program. It binds every input texture under its given
     * name, then draws each shape in mGLShapeList and passes renderToFBO through to each draw.
     */
    private void renderFinalFrame(String[] oesNameList, int[] oesTexIDList, String[] tex2DNameList, int[] tex2DTexIDList, String renderMode, boolean renderToFBO, float[] projectionMatrix, float[] viewMatrix) {
        debugMsg("renderFinalFrame()");

        int programObj = mProgramObject;
        // Bind the render target
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        // Clear
        if (!mApplyBackgroundBlur && !mDrawBackgroundMedia) {
            // Clears only when neither background path is enabled. With a path enabled, an earlier
            // background pass has already cleared and filled the FBO, and clearing here would
            // erase it. prepare reports the background as hidden only when the media quad covers
            // every view corner.
            debugMsg("renderFinalFrame(), clear");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        GLES20.glUseProgram(programObj);
        RenderThread.checkGlError("glUseProgram: program=%d", programObj);

        RenderThread.setState(0);

        for(ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(programObj);
            RenderThread.checkGlError("Handler doWork");
        }

        // Setup matrix
        int handleM;
        handleM = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");
        handleM = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // OES
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            // Every input is bound here, including any named u_background0 that drawBackground
            // also used.
            debugMsg("renderFinalFrame(), OES texture %d: %s", oesTexIDList[i], oesNameList[i]);
            attachOESTex(programObj, oesNameList[i], oesTexIDList[i]);
        }
        // FBO
        for (int i = 0; i < tex2DNameList.length && i < tex2DTexIDList.length; i++) {
            debugMsg("renderFinalFrame(), FBO texture %d: %s", tex2DTexIDList[i], tex2DNameList[i]);
            attach2DTex(programObj, tex2DNameList[i], tex2DTexIDList[i]);
        }

        // Draw the quads
        for(GLShape shape : mGLShapeList) {
            // Shapes are drawn in list order; element 0 is the cropped, rotated shape from the
            // constructor.
            shape.draw(programObj, renderToFBO);
            RenderThread.checkGlError("draw shape:");
        }
    }

    /**
     * First step of the blur chain. It draws the source through mFitShape, which init scaled to
     * cover the view, into mHBlurFBObj at the reduced blur-frame size. It uses the main effect
     * program, binds every input texture and calls no parameter binders. The black clear means any
     * area the quad leaves uncovered is black rather than left over from an earlier frame.
     */
    private void shrinkAndFitBackground(String[] oesNameList, int[] oesTexIDList, String[] tex2DNameList, int[] tex2DTexIDList, float[] projectionMatrix, float[] viewMatrix) {
        debugMsg("shrinkAndFitBackground()");

        int programObj = mProgramObject;
        // Bind the FBO as a render target
        bindFrameBuffer(mHBlurFBObj, mHBlurFBTexID);
        // clear
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        RenderThread.setState(0);

        GLES20.glUseProgram(programObj);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", programObj);
        // OES
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(programObj, oesNameList[i], oesTexIDList[i]);
        }
        // FBO
        for (int i = 0; i < tex2DNameList.length && i < tex2DTexIDList.length; i++) {
            // Receives mProgramObject directly, which is the same handle as programObj.
            attach2DTex(mProgramObject, tex2DNameList[i], tex2DTexIDList[i]);
        }

        // Setup matrix
        int handleM;
        handleM = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");
        handleM = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Set the viewport
        GLES20.glViewport(0, 0, mBlurFrameWidth, mBlurFrameHeight);

        // Draw the quad
        mFitShape.draw(programObj, true);
        RenderThread.checkGlError("draw shape:");
    }

    /**
     * Second blur pass. It reads mVBlurFBTexID and writes mBlurredFBObj at blur-frame size, with
     * the width step set and the height step 0, the reverse of horizontalBlur.
     */
    private void verticalBlur(String renderMode, float[] projectionMatrix, float[]viewMatrix) {
        debugMsg("verticalBlur()");
        int programObj = mProgramObjectBlur;

        // Bind the FBO as a render target
        bindFrameBuffer(mBlurredFBObj, mBlurredFBTexID);

        RenderThread.setState(0);

        GLES20.glUseProgram(programObj);
        RenderThread.checkGlError("glUseProgram: program=%d", programObj);

        for(ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(programObj);
            RenderThread.checkGlError("Handler doWork");
        }

        // Setup matrix
        int handleM;
        handleM = GLES20.glGetUniformLocation(programObj, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");
        handleM = GLES20.glGetUniformLocation(programObj, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleM, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        // Set degree
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programObj, "iDegree"), mDegree);

        int iWO = GLES20.glGetUniformLocation(programObj, WIDTH_OFFSET);
        int iHO = GLES20.glGetUniformLocation(programObj, HEIGHT_OFFSET);

        // Set offset
        GLES20.glUniform1f(iWO, mTexelWidthOffset);
        // A zero height step leaves only the width step in effect for this pass.
        GLES20.glUniform1f(iHO, 0.0f);

        // Input is the output of horizontalBlur.
        attach2DTex(programObj, "u_texture0", mVBlurFBTexID[0]);

        // Set the viewport
        GLES20.glViewport(0, 0, mBlurFrameWidth, mBlurFrameHeight);

        // Draw the quad
        mFullFrameShape.draw(programObj, true);
        RenderThread.checkGlError("draw shape:");
    }

    /**
     * Runs once per frame. renderToFBO must be present, because casting a missing value to boolean
     * throws NullPointerException. Nothing is drawn until the main program exists. The blur path
     * needs the background to be visible, the blur flag and both the blur and draw programs;
     * otherwise the background-media path needs its flag and its program. When neither applies,
     * only the foreground is drawn.
     */
    @Override
    public void drawRenderObj(Map<String, Object> params) {
        // Get parameters from params
        boolean renderToFBO = (boolean)params.get("renderToFBO");
        String[] oesNameList = (String[])params.get("oesNameList");
        int[] oesTexIDList = (int[])params.get("oesTexIDList");
        String[] tex2DNameList = (String[])params.get("fboNameList");
        int[] tex2DTexIDList = (int[])params.get("fboTexIDList");
        float[] projectionMatrix = (float[])params.get("projectionMatrix");
        float[] viewMatrix = (float[])params.get("viewMatrix");
        String renderMode = (String)params.get("renderMode");

        if(-1 == mProgramObject) {
            return;
        }

        // Render background
        if (mBackgroundVisible) {
            if (mApplyBackgroundBlur && -1 != mProgramObjectBlur && -1 != mProgramObjectDraw) {
                debugMsg("drawRenderObj(): apply backgroundBlur");
                // Background passes use the default view matrix; only renderFinalFrame gets the
                // caller's viewMatrix.
                float[] _viewMatrix = RenderThread.defaultViewMatrix;
                // Order matters: each pass reads the FBO texture the previous pass wrote (HBlur,
                // then VBlur, then Blurred), and drawBlurredBackground must run last to put the
                // result into the output.
                shrinkAndFitBackground(oesNameList, oesTexIDList, tex2DNameList, tex2DTexIDList, projectionMatrix, _viewMatrix);
                horizontalBlur(projectionMatrix, _viewMatrix);
                verticalBlur(renderMode, projectionMatrix, _viewMatrix);
                drawBlurredBackground(renderMode, projectionMatrix, _viewMatrix);
            } else if (mDrawBackgroundMedia && -1 != mProgramObjectBackground) {
                float[] _viewMatrix = RenderThread.defaultViewMatrix;
                drawBackground(renderMode, oesNameList, oesTexIDList, tex2DNameList, tex2DTexIDList, projectionMatrix, _viewMatrix);
            }
        }

        // Render the final frame (foreground)
        renderFinalFrame(oesNameList, oesTexIDList, tex2DNameList, tex2DTexIDList, renderMode, renderToFBO, projectionMatrix, viewMatrix);
    }

    /**
     * Runs after super.init and uses mViewWidth and mViewHeight, which must be set by then. It
     * builds the programs, reads aspect ratios and rotations, and sets the fixed geometry of
     * mFullFrameShape, mFitShape and mBackgroundShape.
     */
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initMyProgramObjects();

        // determine src content and view aspect ratio
        mSrcAspectRatio = mViewAspectRatio = (float)mViewWidth / (float)mViewHeight;
        // Example: a 1920x1080 view gives 1.778, and the source uses that ratio unless
        // sourceAspectRatio is set.
        FloatParam sourceAspectRatio = (FloatParam) mGLFX.getParameter("sourceAspectRatio");
        if (null != sourceAspectRatio) {
            mSrcAspectRatio = sourceAspectRatio.getValue();
        }
        mBackgroundAspectRatio = mViewAspectRatio;
        sourceAspectRatio = (FloatParam) mGLFX.getParameter("backgroundAspectRatio");
        if (null != sourceAspectRatio) {
            mBackgroundAspectRatio = sourceAspectRatio.getValue();
        }
        debugMsg("init(): AspectRatio View %f, Src %f, Background %f", mViewAspectRatio, mSrcAspectRatio, mBackgroundAspectRatio);

        // determine post rotation
        {
            FloatParam postRotationX = (FloatParam) mGLFX.getParameter("postRotateAngleX");
            FloatParam postRotationY = (FloatParam) mGLFX.getParameter("postRotateAngleY");
            FloatParam postRotationZ = (FloatParam) mGLFX.getParameter("postRotateAngleZ");
            // Post-rotation needs all three parameters. If any one is missing, all three angles
            // become 0 and the flag is cleared.
            if ((null != postRotationX) && (null != postRotationY) && (null != postRotationZ)) {
                mfPostRotationX = postRotationX.getValue();
                mfPostRotationY = postRotationY.getValue();
                mfPostRotationZ = postRotationZ.getValue();
                mApplyPostRotation = true;
                debugMsg("init(): postRotation (%f, %f, %f)", mfPostRotationX, mfPostRotationY, mfPostRotationZ);
            } else {
                mfPostRotationX = 0.0f;
                mfPostRotationY = 0.0f;
                mfPostRotationZ = 0.0f;
                mApplyPostRotation = false;
                debugMsg("init(): no postRotation");
            }
        }

        // One matrix is built up for mFitShape, then reset to identity and reused for
        // mBackgroundShape.
        float[] tempModelTransformMatrix = new float[16];
        Matrix.setIdentityM(tempModelTransformMatrix, 0);

        // reset shapes; full frame shape keeps the identity transform
        mFullFrameShape.resetVertices();
        // mFullFrameShape is reset and given the identity matrix, so it always spans the whole
        // target.
        mFullFrameShape.modifyVertices(tempModelTransformMatrix);
        mFitShape.resetVertices();

        // apply rotation from Orientation
        float rotationX = 0.0f;
        float rotationY = 0.0f;
        float rotationZ = 0.0f;
        {
            if (null != mGLFX.getParameter("rotateAngleX")) {
                rotationX = ((FloatParam) mGLFX.getParameter("rotateAngleX")).getValue();
            }
            if (null != mGLFX.getParameter("rotateAngleY")) {
                rotationY = ((FloatParam) mGLFX.getParameter("rotateAngleY")).getValue();
            }
            if (null != mGLFX.getParameter("rotateAngleZ")) {
                rotationZ = ((FloatParam) mGLFX.getParameter("rotateAngleZ")).getValue();
            }

            debugMsg("init(): orientation rotation (%f, %f, %f)", rotationX, rotationY, rotationZ);
            // For mFitShape the orientation and post-rotation angles are added per axis and
            // applied as a single rotation per axis. Example: orientation Z of 90 plus
            // post-rotation Z of 180 gives 270.
            if (mApplyPostRotation) {
                rotationX += mfPostRotationX;
                rotationY += mfPostRotationY;
                rotationZ += mfPostRotationZ;
            }
            if (rotationX != 0.0f || rotationY != 0.0f || rotationZ != 0.0f) {
                debugMsg("init(): final rotation (%f, %f, %f) for EnlargeShape", rotationX, rotationY, rotationZ);
                Matrix.rotateM(tempModelTransformMatrix, 0, rotationX, ROTATION_AXI_AROUND_X[0], ROTATION_AXI_AROUND_X[1], ROTATION_AXI_AROUND_X[2]);
                Matrix.rotateM(tempModelTransformMatrix, 0, rotationY, ROTATION_AXI_AROUND_Y[0], ROTATION_AXI_AROUND_Y[1], ROTATION_AXI_AROUND_Y[2]);
                Matrix.rotateM(tempModelTransformMatrix, 0, rotationZ, ROTATION_AXI_AROUND_Z[0], ROTATION_AXI_AROUND_Z[1], ROTATION_AXI_AROUND_Z[2]);
            }
        }

        // apply transform to fit view
        float scnAspectRatio = mViewAspectRatio;
        {
            //Adjust view(screen) aspect ratio after a 90/270 rotation.
            if ((int)Math.abs(rotationZ) == 90 || (int)Math.abs(rotationZ) == 270) {
                // Only an integer part of exactly 90 or 270 counts. -90.4 truncates to 90 and
                // swaps the ratio; 180 and 450 leave it unchanged.
                scnAspectRatio = 1.0f/mViewAspectRatio;
                debugMsg("init(): adjust scnAspectRatio as %f for RotationZ %f", scnAspectRatio, rotationZ);
            }
            // Cover fit: the chosen axis grows so the quad is at least as large as the view in
            // both directions. Example: a 16:9 view (1.778) with a square source (1.0) gives
            // scaleH = 1.778, a 1920-pixel-high quad in a 1080-pixel view. With rotation Z of 90
            // the ratio becomes 0.5625, and scaleW = 1.0 / 0.5625 = 1.778.
            if (scnAspectRatio < mSrcAspectRatio) {
                float scaleW = mSrcAspectRatio / scnAspectRatio;
                debugMsg("init(): scale X %f for EnlargeShape", scaleW);
                Matrix.scaleM(tempModelTransformMatrix, 0, scaleW, 1.0f, 1.0f);
            } else {
                float scaleH = scnAspectRatio / mSrcAspectRatio;
                debugMsg("init(): scale Y %f for EnlargeShape", scaleH);
                Matrix.scaleM(tempModelTransformMatrix, 0, 1.0f, scaleH, 1.0f);
            }
        }

        // The matrix is applied to mFitShape before it is reset for the background shape.
        mFitShape.modifyVertices(tempModelTransformMatrix);
        Matrix.setIdentityM(tempModelTransformMatrix, 0);
        mBackgroundShape.resetVertices();
        // apply transform to fit view for background
        {
            // let background quad fill the view no matter how media quad transformed
            float scnAspectRatio1 = mViewAspectRatio;
            // Cover fit for the background without rotation. Example: a 1.778 view with a 0.5625
            // portrait background gives scaleH = 1.778 / 0.5625 ≈ 3.16.
            if (scnAspectRatio1 < mBackgroundAspectRatio) {
                float scaleW = mBackgroundAspectRatio / scnAspectRatio1;
                debugMsg("init(): scale X %f for BackgroundShape", scaleW);
                Matrix.scaleM(tempModelTransformMatrix, 0, scaleW, 1.0f, 1.0f);
            } else {
                float scaleH = scnAspectRatio1 / mBackgroundAspectRatio;
                debugMsg("init(): scale Y %f for BackgroundShape", scaleH);
                Matrix.scaleM(tempModelTransformMatrix, 0, 1.0f, scaleH, 1.0f);
            }
        }
        mBackgroundShape.modifyVertices(tempModelTransformMatrix);

        // check for parameters override
        {
            // custom parameters for background blur
            BoolParam applyBackgroundBlur = (BoolParam)mGLFX.getParameter("applyBackgroundBlur");
            // A missing parameter leaves the flag at its current value, so blur is on and
            // background media is off by default.
            if (null != applyBackgroundBlur) {
                mApplyBackgroundBlur = applyBackgroundBlur.getValue();
                debugMsg("init(): Apply BackgroundBlur %b", mApplyBackgroundBlur);
            }
            BoolParam drawBackgroundMedia = (BoolParam)mGLFX.getParameter("drawBackgroundMedia");
            if (null != drawBackgroundMedia) {
                mDrawBackgroundMedia = drawBackgroundMedia.getValue();
                debugMsg("init(): Draw BackgroundMedia %b", mDrawBackgroundMedia);
            }
        }
    }

    /**
     * Sizes the three blur FBOs at half the view or smaller, after the inherited buffers are
     * created.
     */
    @Override
    public void initAllFBO() {
        super.initAllFBO();

        debugMsg("initAllFBO(), view size %dx%d", mViewWidth, mViewHeight);
        mBlurFrameWidth = mViewWidth / 2;
        mBlurFrameHeight = mViewHeight / 2;
        // halve until the longer side is at most 1024
        while (Math.max(mBlurFrameWidth, mBlurFrameHeight) > 1024) {
            // Integer halving, for example 3840x2160 → 1920x1080 → 960x540, while 1280x720 stops
            // at 640x360 without looping. Odd sizes truncate, so a height of 1081 gives 540.
            mBlurFrameWidth = mBlurFrameWidth / 2;
            mBlurFrameHeight = mBlurFrameHeight / 2;
        }
        debugMsg("initAllFBO(), blurFrame size %dx%d", mBlurFrameWidth, mBlurFrameHeight);
        // All three buffers get the same size, so each blur pass can use one blur-frame viewport.
        this.initFBO(mHBlurFBObj, mHBlurFBTexID, mBlurFrameWidth, mBlurFrameHeight);
        this.initFBO(mVBlurFBObj, mVBlurFBTexID, mBlurFrameWidth, mBlurFrameHeight);
        this.initFBO(mBlurredFBObj, mBlurredFBTexID, mBlurFrameWidth, mBlurFrameHeight);
    }

    /**
     * Runs per frame after super.prepare. It computes the blur uniforms, rebuilds the model
     * transform for every list shape and sets mBackgroundVisible.
     */
    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);

        // Calculate the X and Y texel offset
        mTexelHeightOffset = 2.0f / mBlurFrameHeight;
        // Example: at 960x540 the width step is 2/960 ≈ 0.00208 and the height step is 2/540 ≈
        // 0.0037.
        mTexelWidthOffset = 2.0f / mBlurFrameWidth;

        // Calculate the degree
        float degree = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Degree_Name")).getValue();
        // The degree parameter has no null check, so it must exist. Example: a 960x540 blur frame
        // with degree 0.5 gives 960 × 0.5 / 32 = 15.
        mDegree = Math.max(mBlurFrameWidth, mBlurFrameHeight) * degree / BLUR_DEGREE_BASE;

        debugMsg("prepare(), TexelOffset (%f, %f), degree %f (ori %f)", mTexelWidthOffset, mTexelHeightOffset, mDegree, degree);

        // build the model transform for the input frame
        float[] tempModelTransformMatrix = new float[16];
        // Each android.opengl.Matrix call post-multiplies, so vertices go through the steps in
        // reverse call order: the fit scale first, then the orientation rotation, then the Ken
        // Burns scale and offset, then the post-rotation scale and rotation.
        Matrix.setIdentityM(tempModelTransformMatrix, 0);

        // apply fixed rotation from Post Rotation
        {
            if (mApplyPostRotation) {
                debugMsg("prepare(), apply postRotation (%f, %f, %f)", mfPostRotationX, mfPostRotationY, mfPostRotationZ);
                Matrix.rotateM(tempModelTransformMatrix, 0, mfPostRotationX, ROTATION_AXI_AROUND_X[0], ROTATION_AXI_AROUND_X[1], ROTATION_AXI_AROUND_X[2]);
                Matrix.rotateM(tempModelTransformMatrix, 0, mfPostRotationY, ROTATION_AXI_AROUND_Y[0], ROTATION_AXI_AROUND_Y[1], ROTATION_AXI_AROUND_Y[2]);
                Matrix.rotateM(tempModelTransformMatrix, 0, mfPostRotationZ, ROTATION_AXI_AROUND_Z[0], ROTATION_AXI_AROUND_Z[1], ROTATION_AXI_AROUND_Z[2]);

                // For a quarter-turn post-rotation, shrinks one axis so the turned frame still
                // fits the view. Example: with a 1.778 view and post Z of 90, the ratio is 0.5625
                // and scaleH = 0.5625 / 1.778 ≈ 0.316. For any other Z the ratio is unchanged and
                // both scales stay 1.
                float scnAspectRatio = mViewAspectRatio;
                //Adjust view(screen) aspect ratio after a 90/270 rotation.
                if ((int) Math.abs(mfPostRotationZ) == 90 || (int) Math.abs(mfPostRotationZ) == 270) {
                    scnAspectRatio = 1.0f / mViewAspectRatio;
                    debugMsg("prepare(): adjust viewAspectRatio as %f for postRotation angleZ %d", scnAspectRatio, (int) Math.abs(mfPostRotationZ));
                }
                float scaleW = 1.0f;
                float scaleH = 1.0f;
                if (scnAspectRatio < mViewAspectRatio) {
                    scaleH = scnAspectRatio / mViewAspectRatio;
                } else {
                    scaleW = mViewAspectRatio / scnAspectRatio;
                }
                debugMsg("prepare(), scale (%f, %f) for postRotation ", scaleW, scaleH);
                Matrix.scaleM(tempModelTransformMatrix, 0, scaleW, scaleH, 1.0f);
            }
        }
        // apply KenBurns
        {
            // Treats the ROI box as a 0..1 range where 0.5 is the centre; no ROI means no zoom.
            BoundingBoxParam roi = (BoundingBoxParam)mGLFX.getParameter("ROI");
            if (null == roi) {
                mApplyKenBurns = false;
                debugMsg("prepare(): no KenBurns");
            } else {
                mApplyKenBurns = true;
                debugMsg("prepare(): KenBurns, (%f, %f) ~ (%f, %f)", roi.getLeft(), roi.getTop(), roi.getRight(), roi.getBottom());
            }

            if (mApplyKenBurns) {
                BoundingBoxParam.BoundingBox roiBox = roi.getBox();
                float scale = 1.0f;
                float Ox = 0f;
                float Oy = 0f;
                float roiW = roiBox.right - roiBox.left;
                float roiH = roiBox.bottom - roiBox.top;

                // The longer ROI side is scaled up to fill the frame. Example: a 0.5x0.25 box
                // gives scale 2. A box with zero size makes the scale infinite.
                float roiSize = Math.max(roiW, roiH);
                scale = 1.0f/roiSize;

                float centerX = (roiBox.left + roiBox.right)/2.0f;
                float centerY = (roiBox.top + roiBox.bottom)/2.0f;

                // The factor 2 turns a 0..1 distance into the -1..1 span. Example: box (0,
                // 0)-(0.5, 0.5) has centre 0.25 and scale 2, so Ox = 0.25 × 2 × 2 = 1.0 and Oy =
                // 1.0 before the sign flip.
                Ox = (0.5f - centerX)*scale*2.0f;
                Oy = (0.5f - centerY)*scale*2.0f;
                // The box's Y grows downward while GL's Y grows upward, so the example's Oy
                // becomes -1.0 and the quad moves down.
                Oy = -Oy;

                debugMsg("prepare(), apply KenBurns Offset (%f, %f), scale %f", Ox, Oy, scale);
                Matrix.translateM(tempModelTransformMatrix, 0, Ox, Oy, 0.0f);
                Matrix.scaleM(tempModelTransformMatrix, 0, scale, scale, 1.0f);
            }
        }

        // Apply rotation from Orientation
        float rotationX = 0.0f;
        float rotationY = 0.0f;
        float rotationZ = 0.0f;
        {
            if (null != mGLFX.getParameter("rotateAngleX")) {
                rotationX = ((FloatParam) mGLFX.getParameter("rotateAngleX")).getValue();
            }
            if (null != mGLFX.getParameter("rotateAngleY")) {
                rotationY = ((FloatParam) mGLFX.getParameter("rotateAngleY")).getValue();
            }
            if (null != mGLFX.getParameter("rotateAngleZ")) {
                rotationZ = ((FloatParam) mGLFX.getParameter("rotateAngleZ")).getValue();
            }

            // Only the orientation angles are used here. The post-rotation was applied above as
            // its own step, whereas init adds the two together.
            if (rotationX != 0.0f || rotationY != 0.0f || rotationZ != 0.0f) {
                debugMsg("prepare(), apply orientation rotation (%f, %f, %f)", rotationX, rotationY, rotationZ);
                Matrix.rotateM(tempModelTransformMatrix, 0, rotationX, ROTATION_AXI_AROUND_X[0], ROTATION_AXI_AROUND_X[1], ROTATION_AXI_AROUND_X[2]);
                Matrix.rotateM(tempModelTransformMatrix, 0, rotationY, ROTATION_AXI_AROUND_Y[0], ROTATION_AXI_AROUND_Y[1], ROTATION_AXI_AROUND_Y[2]);
                Matrix.rotateM(tempModelTransformMatrix, 0, rotationZ, ROTATION_AXI_AROUND_Z[0], ROTATION_AXI_AROUND_Z[1], ROTATION_AXI_AROUND_Z[2]);
            }
        }

        // Apply transform to fit view
        float scnAspectRatio = mViewAspectRatio;
        {
            //Adjust view(screen) aspect ratio after a 90/270 rotation.
            if ((int) Math.abs(rotationZ) == 90 || (int) Math.abs(rotationZ) == 270) {
                scnAspectRatio = 1.0f / mViewAspectRatio;
                debugMsg("prepare(): adjust viewAspectRatio as %f for orientation angleZ %d", scnAspectRatio, (int) Math.abs(rotationZ));
            }
            float scaleW = 1.0f;
            float scaleH = 1.0f;
            // Contain fit, the reverse of the cover fit in init: one axis shrinks so the whole
            // source shows. Example: a 1.778 view with a square source gives scaleW = 0.5625, a
            // 1080-pixel-wide quad in a 1920-pixel view.
            if (scnAspectRatio < mSrcAspectRatio) {
                scaleH = scnAspectRatio / mSrcAspectRatio;
            } else {
                scaleW = mSrcAspectRatio / scnAspectRatio;
            }
            debugMsg("prepare(), scale (%f, %f) for orientation", scaleW, scaleH);
            Matrix.scaleM(tempModelTransformMatrix, 0, scaleW, scaleH, 1.0f);
        }

        // Apply
        for(GLShape shape : mGLShapeList) {
            // Every list shape gets the same matrix.
            shape.applyTransformMatrix(tempModelTransformMatrix);
        }

        // prepare to check if background visible

        float[] modelMatInv = new float[16];
        // The inverse maps view corners back into the quad's model space, where the check treats
        // the untransformed quad as spanning -1 to 1 on both axes.
        Matrix.invertM(modelMatInv, 0, tempModelTransformMatrix, 0);

        // View corners in clip space, with w = 1 so that the translation takes effect.
        float[] topLeft = {-1.0f, 1.0f, 0.0f, 1.0f};
        float[] topRight = {1.0f, 1.0f, 0.0f, 1.0f};
        float[] bottomLeft = {-1.0f, -1.0f, 0.0f, 1.0f};
        float[] bottomRight = {1.0f, -1.0f, 0.0f, 1.0f};

        float[] resultTopLeft = new float[4];
        float[] resultTopRight = new float[4];
        float[] resultBottomLeft = new float[4];
        float[] resultBottomRight = new float[4];

        Matrix.multiplyMV(resultTopLeft, 0, modelMatInv, 0, topLeft, 0);
        Matrix.multiplyMV(resultTopRight, 0, modelMatInv, 0, topRight, 0);
        Matrix.multiplyMV(resultBottomLeft, 0, modelMatInv, 0, bottomLeft, 0);
        Matrix.multiplyMV(resultBottomRight, 0, modelMatInv, 0, bottomRight, 0);

        debugMsg("prepare(), mapped corner (%f, %f) (%f, %f) (%f, %f) (%f, %f)", resultTopLeft[0], resultTopLeft[1], resultTopRight[0], resultTopRight[1], resultBottomLeft[0], resultBottomLeft[1], resultBottomRight[0], resultBottomRight[1]);

        // background is visible when any view corner maps outside the media quad
        if (resultTopLeft[0] < -1.0f || resultTopLeft[0] > 1.0f ||
                resultTopLeft[1] < -1.0f || resultTopLeft[1] > 1.0f ||
                resultTopRight[0] < -1.0f || resultTopRight[0] > 1.0f ||
                resultTopRight[1] < -1.0f || resultTopRight[1] > 1.0f ||
                resultBottomLeft[0] < -1.0f || resultBottomLeft[0] > 1.0f ||
                resultBottomLeft[1] < -1.0f || resultBottomLeft[1] > 1.0f ||
                resultBottomRight[0] < -1.0f || resultBottomRight[0] > 1.0f ||
                resultBottomRight[1] < -1.0f || resultBottomRight[1] > 1.0f) {
            // Example: the square source in a 16:9 view maps corners to x = ±1 / 0.5625 ≈ ±1.778,
            // so the background is visible. A source matching the view with no zoom or rotation
            // maps the corners to exactly ±1, which is not beyond the bounds, so the background is
            // hidden.
            debugMsg("prepare(), background visible");
            mBackgroundVisible = true;
        } else {
            debugMsg("prepare(), background invisible");
            mBackgroundVisible = false;
        }
    }

    /**
     * Releases the inherited resources first, then the three programs built here.
     */
    @Override
    public void release() {
        super.release();
        releaseProgramObjects();
    }

    @Override
    public void releaseAllFBO() {
        super.releaseAllFBO();
        // Releases the three blur FBOs after the inherited ones, in the reverse of their creation
        // order.
        this.releaseFBOBuffer(mBlurredFBObj, mBlurredFBTexID);
        this.releaseFBOBuffer(mVBlurFBObj, mVBlurFBTexID);
        this.releaseFBOBuffer(mHBlurFBObj, mHBlurFBTexID);
    }

    /**
     * Reads all four crop parameters from mGLFX, so each one must exist there. It applies the same
     * inset as the constructor and updates only the two cropped shapes; the full-frame and
     * background shapes have no crop.
     */
    @Override
    public void updateCrop() {
        float l = ((FloatParam) mGLFX.getParameter("cropLeft")).getValue();
        float t = ((FloatParam) mGLFX.getParameter("cropTop")).getValue();
        float w = ((FloatParam) mGLFX.getParameter("cropWidth")).getValue();
        float h = ((FloatParam) mGLFX.getParameter("cropHeight")).getValue();

        float ratio = 0.0015f; // shrink the crop slightly on each side
        float wDelta = ratio * w;
        float hDelta = ratio * h;

        // Example: crop (0.1, 0.2, 0.6, 0.4) gives wDelta 0.0009 and hDelta 0.0006, so l2 =
        // 0.1009, t2 = 0.2006, w2 = 0.5982, h2 = 0.3988.
        float l2 = l + wDelta;
        float t2 = t + hDelta;
        float w2 = w - wDelta * 2;
        float h2 = h - hDelta * 2;
        debugMsg("updateCrop: (%f, %f), %fx%f", l2, t2, w2, h2);
        // Index 0 is the rotated, cropped shape the constructor adds first. mFitShape gets the
        // same crop, so the blurred background matches the foreground framing.
        mGLShapeList.get(0).setCrop(l2, t2, w2, h2);
        mFitShape.setCrop(l2, t2, w2, h2);
    }
}

/*
 * Draws a text outline with twinkling lights that drift along each contour, as a two-pass OpenGL
 * effect. init must run first: it builds the stroke program, the local projection and view
 * matrices, the brush texture, the stroke and face textures and the PathMeasure. On each frame,
 * prepare turns the effect parameters into colours, size, brightness and fade and gets a path (the
 * supplied title path scaled to the view, or a built-in text path). When the path or density
 * changes, prepare rebuilds the light layout through constructPathInfo, then writes every light's
 * position and brightness into per-contour vertex buffers. drawRenderObj renders those lights as
 * brush-textured quads into the stroke texture, then draws the shapes with the main program,
 * sampling the stroke and face textures into the chosen output. The face texture is repainted on
 * the CPU with a Canvas only when face colour, opacity or path changes.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.Log;

import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;
import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;
import app.audio.recorder.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * State is shared by phase: prepare and constructPathInfo fill the path, layout and per-frame
 * buffers, and drawRenderObj only reads them.
 */
public class TextBlinkingLight extends EffectRenderer {

    /**
     * Held in view pixel coordinates with y pointing down; it drives both the light positions and
     * the face texture.
     */
    public Path mTextPath;
    public PathMeasure mTextPathMeasure;
    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTxCoordBuffer;
    public ShortBuffer mIndicesBuffer;
    /**
     * Length of the longest single contour, used to even out light speeds between short and long
     * contours.
     */
    public float mMaxContourLength;
    /**
     * Set in init so that, on the plane z = 0, one unit is one view pixel with the origin at the
     * view centre.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];
    /**
     * A value of -1 in these handles means not created; the one-element arrays suit the glGen* and
     * glDelete* calls.
     */
    public int mStrokeProgramObject = -1;
    public int[] m_StrokeFBO = {-1};
    public int[] m_StrokeTx = {-1};
    public int[] m_FaceTx = {-1};
    public int[] m_BrushTexture = {-1};
    /**
     * Texture the last main pass wrote into, returned by getOutFBTexID; it stays 0 until the first
     * RENDER_TO_FBO draw.
     */
    private int mOutputFBTexID;

    /**
     * Largest light count on any contour; it sizes the shared quad buffers and the scratch arrays.
     */
    public int mMaxCount = 0;
    public float[] mModelMatrix = new float[16];

    /**
     * Per-frame scratch arrays, reused for each contour before being copied into that contour's
     * own buffers.
     */
    public float[] mItemTransform;        // transform*4
    public float[] mItemLight;            // brightness*4
    public float mLightRed, mLightGreen, mLightBlue;
    public float mFaceRed, mFaceGreen, mFaceBlue, mFaceOpacity;
    public float mThickness = 1;
    public float mBrightness;
    public float mFade = 0;
    /**
     * Starts at 1, so the first prepare rebuilds the layout whenever the computed density differs
     * from 1.
     */
    public float mDensity = 1;

    public Random mRandom = new Random(System.currentTimeMillis());


    // store a contour PathInfo
    public static class PathInfo {
        /**
         * May be 0 when the contour is shorter than the leftover spacing; such a contour draws
         * nothing.
         */
        public int count = 0;               // number of lights on the contour

        /**
         * This is the full length of the contour.
         */
        public float contourLength;         // length used to place the lights

        // store position, speed, phase, brightness
        public float[] lightInfo;    // count*4

        /**
         * transformBuffer holds count*16 floats, four identical 4-float transforms per light, one
         * for each quad corner; lightBuffer holds count*4 floats, one brightness per corner.
         */
        public FloatBuffer transformBuffer;
        public FloatBuffer lightBuffer;
    }

    /**
     * One entry per contour in PathMeasure order; prepare walks this list in step with
     * nextContour, so both must come from the same path.
     */
    public List<PathInfo> PathInfoList = new ArrayList<PathInfo>();


    /**
     * Adds one shape whose crop and rotation come from effect parameters; the main pass draws
     * every shape in mGLShapeList.
     */
    public TextBlinkingLight(Map<String, Object> config) {
        super(config);

        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());
    }

    /**
     * Spreads lights evenly over the whole path, decides how many fall on each contour, gives each
     * one a random start, speed, phase and brightness, and builds the shared quad geometry. It
     * relies on mTextPathMeasure from init and returns early on a null or empty path.
     */
    public void constructPathInfo() {
        if (mTextPath == null || mTextPath.isEmpty()) {
            return;
        }

        // A fixed seed gives the same layout every time the same path and density are rebuilt, so
        // lights do not jump between frames.
        mRandom.setSeed(20210120);

        PathInfoList.clear();

        // First pass only adds up the length of all contours.
        mTextPathMeasure.setPath(mTextPath, false);
        float length = 0;
        do {
            float contourLength = mTextPathMeasure.getLength();
            length += contourLength;
        } while (mTextPathMeasure.nextContour());

        int lightLen = 100;
        // Spacing between lights. Example: total length 3000 and density 0.1 give
        // (int)(3000*0.1/100) = 3, so slice is 1000; the max with 2 keeps at least two slices on
        // short paths.
        float slice = length / Math.max((int) (length * mDensity / lightLen), 2);
        mTextPathMeasure.setPath(mTextPath, false);
        mMaxCount = 0;
        mMaxContourLength = 0;
        // Starting at one full slice means the first contour gets at least one light; the leftover
        // then carries into the next contour.
        float remainLength = slice;
        do {
            float contourLength = mTextPathMeasure.getLength();
            remainLength += contourLength;
            mMaxContourLength = Math.max(mMaxContourLength, contourLength);

            int count = 0;
            // Trace with slice 1000 and contours of 1200, 800, 1000: remain 2200 gives 2 lights
            // and 200 left, then 1000 gives 1 and 0 left, then 1000 gives 1.
            while (remainLength >= slice) {
                count += 1;
                remainLength -= slice;
            }
            mMaxCount = Math.max(mMaxCount, count);

            PathInfo pathInfo = new PathInfo();
            pathInfo.count = count;
            // Lights are placed by scaling into the full contour length.
            pathInfo.contourLength = contourLength;
            pathInfo.lightInfo = new float[count * 4];
            for (int i = 0; i < count; i += 1) {
                // Layout per light: position as a fraction of the contour, speed, phase and
                // brightness factor.
                pathInfo.lightInfo[i * 4] = mRandom.nextFloat();                        // position
                // The raw value lies in [-0.025, 0.025); pushing it 0.02 away from zero gives a
                // magnitude from 0.02 up to 0.045, so no light stands still. A raw value of
                // exactly 0 goes negative.
                pathInfo.lightInfo[i * 4 + 1] = mRandom.nextFloat() * 0.05f - 0.025f;   // speed
                if (pathInfo.lightInfo[i * 4 + 1] > 0) {
                    pathInfo.lightInfo[i * 4 + 1] += 0.02f;
                }
                else {
                    pathInfo.lightInfo[i * 4 + 1] -= 0.02f;
                }
                // Phase lies in (-1, 0]; prepare clamps the sum at 0, so a light stays at its
                // dimmest until the time term makes it positive.
                pathInfo.lightInfo[i * 4 + 2] = -mRandom.nextFloat();                   // phase
                // Brightness factor in [1.5, 2.2), multiplied by the blink wave in prepare.
                pathInfo.lightInfo[i * 4 + 3] = mRandom.nextFloat() * 0.7f + 1.5f;      // -> brightness
            }
            // Four corners of four floats each for transforms and one float per corner for light,
            // 4 bytes per float.
            pathInfo.transformBuffer = ByteBuffer.allocateDirect(count * 4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathInfo.lightBuffer = ByteBuffer.allocateDirect(count * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            PathInfoList.add(pathInfo);
        } while (mTextPathMeasure.nextContour());

        // adjust speed for different path length
        for (int i = 0; i < PathInfoList.size(); i += 1) {
            PathInfo pathInfo = PathInfoList.get(i);
            // Shorter contours get a larger ratio, so lights move at a similar speed in pixels. A
            // contour with count 0 may divide by zero, but its inner loop never runs.
            float ratio = mMaxContourLength / pathInfo.contourLength;
            for (int j = 0; j < pathInfo.count; j += 1) {
                // Math.min bounds the scaled speed from above at 0.1 contour lengths per unit of
                // dt.
                pathInfo.lightInfo[j * 4 + 1] = Math.min(pathInfo.lightInfo[j * 4 + 1] * ratio, 0.1f); // speed
            }

        }

        // Sized for the largest contour so every contour fits.
        mItemTransform = new float[mMaxCount * 4 * 4];
        mItemLight = new float[mMaxCount * 4];

        // Template quads: each light gets corners (-1,1), (-1,-1), (1,-1), (1,1) and texture
        // coordinates from 0 to 1; the shader places them through a_transform.
        float[] vertices = new float[mMaxCount * 8];
        float[] txCoords = new float[mMaxCount * 8];
        short[] indices = new short[mMaxCount * 6];
        for (int i = 0; i < mMaxCount; i += 1) {
            vertices[i * 8    ] = -1.f;  vertices[i * 8 + 1] = 1.f;
            vertices[i * 8 + 2] = -1.f;  vertices[i * 8 + 3] = -1.f;
            vertices[i * 8 + 4] = 1.f;  vertices[i * 8 + 5] = -1.f;
            vertices[i * 8 + 6] = 1.f;  vertices[i * 8 + 7] = 1.f;
            txCoords[i * 8    ] = 0.f;  txCoords[i * 8 + 1] = 0.f;
            txCoords[i * 8 + 2] = 0.f;  txCoords[i * 8 + 3] = 1.f;
            txCoords[i * 8 + 4] = 1.f;  txCoords[i * 8 + 5] = 1.f;
            txCoords[i * 8 + 6] = 1.f;  txCoords[i * 8 + 7] = 0.f;
            // Two triangles per quad, corners 0-1-2 and 2-3-0, offset by 4 vertices per light.
            indices[i * 6  ] = (short)(i * 4  );
            indices[i * 6 + 1] = (short)(i * 4 + 1);
            indices[i * 6 + 2] = (short)(i * 4 + 2);
            indices[i * 6 + 3] = (short)(i * 4 + 2);
            indices[i * 6 + 4] = (short)(i * 4 + 3);
            indices[i * 6 + 5] = (short)(i * 4);
        }
        // Direct buffers in native byte order, as glVertexAttribPointer and glDrawElements need
        // for client-side arrays.
        mVertexBuffer = ByteBuffer.allocateDirect(mMaxCount * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.position(0);
        mVertexBuffer.put(vertices, 0, mMaxCount * 8);
        mTxCoordBuffer = ByteBuffer.allocateDirect(mMaxCount * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(txCoords, 0, mMaxCount * 8);
        mIndicesBuffer = ByteBuffer.allocateDirect(mMaxCount * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(indices, 0, mMaxCount * 6);
    }

    @Override
    public void drawRenderObj(Map<String, Object> renderMap) {
        // Names, texture lists, matrices and render mode come from the caller; a missing key would
        // fail on unboxing or cast.
        boolean needBlur          = (boolean) renderMap.get("renderToFBO");
        String[] oesNameList     =  (String[]) renderMap.get("oesNameList");
        int[] oesTexIDList       =   (int[]) renderMap.get("oesTexIDList");
        String[] fboNameList     =  (String[]) renderMap.get("fboNameList");
        int[] fboTexIDList       =   (int[]) renderMap.get("fboTexIDList");
        float[] projectionMatrix = (float[]) renderMap.get("projectionMatrix");
        float[] viewMatrix       = (float[]) renderMap.get("viewMatrix");
        String renderMode        =  (String) renderMap.get("renderMode");

        // Nothing is drawn until the main program has been built.
        if (mProgramObject == -1) {
            return;
        }

        // Stroke pass: render all lights into the stroke texture at view size.
        if (mTextPath != null && !mTextPath.isEmpty()) {
            // Draw stroke texture
            // ------------------------------------------------------------------------
            int[] viewport = new int[4];
            // Save the caller's viewport, since this pass uses the full view size and must restore
            // it afterwards.
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
            bindFrameBuffer(m_StrokeFBO, m_StrokeTx);
            // Clearing to black each frame keeps only this frame's lights, since MAX blending
            // never darkens.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            RenderThread.setState(0);
            GLES20.glUseProgram(mStrokeProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);

            // Each parameter binder sets its uniforms on the stroke program.
            for (ParamBinder binding : mHandlerMap.keySet()) {
                binding.bind(mStrokeProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            attach2DTex(mStrokeProgramObject, "u_txBrush", m_BrushTexture[0]);
            // projection matrix
            int ph = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            // The stroke pass uses the local matrices from init, so light transforms are in
            // centred view pixels.
            GLES20.glUniformMatrix4fv(ph, 1, false, mLocalProjectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            //view matrix
            int viewh			= GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(viewh, 1, false, mlocalViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int th = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Thickness");
            GLES20.glUniform1f(th, mThickness);

            int colorh = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Color");

            // mModelMatrix comes from init and negates the y axis.
            int mh		= GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(mh, 1, false, mModelMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // The shared quad vertex and texture coordinate arrays serve every contour; only the
            // per-light attributes change per contour.
            int phv = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
            mVertexBuffer.position(0);
            GLES20.glVertexAttribPointer(phv, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
            GLES20.glEnableVertexAttribArray(phv);
            int txch = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(txch, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(txch);
            int tfh = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_transform");
            int lh  = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_light");

            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            // MAX blending keeps the brighter value per channel where lights overlap, so crowded
            // areas do not saturate.
            GLES30.glBlendEquation(GLES30.GL_MAX);
            // Draw all
            for (int i = 0; i < PathInfoList.size(); i += 1) {
                PathInfo pathInfo = PathInfoList.get(i);

                // The same light colour is set for every contour.
                GLES20.glUniform3f(colorh, mLightRed, mLightGreen, mLightBlue);
                pathInfo.transformBuffer.position(0);
                GLES20.glVertexAttribPointer(tfh, 4, GLES20.GL_FLOAT, false, 0, pathInfo.transformBuffer);
                GLES20.glEnableVertexAttribArray(tfh);
                pathInfo.lightBuffer.position(0);
                GLES20.glVertexAttribPointer(lh, 1, GLES20.GL_FLOAT, false, 0, pathInfo.lightBuffer);
                GLES20.glEnableVertexAttribArray(lh);

                mIndicesBuffer.position(0);
                // count*6 indices draw only the first count quads of the shared buffers, matching
                // the count entries in this contour's attribute buffers.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, pathInfo.count * 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }
            GLES20.glFlush();
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }

        // Draw main texture
        // ------------------------------------------------------------------------
        // Bind FBO and FBO Texture
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
            boolean fboBinded = false;
            for (int i = 0; i < oesNameList.length; i += 1) {
                if (i < oesTexIDList.length && oesNameList[i].equalsIgnoreCase("u_background0")) {
                    int[] texIDtmp = {oesTexIDList[i]};
                    bindFrameBuffer(mOutFBObj, texIDtmp);
                    mOutputFBTexID = oesTexIDList[i];
                    fboBinded = true;
                    break;
                }
            }
            // This search runs even after a match in the OES list, so a match here overrides it.
            for (int i = 0; i < fboNameList.length; i += 1) {
                if (i < fboTexIDList.length && fboNameList[i].equalsIgnoreCase("u_background0")) {
                    int[] texIDtmp = {fboTexIDList[i]};
                    bindFrameBuffer(mOutFBObj, texIDtmp);
                    mOutputFBTexID = fboTexIDList[i];
                    fboBinded = true;
                    break;
                }
            }
            // With no background to draw over, the own output texture is cleared to black before
            // the additive draw.
            if (!fboBinded) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                mOutputFBTexID = mOutFBTexID[0];
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
        else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())){
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        // Draw
        RenderThread.setState(0);
        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        for (ParamBinder binding : mHandlerMap.keySet()) {
            binding.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }
        // The main program reads the lights from the stroke texture and the text fill from the
        // face texture.
        attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);
        attach2DTex(mProgramObject, "u_txFace", m_FaceTx[0]);
        // projection matrix
        int ph2 = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        // This pass uses the caller's matrices, unlike the stroke pass.
        GLES20.glUniformMatrix4fv(ph2, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");
        //view matrix
        int viewh2			= GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(viewh2, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int fadeh = GLES20.glGetUniformLocation(mProgramObject, "u_Fade");
        // mFade is set in prepare; 1 means fully visible.
        GLES20.glUniform1f(fadeh, mFade);

        // brightness
        int bh = GLES20.glGetUniformLocation(mProgramObject, "u_Brightness");
        GLES20.glUniform1f(bh, mBrightness);

        // Additive blending adds the effect onto whatever the target already holds.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        for (GLShape shape : mGLShapeList) {
            shape.draw(mProgramObject, needBlur);
            RenderThread.checkGlError("draw shape:");
        }
        GLES20.glFlush();
        // Blending is left in standard alpha mode for later draws; the blend equation stays
        // FUNC_ADD.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public int getOutFBTexID(){
        return mOutputFBTexID;
    }

    @Override
    public void init(Map<String, Object> config) {
        super.init(config);

        // Make Stroke Program object here
        mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
        // Near plane at 0.5*h-0.001 with half-extents 0.5*w and 0.5*h, and the eye at z = 0.5*h
        // below, so the plane z = 0 spans about ±0.5*w by ±0.5*h, one unit per pixel.
        Matrix.frustumM(mLocalProjectionMatrix, 0,
                -0.5f * mViewWidth, 0.5f * mViewWidth,
                -0.5f * mViewHeight, 0.5f * mViewHeight,
                0.5f * mViewHeight - 0.001f, 0.5f * mViewHeight + 1.0f);
        Matrix.setLookAtM(mlocalViewMatrix, 0, 0, 0, 0.5f * mViewHeight, 0, 0, 0, 0, 1, 0);

        // load brush texture
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // The brush image is read from the effect's asset folder, decoded, and its pixels
            // copied into a direct buffer for upload.
            String refImagePath = mGLFX.getFilePath() + "/star.png";
            inputStream = mGLFX.getResources().getAssets().open(refImagePath);
            int byteSize = inputStream.available();
            byte[] buffer = new byte[byteSize];
            inputStream.read(buffer, 0, byteSize);
            inputStream.close();
            inputStream = null;
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            ByteBuffer rgbalist = ByteBuffer.allocateDirect(bitmap.getByteCount());
            rgbalist.position(0);
            bitmap.copyPixelsToBuffer(rgbalist);
            rgbalist.position(0);
            // create the texture
            GLES20.glGenTextures(1, m_BrushTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbalist);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        catch (IOException e) {
            Log.e("TextBlinkingLight",e.toString());
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        // create stroke texture and framebuffer for stroke texture
        GLES20.glGenFramebuffers(1, m_StrokeFBO, 0);
        GLES20.glGenTextures(1, m_StrokeTx, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_StrokeTx[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // create face texture and get texture id
        GLES20.glGenTextures(1, m_FaceTx, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_FaceTx[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Created here, before any prepare, because constructPathInfo and prepare call setPath on
        // it.
        mTextPathMeasure = new PathMeasure();

        Matrix.setIdentityM(mModelMatrix, 0);
        mModelMatrix[5] = -1.f;
    }

    @Override
    public void prepare(Map<String, Object> config) {
        super.prepare(config);

        long startTime = (long) config.get("startTime");
        long endTime = (long) config.get("endTime");
        long timeUs = (long) config.get("timeUs");
        boolean stillPreview = false;
        if (config.containsKey("stillPreview")) {
            stillPreview = (boolean) config.get("stillPreview");
        }

        // fade
        boolean fadeInOut = ((BoolParam) mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name")).getValue();
        if (!stillPreview && fadeInOut) {
            // Fade lasts 0.5 s, shrunk for clips under 3 s. Example: a 1.5 s clip gives 0.5e6 *
            // 0.5 = 0.25e6 µs.
            float fadeTime = 0.5e6f;
            if (endTime - startTime < 3e6) {
                fadeTime *= (endTime - startTime) / 3e6f;
            }
            mFade = Math.min((endTime - timeUs) / fadeTime, 1.f);
            // The smaller of the ramp-in from startTime and the ramp-out to endTime, each capped
            // at 1; at 0.1 s into a long clip this is 0.2.
            mFade = Math.min(Math.min((timeUs - startTime) / fadeTime, 1.f), mFade);
        }
        else {
            mFade = 1;
        }

        ColorParam lightColor = (ColorParam) mGLFX.getParameter("IDS_Vi_Param_LightColor_Name");
        mLightRed = lightColor.getRed() / 255.f;
        mLightGreen = lightColor.getGreen() / 255.f;
        mLightBlue = lightColor.getBlue() / 255.f;


        boolean faceNeedUpdate = false;
        // face color
        ColorParam faceColor = (ColorParam) mGLFX.getParameter("IDS_Vi_Param_FaceColor_Name");
        // Face colour and opacity are compared with the stored values so the face texture is
        // repainted only when they change.
        if (mFaceRed != faceColor.getRed() / 255.f || mFaceGreen != faceColor.getGreen() / 255.f || mFaceBlue != faceColor.getBlue() / 255.f) {
            mFaceRed = faceColor.getRed() / 255.f;
            mFaceGreen = faceColor.getGreen() / 255.f;
            mFaceBlue = faceColor.getBlue() / 255.f;
            faceNeedUpdate = true;
        }
        // Alpha parameter times 2.55 maps 0..100 to 0..255 for the face fill.
        if (mFaceOpacity != ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Alpha_Name")).getValue() * 2.55f) {
            mFaceOpacity = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Alpha_Name")).getValue() * 2.55f;
            faceNeedUpdate = true;
        }

        // size
        mThickness = (0.5f + ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue() * 0.01f) * Math.min(mViewWidth, mViewHeight) / 36.f;

        // brightness
        mBrightness = 0.5f + ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Brightness_Name")).getValue() * 0.01f;

        // density
        float density = 0.1f + (((IntParam) mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue() - 50) * 0.001f;

        // path
        Path inputPath = (Path) config.get("titlePath");

        // inputPath change or on density change
        if(inputPath != null || mDensity != density) {
            if (inputPath != null) {
                int inputPathWidth = (int) config.get("titlePathWidth");
                int inputPathHeight = (int) config.get("titlePathHeight");
                mTextPath = new Path();
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // The title path comes in its own size and is stretched separately on x and y to
                // fill the view.
                float scaleX = (float) mViewWidth / inputPathWidth;
                float scaleY = (float) mViewHeight / inputPathHeight;
                matrix.reset();
                matrix.postScale(scaleX, scaleY);
                inputPath.transform(matrix, mTextPath);
                faceNeedUpdate = true;
            }
            mDensity = density;
            constructPathInfo();
        }
        // With no title path yet, a built-in text path is built once and laid out for the view.
        if (mTextPath == null) {
            mTextPath = new Path();
            TextPaint textPaint = new TextPaint();
            textPaint.setDither(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStrokeWidth(3.f);
            textPaint.setTextSize(0.35f * mViewHeight);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            textPaint.getTextPath("Demo Text", 0, "Demo Text".length(), 0.f, 0.f, mTextPath);
            RectF rectF = new RectF();
            mTextPath.computeBounds(rectF, false);
            // One uniform scale, the smaller of the two, fits the text inside the view with 100
            // pixels of margin in total.
            float scaleX = (mViewWidth - 100.f) / (rectF.right - rectF.left);
            float scaleY = (mViewHeight - 100.f) / (rectF.bottom - rectF.top);
            scaleY = Math.min(scaleY, scaleX);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.reset();
            matrix.postScale(scaleY, scaleY);
            mTextPath.transform(matrix, mTextPath);
            mTextPath.computeBounds(rectF, false);
            matrix.reset();
            // Centre horizontally and put the vertical centre at 65% of the view height.
            matrix.postTranslate(
                    (mViewWidth - rectF.left - rectF.right) * 0.5f,
                    mViewHeight * 0.65f - (rectF.bottom + rectF.top) * 0.5f);
            mTextPath.transform(matrix);
            matrix.reset();
            // Appends a half-size copy of the text scaled about the origin, giving a second,
            // smaller set of contours.
            matrix.postScale(0.5f, 0.5f);
            mTextPath.addPath(mTextPath, matrix);

            constructPathInfo();

            faceNeedUpdate = true;
        }

        // update face texture
        if (faceNeedUpdate == true) {
            updateFaceTexture();
        }

        // Restart the contour walk; each pass of the loop handles one contour and its PathInfo.
        mTextPathMeasure.setPath(mTextPath, false);
        float pos[] = new float[2];
        int pathIdx = 0;
        do {
            float speed = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Speed_Name")).getValue();
            // Half the elapsed seconds, scaled by speed: 50 leaves it unchanged, 100 doubles it, 0
            // halves it. Example: 4 s at speed 75 gives 2 * 1.5 = 3.
            float dt = 1 * (timeUs - startTime) / 2e6f;
            if (speed >= 50) {
                dt *= speed / 50.f; // speed [50~100]
            }
            else {
                dt *= speed / 100.f + 0.5f; // speed [0~50]
            }
            // Stops if the path has more contours than the stored layout.
            if (pathIdx >= PathInfoList.size()) {
                break;
            }
            PathInfo pathInfo = PathInfoList.get(pathIdx);
            for (int i = 0; i < pathInfo.count; i += 1) {
                // position + speed * time
                float d = pathInfo.lightInfo[i * 4    ] + pathInfo.lightInfo[i * 4 + 1] * dt;
                // Keep only the fractional part so the light wraps around the contour; floor also
                // handles negative speeds, for example -0.3 becomes 0.7.
                d = d - (float) Math.floor(d);
                mTextPathMeasure.getPosTan(pathInfo.contourLength * d, pos, null);
                // The fourth transform value is 30 times the position fraction, in the range [0,
                // 30).
                mItemTransform[i * 16 + 3] = 30.f * d;
                // XY
                mItemTransform[i * 16    ] = pos[0] - 0.5f * mViewWidth;
                mItemTransform[i * 16 + 1] = 0.5f * mViewHeight - pos[1];
                // brightness
                d = pathInfo.lightInfo[i * 4 + 2] + dt * 0.5f;
                d = Math.max(d, 0);  // clamp for negative time
                d = d - (float) Math.floor(d);
                d = (float) Math.sin(d * (float) Math.PI * 2.f - (float) Math.PI / 2.f) + 1.3f;
                d *= 0.5f;
                mItemTransform[i * 16 + 2] = d;
                // transform*4
                mItemTransform[i * 16 + 4] = mItemTransform[i * 16    ];
                mItemTransform[i * 16 + 5] = mItemTransform[i * 16 + 1];
                mItemTransform[i * 16 + 6] = mItemTransform[i * 16 + 2];
                mItemTransform[i * 16 + 7] = mItemTransform[i * 16 + 3];
                mItemTransform[i * 16 + 8] = mItemTransform[i * 16    ];
                mItemTransform[i * 16 + 9] = mItemTransform[i * 16 + 1];
                mItemTransform[i * 16 + 10] = mItemTransform[i * 16 + 2];
                mItemTransform[i * 16 + 11] = mItemTransform[i * 16 + 3];
                mItemTransform[i * 16 + 12] = mItemTransform[i * 16    ];
                mItemTransform[i * 16 + 13] = mItemTransform[i * 16 + 1];
                mItemTransform[i * 16 + 14] = mItemTransform[i * 16 + 2];
                mItemTransform[i * 16 + 15] = mItemTransform[i * 16 + 3];
                // light
                mItemLight[i * 4    ] = d * pathInfo.lightInfo[i * 4 + 3];
                mItemLight[i * 4 + 1] = mItemLight[i * 4];
                mItemLight[i * 4 + 2] = mItemLight[i * 4];
                mItemLight[i * 4 + 3] = mItemLight[i * 4];

            }
            // Only the first count entries of the scratch arrays belong to this contour.
            pathInfo.transformBuffer.position(0);
            pathInfo.transformBuffer.put(mItemTransform, 0, pathInfo.count * 4 * 4);
            pathInfo.lightBuffer.position(0);
            pathInfo.lightBuffer.put(mItemLight, 0, pathInfo.count * 4);

            pathIdx += 1;
        } while (mTextPathMeasure.nextContour());
    }

    @Override
    public void release() {
        super.release();

        if (m_BrushTexture[0] > 0) {
            GLES20.glDeleteTextures(1, m_BrushTexture, 0);
            m_BrushTexture[0] = -1;
        }
        if (mStrokeProgramObject > 0) {
            GLES20.glDeleteProgram(mStrokeProgramObject);
            mStrokeProgramObject = -1;
        }
        if(m_FaceTx[0] > 0) {
            GLES20.glDeleteTextures(1, m_FaceTx, 0);
            m_FaceTx[0] = -1;
        }
        if(m_StrokeTx[0] > 0) {
            GLES20.glDeleteTextures(1, m_StrokeTx, 0);
            m_StrokeTx[0] = -1;
        }
        if(m_StrokeFBO[0] > 0) {
            GLES20.glDeleteFramebuffers(1, m_StrokeFBO, 0);
            m_StrokeFBO[0] = -1;
        }
    }

    /**
     * Paints the text on a transparent view-sized Bitmap: a fill in the face colour scaled by
     * opacity, then a full-colour outline, and uploads it to m_FaceTx. Example: red 1.0 at opacity
     * 127.5 fills with red 127.
     */
    public void updateFaceTexture() {
        Bitmap bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Clear to fully transparent so only the text pixels carry colour.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setARGB(255, (int) (mFaceRed * mFaceOpacity), (int) (mFaceGreen * mFaceOpacity), (int) (mFaceBlue * mFaceOpacity));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawPath(mTextPath, paint);
        paint.setARGB(255, (int) (mFaceRed * 255), (int) (mFaceGreen * 255), (int) (mFaceBlue * 255));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mTextPath, paint);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_FaceTx[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}

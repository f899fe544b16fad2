/*
 * Draws an animated neon outline that traces a text path, in two passes per frame. prepare turns
 * the clip times into a drawing progress and a fade with two random flickers, reads the size and
 * density settings, and rebuilds the text path and its sample buffers through constructPathInfo
 * when needed. drawRenderObj first stamps a brush quad at each sample up to the progress into an
 * offscreen stroke texture, keeping the per-channel maximum. It then draws the effect's shapes
 * with the main program, which reads that texture, and adds the result into the chosen output
 * target. init must run first with a current GL context to create the stroke program, camera,
 * brush texture and stroke texture; release deletes them.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.Log;

import app.effect2.BoolParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;
import app.audio.recorder.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TextColorfulNeon extends EffectRenderer {

    /**
     * Samples of one path contour: positionBuffer holds count samples of 16 floats each, one (x,
     * y, 1, offset) vec4 repeated for the four quad corners, and feeds the a_Offset attribute.
     */
    public static class PathInfo {
        public FloatBuffer positionBuffer;
        public int count;
        public PathInfo() {
            count = 0;
        }
    }

    /**
     * Camera for the stroke pass only, set in init so that on the z = 0 plane one unit is about
     * one pixel, with the origin at the view centre.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];

    /**
     * A value of -1 means not created; release deletes only handles above 0.
     */
    public int mStrokeProgramObject;
    /**
     * Handles are kept in one-element arrays so they can be passed straight to glGen*, glDelete*
     * and bindFrameBuffer.
     */
    public int[] m_StrokeFBO;
    public int[] m_StrokeTx;
    public int[] m_BrushTexture;
    /**
     * Texture that drawRenderObj last chose as its output target; getOutFBTexID returns it.
     */
    private int mOutputFBTexID;
    /**
     * Largest sample count over all contours; it sizes the quad, texcoord and index buffers that
     * every contour shares.
     */
    public int mMaxPathLength;
    public float[] mModelMatrix;
    /**
     * Share of each contour to draw; values above 1 are clamped to 1 at draw time, so the full
     * outline shows.
     */
    public float mCurProgress;
    /**
     * Brightness factor for the composite pass, including the flicker dips.
     */
    public float mFade;
    public float mThickness;
    /**
     * Samples per unit of path length, in view pixels after the path is scaled.
     */
    public float mDensity;
    /**
     * Reseeded from the elapsed-time window in prepare, so flicker times depend only on the time
     * and repeat exactly on re-render.
     */
    public Random mRandom;
    public float mFlashing1;
    public float mFlashing2;
    public Path mTextPath;
    public List<PathInfo> PathInfoList;
    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTxCoordBuffer;
    public ShortBuffer mIndicesBuffer;

    /**
     * Only sets defaults and registers one shape with the crop and rotation parameters; GL objects
     * are created later in init.
     */
    public TextColorfulNeon(Map<String, Object> params) {
        super(params);
        mStrokeProgramObject = -1;
        m_StrokeFBO = new int[]{-1};
        m_StrokeTx = new int[]{-1};
        m_BrushTexture = new int[]{-1};
        mMaxPathLength = 0;
        mModelMatrix = new float[16];
        mCurProgress = 0.0f;
        mFade = 0.0f;
        mThickness = 1.0f;
        mDensity = 1.0f;
        mRandom = new Random();
        PathInfoList = new ArrayList<>();

        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
                .build()
        );
    }

    /**
     * Rebuilds the sample buffers from mTextPath and leaves the old buffers in place if the path
     * is null or empty. Each contour gets (int)(mDensity × length) evenly spaced samples; for
     * example a contour of length 200 at density 1.0 gives 200 samples at offsets 0, 0.005, …,
     * 0.995. The shared quad geometry is then rebuilt for the largest count, so any contour can be
     * drawn from the same index buffer.
     */
    public void constructPathInfo() {
        if (mTextPath != null && !mTextPath.isEmpty()) {
            PathInfoList.clear();
            PathMeasure pathMeasure = new PathMeasure();
            boolean forceClosed = false;
            pathMeasure.setPath(mTextPath, forceClosed);
            mMaxPathLength = 0;
            float[] pos = new float[2];
            float[] tan = new float[2];
            // 16 floats per sample: four corners times one vec4.
            int value = 16;
            do {
                float pathLength = pathMeasure.getLength();
                // Truncation gives a contour shorter than 1/mDensity zero samples and an empty
                // buffer, which then draws nothing.
                int count = (int) (mDensity * pathLength);
                mMaxPathLength = Math.max(mMaxPathLength, count);
                PathInfo pathInfo = new PathInfo();
                pathInfo.count = count;
                int infoCount = count * value;
                float[] vertex = new float[infoCount];
                for (int i = 0; i < count; i++) {
                    // The fraction along the contour, in [0, 1); it sets the sample position and
                    // is also passed to the shader as the fourth component.
                    float offset = (float)i / (float)count;
                    pathMeasure.getPosTan(pathLength*offset, pos, tan);
                    // Moves from path space (origin top-left, y down) to the stroke camera's
                    // centred, y-up space; with a 1920×1080 view the point (960, 0) becomes (0,
                    // 540).
                    pos[0] -= 0.5f*mViewWidth;
                    pos[1] = 0.5f*mViewHeight - pos[1];
                    int base = i*value;
                    vertex[base]     = pos[0];
                    vertex[base + 1] = pos[1];
                    vertex[base + 2] = 1.0f;
                    vertex[base + 3] = offset;
                    vertex[base + 4] = pos[0];
                    vertex[base + 5] = pos[1];
                    vertex[base + 6] = 1.0f;
                    vertex[base + 7] = offset;
                    vertex[base + 8] = pos[0];
                    vertex[base + 9] = pos[1];
                    vertex[base + 10] = 1.0f;
                    vertex[base + 11] = offset;
                    vertex[base + 12] = pos[0];
                    vertex[base + 13] = pos[1];
                    vertex[base + 14] = 1.0f;
                    vertex[base + 15] = offset;
                }
                pathInfo.positionBuffer = ByteBuffer.allocateDirect(4*infoCount).order(ByteOrder.nativeOrder()).asFloatBuffer();
                pathInfo.positionBuffer.position(0);
                pathInfo.positionBuffer.put(vertex, 0, infoCount);
                PathInfoList.add(pathInfo);
            } while (pathMeasure.nextContour());
            // One unit quad per sample: 4 corners with 3 position floats and 2 texcoord floats
            // each.
            int count = 4;
            int value0 = count*3;
            int value1 = count*2;
            float[] vertex = new float[mMaxPathLength*value0];
            float[] txCoord = new float[mMaxPathLength*value1];
            short[] indices = new short[mMaxPathLength*6];
            for (int i = 0; i < mMaxPathLength; i++) {
                int offsetTex = i*value1;
                int offsetVec = i*value0;
                // Corners run (-1, 1), (-1, -1), (1, -1), (1, 1); the shader places them around
                // the a_Offset point.
                vertex[offsetVec]     = -1.0f;
                vertex[offsetVec + 1] = 1.0f;
                vertex[offsetVec + 2] = 0.0f;
                vertex[offsetVec + 3] = -1.0f;
                vertex[offsetVec + 4] = -1.0f;
                vertex[offsetVec + 5] = 0.0f;
                vertex[offsetVec + 6] = 1.0f;
                vertex[offsetVec + 7] = -1.0f;
                vertex[offsetVec + 8] = 0.0f;
                vertex[offsetVec + 9] = 1.0f;
                vertex[offsetVec + 10] = 1.0f;
                vertex[offsetVec + 11] = 0.0f;
                // Texcoords cover u only from 0 to 0.5 and v from 0 to 1 of the brush texture.
                txCoord[offsetTex] = 0.0f;
                txCoord[offsetTex + 1] = 0.0f;
                txCoord[offsetTex + 2] = 0.0f;
                txCoord[offsetTex + 3] = 1.0f;
                txCoord[offsetTex + 4] = 0.5f;
                txCoord[offsetTex + 5] = 1.0f;
                txCoord[offsetTex + 6] = 0.5f;
                txCoord[offsetTex + 7] = 0.0f;
                // Two triangles per quad, 0-1-2 and 2-3-0. The short cast wraps above 32767, but
                // GL reads the indices as unsigned, so they stay correct while 4 × mMaxPathLength
                // is at most 65536.
                int offsetIndices = i*6;
                int baseIndex = i*4;
                indices[offsetIndices]     = (short)(baseIndex);
                indices[offsetIndices + 1] = (short)(baseIndex + 1);
                indices[offsetIndices + 2] = (short)(baseIndex + 2);
                indices[offsetIndices + 3] = (short)(baseIndex + 2);
                indices[offsetIndices + 4] = (short)(baseIndex + 3);
                indices[offsetIndices + 5] = (short)(baseIndex);
            }
            mVertexBuffer = ByteBuffer.allocateDirect(4*vertex.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mVertexBuffer.position(0);
            mVertexBuffer.put(vertex, 0, vertex.length);

            mTxCoordBuffer = ByteBuffer.allocateDirect(4*txCoord.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTxCoordBuffer.position(0);
            mTxCoordBuffer.put(txCoord, 0, txCoord.length);

            mIndicesBuffer = ByteBuffer.allocateDirect(2*indices.length).order(ByteOrder.nativeOrder()).asShortBuffer();
            mIndicesBuffer.position(0);
            mIndicesBuffer.put(indices, 0, indices.length);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> params) {
        // Passed on to shape.draw for the composite pass.
        boolean useScreen = (Boolean) params.get("renderToFBO");
        String[] oesNameList = (String[]) params.get("oesNameList");
        int[] oesTexIDList = (int[]) params.get("oesTexIDList");
        String[] fboNameList = (String[]) params.get("fboNameList");
        int[] fboTexList = (int[]) params.get("fboTexIDList");
        float[] projection = (float[]) params.get("projectionMatrix");
        float[] viewMatrix = (float[]) params.get("viewMatrix");
        String renderMode = (String) params.get("renderMode");
        // Nothing is drawn without the main program. Without a text path the stroke pass is
        // skipped, and m_StrokeTx keeps whatever it last held.
        if (mProgramObject != -1) {
            if (mTextPath != null && !mTextPath.isEmpty()) {
                int[] currentVP = new int[4];
                // The stroke texture is mViewWidth × mViewHeight, so the caller's viewport is
                // saved here and restored after the stroke pass.
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, currentVP, 0);
                GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
                bindFrameBuffer(m_StrokeFBO, m_StrokeTx);
                // The stroke texture is cleared to opaque black each frame, so strokes do not
                // build up across frames.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                RenderThread.setState(0);
                GLES20.glUseProgram(mStrokeProgramObject);
                RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);
                // The shared parameter binders are applied to the stroke program as well as to the
                // main one.
                for (ParamBinder binder : mHandlerMap.keySet()) {
                    binder.bind(mStrokeProgramObject);
                    RenderThread.checkGlError("Handler doWork");
                }
                attach2DTex(mStrokeProgramObject, "u_txBrush", m_BrushTexture[0]);
                int pUniform = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniformMatrix4fv(pUniform, 1, false, mLocalProjectionMatrix, 0);
                RenderThread.checkGlError("glUniformMatrix4fv");
                int vUniform = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniformMatrix4fv(vUniform, 1, false, mlocalViewMatrix, 0);
                RenderThread.checkGlError("glUniformMatrix4fv");
                GLES20.glUniform1f(GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Thickness"), mThickness);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(mStrokeProgramObject, "u_ProgressOffset"), mCurProgress);
                GLES20.glUniform2f(GLES20.glGetUniformLocation(mStrokeProgramObject, "u_HueRange"), 0.0f, 6.0f);
                int mUniform = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniformMatrix4fv(mUniform, 1, false, mModelMatrix, 0);
                RenderThread.checkGlError("glUniformMatrix4fv");
                // Attribute locations are looked up by name every frame; the quad attributes are
                // set once and shared by all contours.
                int positionUniform = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
                mVertexBuffer.position(0);
                GLES20.glVertexAttribPointer(positionUniform, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
                GLES20.glEnableVertexAttribArray(positionUniform);
                int txcoordUniform = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
                mTxCoordBuffer.position(0);
                GLES20.glVertexAttribPointer(txcoordUniform, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
                GLES20.glEnableVertexAttribArray(txcoordUniform);
                int offsetUniform = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_Offset");
                // ONE/ONE with GL_MAX keeps the brightest value per channel where quads overlap,
                // so dense samples do not saturate. GL_MAX needs an OpenGL ES 3.0 context.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                GLES30.glBlendEquation(GLES30.GL_MAX);
                // Per contour only the a_Offset pointer changes; indices always start at 0,
                // because quad i reads sample i of the current contour.
                for (int i = 0; i < PathInfoList.size(); i++) {
                    PathInfo pathInfo = PathInfoList.get(i);
                    pathInfo.positionBuffer.position(0);
                    GLES20.glVertexAttribPointer(offsetUniform, 4, GLES20.GL_FLOAT, false, 0, pathInfo.positionBuffer);
                    GLES20.glEnableVertexAttribArray(offsetUniform);
                    // Indices to draw: for example, progress 0.5 with 200 samples gives 100 quads,
                    // or 600 indices. The count never exceeds the shared buffer, because
                    // pathInfo.count ≤ mMaxPathLength.
                    int count = (int)(Math.min(mCurProgress, 1.0f)*pathInfo.count)*6;
                    mIndicesBuffer.position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                }
                GLES20.glFlush();
                GLES20.glViewport(currentVP[0], currentVP[1], currentVP[2], currentVP[3]);
            }
            // Picks where the composite pass draws.
            boolean isBinded = false;
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                // The OES list is searched first and then the FBO list; each loop breaks only
                // itself, so if both hold u_background0 the FBO entry is bound last and wins.
                for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                    String name = oesNameList[i];
                    if (name.equalsIgnoreCase("u_background0")) {
                        int[] togo = new int[]{oesTexIDList[i]};
                        bindFrameBuffer(mOutFBObj, togo);
                        mOutputFBTexID = oesTexIDList[i];
                        isBinded = true;
                        break;
                    }
                }
                for (int i = 0; i < fboNameList.length && i < fboTexList.length; i++) {
                    String name = fboNameList[i];
                    if (name.equalsIgnoreCase("u_background0")) {
                        int[] togo = new int[]{fboTexList[i]};
                        bindFrameBuffer(mOutFBObj, togo);
                        mOutputFBTexID = fboTexList[i];
                        isBinded = true;
                        break;
                    }
                }
                // With no background texture to draw into, the effect's own output texture is used
                // and cleared to black first.
                if (!isBinded) {
                    bindFrameBuffer(mOutFBObj, mOutFBTexID);
                    mOutputFBTexID = mOutFBTexID[0];
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }
            RenderThread.setState(0);
            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
            for (ParamBinder binder : mHandlerMap.keySet()) {
                binder.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            // The main program reads the stroke texture that the first pass produced.
            attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);
            int pUniform = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pUniform, 1, false, projection, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            int vUniform = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vUniform, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "u_Fade"), mFade);
            // Additive blending puts the neon glow on top of what is already in the target.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
            for (GLShape shape : mGLShapeList) {
                shape.draw(mProgramObject, useScreen);
                RenderThread.checkGlError("draw shape:");
            }
            GLES20.glFlush();
            // Leaves standard source-alpha blending set after the draw.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    @Override
    public int getOutFBTexID() {
        // Before the first RENDER_TO_FBO draw this is 0; in screen mode it keeps the previous
        // frame's value.
        return mOutputFBTexID;
    }

    @Override
    public void init(Map<String, Object> params) {
        InputStream istr = null;
        super.init(params);
        mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
        float[] projectionMatrix = mLocalProjectionMatrix;
        float viewHeight = (float)mViewHeight;
        // The near plane sits just in front of z = 0 at distance h/2 from the eye, so the view's
        // pixel extents map onto the plane z = 0; the far plane lies only one unit behind it.
        Matrix.frustumM(projectionMatrix, 0, -0.5f*mViewWidth, 0.5f*mViewWidth, -0.5f*viewHeight, viewHeight*0.5f, viewHeight*0.5f - 0.001f, viewHeight*0.5f + 1.0f);
        Matrix.setLookAtM(mlocalViewMatrix, 0, 0.0f, 0.0f, 0.5f*mViewHeight, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        // If loading the brush image throws an IOException, the error is logged and init carries
        // on with the stroke texture setup.
        String path = mGLFX.getFilePath() + "/ColorNeon.png";
        try {
            try {
                istr = mGLFX.getResources().getAssets().open(path);
                // The whole asset is read into a buffer sized by available().
                int size = istr.available();
                byte[] buffer = new byte[size];
                istr.read(buffer, 0, size);
                istr.close();
                Bitmap mBitmap = BitmapFactory.decodeByteArray(buffer, 0, size);
                int w = mBitmap.getWidth();
                int h = mBitmap.getHeight();
                // The bitmap's raw pixel bytes are uploaded unchanged as RGBA unsigned bytes.
                ByteBuffer pixels = ByteBuffer.allocateDirect(mBitmap.getByteCount());
                pixels.position(0);
                mBitmap.copyPixelsToBuffer(pixels);
                pixels.position(0);
                GLES20.glGenTextures(1, m_BrushTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                // Repeat wrapping lets the brush be sampled outside the 0–1 range.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            } catch (IOException e) {
                Log.e("TextColorfulNeon", e.toString());
            }
        } catch (Throwable  th) {
            IoUtils.closeQuietly(istr);
            throw th;
        }
        IoUtils.closeQuietly(istr);
        // Target texture for the stroke pass, sized to the view and created empty.
        GLES20.glGenFramebuffers(1, m_StrokeFBO, 0);
        GLES20.glGenTextures(1, m_StrokeTx, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_StrokeTx[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Identity with the y axis negated for the stroke pass.
        Matrix.setIdentityM(mModelMatrix, 0);
        mModelMatrix[5] = -1.0f;
    }

    @Override
    public void prepare(Map<String, Object> params) {
        super.prepare(params);
        long btime = (Long) params.get("startTime");
        long etime = (Long) params.get("endTime");
        long ctime = (Long) params.get("timeUs");
        long cbtime = ctime - btime;
        // Flicker 1 happens once per 2.3 s window, starting at a random point in its first 1.9 s.
        // For example, at 5,000,000 µs elapsed the window index is 2, so it starts at 4,600,000 +
        // r × 1,900,000. Flicker 2 works the same way with 1.7 s windows and 1.5 s.
        mRandom.setSeed(cbtime/2300000);
        mFlashing1 = cbtime/2300000*2300000.0f + mRandom.nextFloat()*1900000;
        mRandom.setSeed(cbtime/1700000);
        mFlashing2 = cbtime/1700000*1700000.0f + mRandom.nextFloat()*1500000;
        // fade0 is the time to draw the whole outline and fade1 is the fade-out length. Clips
        // shorter than 3 s scale both; a 1.5 s clip gives 1 s and 0.25 s.
        float fade0 = 2000000.0f;
        float fade1 = 500000.0f;
        if (etime - btime < 3000000) {
            float factor = (etime-btime)/3000000.0f;
            fade0 *= factor;
            fade1 *= factor;
        }
        boolean invalid = false;
        if (params.containsKey("stillPreview")) {
            invalid = (Boolean)params.get("stillPreview");
        }
        boolean revail = ((BoolParam)mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name")).getValue();
        // In still preview, or with fade in/out off, progress is at least 1, so the outline shows
        // in full at full brightness. Otherwise it grows from 0 and fades over the final fade1;
        // with 250,000 µs left and fade1 at 500,000, the fade is 0.5.
        if (invalid || !revail) {
            mCurProgress = cbtime/fade0 + 1.0f;
            mFade = 1.0f;
        } else {
            mCurProgress = cbtime/fade0;
            mFade = Math.min((etime-ctime)/fade1, 1.0f);
        }
        // Each flicker is (cos(2π·t/T) + 1) / 2, with t clamped to [0, T] and T at 200 ms or 100
        // ms. It is 1 before the flicker starts, 0 at T/2 and back to 1 at T.
        if (!invalid) {
            float fade00 = (float)(Math.cos(Math.min(Math.max((float)cbtime - mFlashing1, 0.0f), 200000.0f)/200000.0f*6.2831855f) + 1.0)*0.5f;
            mFade *= fade00;
            float fade01 = (float)(Math.cos(Math.min(Math.max((float)cbtime - mFlashing2, 0.0f), 100000.0f)/100000.0f*6.2831855f) + 1.0)*0.5f;
            mFade *= fade01;
        }
        // Thickness is 0.7 × the size setting, scaled to a 1080-pixel short side; size 10 on a
        // 1280×720 view gives 10 × 0.7 × 720 / 1080 ≈ 4.67.
        mThickness = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue();
        mThickness *= 0.7f;
        mThickness = mThickness*Math.min(mViewWidth, mViewHeight)/1080.0f;
        int density = ((IntParam)mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue();
        // Both branches equal 0.01 × density; 50 gives 0.5 and 80 gives 0.8.
        float factor = density <= 50 ? 0.01f*(float)density : 0.5f + (float)(density - 50)*0.01f;
        Path vec = (Path) params.get("titlePath");
        // Samples are rebuilt only when a new title path arrives or the density changes, because
        // constructPathInfo allocates new direct buffers.
        if (vec != null || mDensity != factor) {
            if (vec != null) {
                int titlePathWidth = (Integer)params.get("titlePathWidth");
                int titlePathHeight = (Integer)params.get("titlePathHeight");
                mTextPath = new Path();
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                // The title path is stretched separately in x and y from its own size to the view
                // size.
                float sx = mViewWidth/(float)titlePathWidth;
                float sy = mViewHeight/(float)titlePathHeight;
                matrix.reset();
                matrix.postScale(sx, sy);
                vec.transform(matrix, mTextPath);
            }
            mDensity = factor;
            constructPathInfo();
        }
        // If no title path has ever been supplied, a fallback path is built once from a fixed
        // nine-character string.
        if (mTextPath == null) {
            mTextPath = new Path();
            TextPaint textPaint = new TextPaint();
            textPaint.setDither(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStrokeWidth(3.0f);
            textPaint.setTextSize(mViewHeight*0.35f);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setAntiAlias(true);
            textPaint.getTextPath("Brightway", 0, 9, 0.0f, 0.0f, mTextPath);
            RectF bbox = new RectF();
            mTextPath.computeBounds(bbox, false);
            // The uniform scale fits the text inside the view minus 100 pixels on each axis,
            // keeping its aspect ratio.
            float sx = (mViewWidth - 100.0f)/(bbox.right - bbox.left);
            float sy = (mViewHeight - 100.0f)/(bbox.bottom - bbox.top);
            sx = Math.min(sx, sy);
            sy = sx;
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.reset();
            matrix.postScale(sx, sy);
            mTextPath.transform(matrix, mTextPath);
            mTextPath.computeBounds(bbox, false);
            // The text is centred horizontally, with its vertical centre placed at 0.65 of the
            // view height.
            float cdx = (mViewWidth - bbox.left - bbox.right)*0.5f;
            float cdy = 0.65f*mViewHeight - 0.5f*(bbox.bottom + bbox.top);
            matrix.reset();
            matrix.postTranslate(cdx, cdy);
            mTextPath.transform(matrix);
            // A copy scaled by 0.5 around the path origin (top-left) is appended, so the path
            // holds two copies of the text.
            matrix.reset();
            matrix.postScale(0.5f, 0.5f);
            mTextPath.addPath(mTextPath,matrix);
            constructPathInfo();
        }
    }

    @Override
    public void release() {
        super.release();
        int[] textures = m_BrushTexture;
        if (textures[0] > 0) {
            GLES20.glDeleteTextures(1, textures, 0);
            m_BrushTexture[0] = -1;
        }
        if (mStrokeProgramObject > 0) {
            GLES20.glDeleteProgram(mStrokeProgramObject);
            mStrokeProgramObject = -1;
        }
        textures = m_StrokeTx;
        if (textures[0] > 0) {
            GLES20.glDeleteTextures(1, textures, 0);
            m_StrokeTx[0] = -1;
        }
        textures = m_StrokeFBO;
        if (textures[0] > 0) {
            GLES20.glDeleteFramebuffers(1, textures, 0);
            m_StrokeFBO[0] = -1;
        }
    }
}

/*
 * Draws a text outline as runs of glowing dots. The outline path is sampled into per-dot data, the
 * dots are rendered as textured quads into an offscreen stroke texture, and that texture is then
 * composited through the main program onto the output target. init must run first to build the
 * stroke program, the brush texture and the stroke framebuffer. prepare then reads the effect
 * parameters each frame, rebuilds the dot data through constructPathInfo only when the path,
 * density or thickness change, and sets the progress and fade values that drawRenderObj passes to
 * the shaders. release frees the GL objects created in init.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Renders in two passes per frame: a stroke pass into its own framebuffer with a local camera in
 * pixel units, then a composite pass with the frame's camera and the shapes held in mGLShapeList.
 */
public class TextRunningDot extends EffectRenderer {
    /**
     * Dot data for one contour: count dots, with transformBuffer holding count × 12 floats, an (x,
     * y, gradient) triple repeated for each of the four corners of the dot's quad.
     */
    public static class PathInfo {
        public int count = 0;
        public FloatBuffer transformBuffer;
    }

    /**
     * Camera for the stroke pass only, built in init so that one unit on the plane z = 0 is about
     * one view pixel; the composite pass uses the matrices from frameInfo instead.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];

    /**
     * GL handles are kept in one-element arrays because the glGen calls write into an array; -1
     * marks a handle not yet created, and release deletes only handles above zero.
     */
    public int mStrokeProgramObject = -1;
    public int m_StrokeFBO[] = {-1};
    public int m_StrokeTx[] = {-1};
    public int m_BrushTexture[] = {-1};
    /**
     * Largest dot count of any contour; it sizes the shared quad and index buffers and divides the
     * elapsed time in prepare.
     */
    public int mMaxPathLength = 0;
    /**
     * Texture of the framebuffer chosen as output in the last RENDER_TO_FBO draw; it stays 0 until
     * such a draw happens.
     */
    private int mOutputFBTexID;
    /**
     * Identity with the Y scale set to -1 in init, given to the stroke program as u_MMatrix.
     */
    public float mModelMatrix[] = new float[16];

    public Path mTextPath;
    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTxCoordBuffer;
    public ShortBuffer mIndicesBuffer;

    /**
     * Dots per unit of path length and dot size, both derived in prepare, which compares fresh
     * values against these to decide whether to rebuild.
     */
    public float mDensity = 1.0f;
    public float mThickness = 1.0f;
    /**
     * Passed as u_Progress: elapsed time normalized by mMaxPathLength and scaled by the speed
     * parameter.
     */
    public float mCurProgress = 0.0f;

    public float mFade = 0.0f;
    public float mBrightness;
    public float mRedIn;
    public float mGreenIn;
    public float mBlueIn;
    public float mRedOut;
    public float mGreenOut;
    public float mBlueOut;

    /**
     * Reseeded with a fixed value at the start of each constructPathInfo, so the time seed given
     * here never affects the dot layout.
     */
    public Random mRandom = new Random(System.currentTimeMillis());
    /**
     * Main dots per contour, and side dots offset from them; PathInfoList1 skips contours with
     * fewer than two dots, so the two lists need not line up by index.
     */
    public List<PathInfo> PathInfoList = new ArrayList<PathInfo>();
    public List<PathInfo> PathInfoList1 = new ArrayList<PathInfo>();

    /**
     * Registers the single shape drawn in the composite pass, carrying the effect's crop and
     * rotation parameters.
     */
    public TextRunningDot(Map<String, Object> glfxInfo) {
        super(glfxInfo);

        // Add the shape with crop and rotation parameters
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
                .build());
    }

    /**
     * Rebuilds both dot lists and the shared quad buffers from mTextPath using the current
     * mDensity, mThickness and view size; when the path is missing or empty it returns at once and
     * leaves earlier data in place.
     */
    public void constructPathInfo(){
        if(mTextPath == null || mTextPath.isEmpty())
            return;

        // With a fixed seed, the same path and parameters give the same run lengths on every
        // rebuild, so the dots do not reshuffle when prepare rebuilds.
        mRandom.setSeed(20210118);

        PathInfoList.clear();
        PathInfoList1.clear();

        // specify parameters
        PathMeasure pathMeasure = new PathMeasure();
        // Contours are measured as drawn, not forced closed.
        pathMeasure.setPath(mTextPath, false);

        mMaxPathLength = 0;
        int segmentCount;

        float[] points = new float[2];
        float[] inData = null;
        float[] inData1 = null;

        // The do-while handles the first contour before nextContour advances; the continue below
        // still reaches the nextContour check.
        do{
            float pathLength = pathMeasure.getLength();
            // Dots are spaced evenly by length and the count is truncated: a contour 500 units
            // long at density 0.1 gets 50 dots, and one shorter than 1/density units gets none.
            segmentCount = (int)(pathLength * mDensity);

            // The scratch arrays grow only when a contour needs more room, so after this step
            // their length is always mMaxPathLength × 12 and they are reused across contours.
            if(segmentCount > mMaxPathLength || inData == null){
                inData = new float[segmentCount * 3 * 4];
                inData1 = new float[segmentCount * 3 * 4];
            }
            mMaxPathLength = Math.max(mMaxPathLength, segmentCount);

            // initialize for main links
            float randomLength;
            float randomPos = 0.0f;
            float curDiff = 0.0f;

            PathInfo pathInfo = new PathInfo();
            pathInfo.count = segmentCount;

            // The first run of main dots covers 20% to 60% of the contour's normalized length.
            randomLength = mRandom.nextFloat() * 0.4f + 0.2f;

            for(int i=0; i<segmentCount; i++){
                float curPos = (float)i / segmentCount;
                float pos = curPos * pathLength;

                pathMeasure.getPosTan(pos, points, null);
                // Shifts from path coordinates (origin top-left, y down) to coordinates centred on
                // the view with y up, matching the local camera.
                points[0] -= mViewWidth * 0.5f;
                points[1] = mViewHeight * 0.5f - points[1];

                curDiff = curPos - randomPos;
                // When the current run reaches its length, a new run starts at this dot; its
                // length is clamped to 1 - curPos so it never runs past the end of the contour.
                if(curDiff >= randomLength){
                    // generate new line set
                    randomLength = Math.min(0.2f + 0.4f * mRandom.nextFloat(), 1.0f - curPos);
                    randomPos = curPos;
                    curDiff = 0.0f;
                }

                // Rises from 0 toward 1 along each run: with randomLength 0.3 and a dot 0.15 past
                // the run start, gradientPos is 0.5.
                float gradientPos = curDiff / randomLength;

                inData[i * 12    ] = points[0];
                inData[i * 12 + 1] = points[1];
                inData[i * 12 + 2] = gradientPos;

                // The same triple is copied to all four quad corners because a_transform is read
                // per vertex and each dot's quad has four vertices.
                inData[i * 12 + 3] = inData[i * 12];
                inData[i * 12 + 4] = inData[i * 12 + 1];
                inData[i * 12 + 5] = inData[i * 12 + 2];

                inData[i * 12 + 6] = inData[i * 12];
                inData[i * 12 + 7] = inData[i * 12 + 1];
                inData[i * 12 + 8] = inData[i * 12 + 2];

                inData[i * 12 + 9] = inData[i * 12];
                inData[i * 12 + 10] = inData[i * 12 + 1];
                inData[i * 12 + 11] = inData[i * 12 + 2];
            }

            // Sized at count × 12 floats × 4 bytes, in native byte order as GL reads it.
            pathInfo.transformBuffer = ByteBuffer.allocateDirect(segmentCount * 3 * 4 * 4).
                    order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathInfo.transformBuffer.position(0);
            pathInfo.transformBuffer.put(inData, 0, segmentCount * 3 * 4);

            PathInfoList.add(pathInfo);

            // Side links need at least two dots to find a direction.
            if(segmentCount < 2)
                continue;

            // initialize for side links
            pathInfo = new PathInfo();
            // Side dots keep the main count; each sits beside the main dot of the same index.
            pathInfo.count = segmentCount;

            // Side dots sit 1.6 × thickness away from the main dot, along the normal to the path
            // direction.
            float sideRadius = mThickness * 1.6f;
            // Side runs are shorter, 20% to 40% of the contour.
            randomLength = mRandom.nextFloat() * 0.2f + 0.2f;

            int newSegmentCount = segmentCount - 1;
            int idx0 = 0;
            // direction from the last point to the second point
            float dz = inData[(idx0 + 1) * 12 + 1] - inData[newSegmentCount * 12 + 1];
            // The first dot has no previous neighbour, so its direction runs from the last dot to
            // the second, treating the contour as closed. dz holds the y difference and dy the x
            // difference, and adding 90° gives the normal. With exactly two dots both differences
            // are 0, atan2 returns 0, and the offset points straight up.
            float dy = inData[(idx0 + 1) * 12] - inData[newSegmentCount * 12];
            float rad = (float) Math.atan2(dz, dy) + (float) Math.PI * 0.5f;
            points[0] = inData[idx0 * 12] + sideRadius * (float) Math.cos(rad);
            points[1] = inData[idx0 * 12 + 1] + sideRadius * (float) Math.sin(rad);

            inData1[idx0 * 12] = points[0];
            inData1[idx0 * 12 + 1] = points[1];
            // The first side dot starts at gradient 1, matching the falling gradient of the side
            // runs.
            inData1[idx0 * 12 + 2] = 1.0f;

            inData1[idx0 * 12 + 3] = inData1[idx0 * 12];
            inData1[idx0 * 12 + 4] = inData1[idx0 * 12 + 1];
            inData1[idx0 * 12 + 5] = inData1[idx0 * 12 + 2];

            inData1[idx0 * 12 + 6] = inData1[idx0 * 12];
            inData1[idx0 * 12 + 7] = inData1[idx0 * 12 + 1];
            inData1[idx0 * 12 + 8] = inData1[idx0 * 12 + 2];

            inData1[idx0 * 12 + 9] = inData1[idx0 * 12];
            inData1[idx0 * 12 + 10] = inData1[idx0 * 12 + 1];
            inData1[idx0 * 12 + 11] = inData1[idx0 * 12 + 2];

            randomPos = 0.0f;

            // Interior dots 1 to count - 2 take their direction from the neighbours on both sides.
            for (int i = 1; i < newSegmentCount; i++) {
                float curPos = (float) i / segmentCount;

                curDiff = curPos - randomPos;
                if(curDiff >= randomLength){
                    // generate new line set
                    randomLength = Math.min(0.2f + 0.2f * mRandom.nextFloat(), 1.0f - curPos);
                    randomPos = curPos;
                    curDiff = 0.0f;
                }

                // Falls from 1 toward 0 along each side run, the reverse of the main dots.
                float gradientPos = 1.0f - curDiff / randomLength;

                dz = inData[(i + 1) * 12 + 1] - inData[(i - 1) * 12 + 1];
                dy = inData[(i + 1) * 12] - inData[(i - 1) * 12];
                rad = (float) Math.atan2(dz, dy) + (float) Math.PI * 0.5f;
                points[0] = inData[i * 12] + sideRadius * (float) Math.cos(rad);
                points[1] = inData[i * 12 + 1] + sideRadius * (float) Math.sin(rad);

                inData1[i * 12] = points[0];
                inData1[i * 12 + 1] = points[1];
                inData1[i * 12 + 2] = gradientPos;

                inData1[i * 12 + 3] = inData1[i * 12];
                inData1[i * 12 + 4] = inData1[i * 12 + 1];
                inData1[i * 12 + 5] = inData1[i * 12 + 2];

                inData1[i * 12 + 6] = inData1[i * 12];
                inData1[i * 12 + 7] = inData1[i * 12 + 1];
                inData1[i * 12 + 8] = inData1[i * 12 + 2];

                inData1[i * 12 + 9] = inData1[i * 12];
                inData1[i * 12 + 10] = inData1[i * 12 + 1];
                inData1[i * 12 + 11] = inData1[i * 12 + 2];
            }

            // segmentCount briefly holds the last dot's index. That dot's direction runs from the
            // second-to-last dot to the first, again wrapping around the contour, and its gradient
            // is fixed at 0.
            segmentCount = newSegmentCount;

            dz = inData[1] - inData[(segmentCount - 1) * 12 + 1];
            dy = inData[0] - inData[(segmentCount - 1) * 12];
            rad = (float) Math.atan2(dz, dy) + (float) Math.PI * 0.5f;
            points[0] = inData[segmentCount * 12] + sideRadius * (float) Math.cos(rad);
            points[1] = inData[segmentCount * 12 + 1] + sideRadius * (float) Math.sin(rad);

            inData1[segmentCount * 12] = points[0];
            inData1[segmentCount * 12 + 1] = points[1];
            inData1[segmentCount * 12 + 2] = 0.0f;

            inData1[segmentCount * 12 + 3] = inData1[segmentCount * 12];
            inData1[segmentCount * 12 + 4] = inData1[segmentCount * 12 + 1];
            inData1[segmentCount * 12 + 5] = inData1[segmentCount * 12 + 2];

            inData1[segmentCount * 12 + 6] = inData1[segmentCount * 12];
            inData1[segmentCount * 12 + 7] = inData1[segmentCount * 12 + 1];
            inData1[segmentCount * 12 + 8] = inData1[segmentCount * 12 + 2];

            inData1[segmentCount * 12 + 9] = inData1[segmentCount * 12];
            inData1[segmentCount * 12 + 10] = inData1[segmentCount * 12 + 1];
            inData1[segmentCount * 12 + 11] = inData1[segmentCount * 12 + 2];

            // Restores the full dot count so the buffer covers every side dot, including the last
            // one written above.
            segmentCount = pathInfo.count;

            pathInfo.transformBuffer = ByteBuffer.allocateDirect(segmentCount * 3 * 4 * 4).
                    order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathInfo.transformBuffer.position(0);
            pathInfo.transformBuffer.put(inData1, 0, segmentCount * 3 * 4);

            PathInfoList1.add(pathInfo);
        } while(pathMeasure.nextContour());

        // initialize buffer to store coordinate and texture
        inData = new float[mMaxPathLength * 8];
        // Shared geometry for mMaxPathLength dots: every dot is the same quad with corners at ±1,
        // and a draw of count × 6 indices from the start uses the first count quads.
        float[] inTxData = new float[mMaxPathLength * 8];
        // Indices are stored as short but read as GL_UNSIGNED_SHORT, so values above 32767 still
        // reach GL correctly up to 65535, which allows up to 16384 dots.
        short[] inIndices = new short[mMaxPathLength * 6];

        for(int i=0; i<mMaxPathLength; i++){
            inData[i * 8] = -1.0f;
            inData[i * 8 + 1] = 1.0f;

            inData[i * 8 + 2] = -1.0f;
            inData[i * 8 + 3] = -1.0f;

            inData[i * 8 + 4] = 1.0f;
            inData[i * 8 + 5] = -1.0f;

            inData[i * 8 + 6] = 1.0f;
            inData[i * 8 + 7] = 1.0f;

            // Texture coordinates follow the corner order above: (-1,1)→(0,0), (-1,-1)→(0,1),
            // (1,-1)→(1,1), (1,1)→(1,0).
            inTxData[i * 8] = 0.0f;
            inTxData[i * 8 + 1] = 0.0f;

            inTxData[i * 8 + 2] = 0.0f;
            inTxData[i * 8 + 3] = 1.0f;

            inTxData[i * 8 + 4] = 1.0f;
            inTxData[i * 8 + 5] = 1.0f;

            inTxData[i * 8 + 6] = 1.0f;
            inTxData[i * 8 + 7] = 0.0f;

            // Two triangles per quad, corners 0-1-2 and 2-3-0, offset by four vertices per dot.
            inIndices[i * 6] = (short)(i * 4);
            inIndices[i * 6 + 1] = (short)(i * 4 + 1);
            inIndices[i * 6 + 2] = (short)(i * 4 + 2);

            inIndices[i * 6 + 3] = (short)(i * 4 + 2);
            inIndices[i * 6 + 4] = (short)(i * 4 + 3);
            inIndices[i * 6 + 5] = (short)(i * 4);
        }

        mVertexBuffer = ByteBuffer.allocateDirect(mMaxPathLength * 8 * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.position(0);
        mVertexBuffer.put(inData, 0, mMaxPathLength * 8);

        mTxCoordBuffer = ByteBuffer.allocateDirect(mMaxPathLength * 8 * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(inTxData, 0, mMaxPathLength * 8);

        mIndicesBuffer = ByteBuffer.allocateDirect(mMaxPathLength * 6 * 2).
                order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(inIndices, 0, mMaxPathLength * 6);
    }

    @Override
    public void drawRenderObj(Map<String, Object> frameInfo){

        // parse parameters
        boolean isRenderToFBO = (Boolean)frameInfo.get("renderToFBO");
        // Every key read here is expected in frameInfo; the OES and FBO name lists are searched
        // below for the output texture.
        String[] sFboNameList = (String[])frameInfo.get("oesNameList");
        int fboIDList[] = (int[])frameInfo.get("oesTexIDList");
        String[]  sFboNameList2 = (String[])frameInfo.get("fboNameList");
        int  fboIDList2[] = (int[])frameInfo.get("fboTexIDList");
        float projectionMatrix[] = (float[])frameInfo.get("projectionMatrix");
        float viewMatrix[] = (float[])frameInfo.get("viewMatrix");
        String renderMode = (String)frameInfo.get("renderMode");

        // Without the composite program nothing is drawn, not even the stroke pass.
        if(mProgramObject == -1)
            return;

        // The stroke pass runs only when a path exists; otherwise the composite samples whatever
        // the stroke texture last held.
        if(mTextPath != null && !mTextPath.isEmpty()){
            // The stroke texture is mViewWidth × mViewHeight, so the viewport is set to that size
            // here, and the caller's viewport is restored after the pass.
            int savedViewport[] = new int[4];
            // get current viewport
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

            // Cleared to opaque black each frame so dots from the previous frame do not remain.
            bindFrameBuffer(m_StrokeFBO, m_StrokeTx);
            GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
            GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

            RenderThread.setState(0);

            // bind structure
            GLES20.glUseProgram( mStrokeProgramObject );
            RenderThread.checkGlError( "glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject );

            // custom parameters work
            for( ParamBinder handler : mHandlerMap.keySet() ) {
                handler.bind(mStrokeProgramObject);
                RenderThread.checkGlError( "Handler doWork" );
            }

            attach2DTex(mStrokeProgramObject,"u_txBrush", m_BrushTexture[0]);

            // Pass the projection matrix
            int projectionMatrixLocation = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            // Uses the local camera, not the frame's, so the dot coordinates from
            // constructPathInfo land on view pixels.
            GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false,
                    mLocalProjectionMatrix, 0);
            RenderThread.checkGlError( "glUniformMatrix4fv" );

            // Pass the modelview matrix
            int viewMatrixLocation = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false,
                    mlocalViewMatrix, 0);
            RenderThread.checkGlError( "glUniformMatrix4fv" );

            // Pass the progress
            int progressIn = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Progress");
            GLES20.glUniform1f(progressIn, mCurProgress);

            int colorIn = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Color");
            // u_MMatrix receives the Y-flipping matrix built in init.
            int modelIn = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(modelIn, 1, false,
                    mModelMatrix, 0);
            RenderThread.checkGlError( "glUniformMatrix4fv" );

            // Quad corners and texture coordinates are set once; only a_transform changes between
            // contours.
            int handlePosIn = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
            mVertexBuffer.position(0);
            GLES20.glVertexAttribPointer(handlePosIn, 2,
                    GLES20.GL_FLOAT, false, 0, mVertexBuffer);
            GLES20.glEnableVertexAttribArray(handlePosIn);

            int handleTxIn = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(handleTxIn, 2,
                    GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(handleTxIn);

            int handleTrIn = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_transform");
            int thickIn = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Thickness");

            // With GL_ONE factors and GL_MAX, each channel keeps the brighter of overlapping dots
            // instead of their sum, so dense overlaps do not saturate; GL_MAX comes from GLES30
            // and needs an OpenGL ES 3.0 context.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLES30.glBlendEquation(GLES30.GL_MAX);

            // Side dots use the second colour at 0.7 × thickness; the main dots below use the
            // first colour at full thickness.
            for(int i = 0; i< PathInfoList1.size(); i++){
                PathInfo tempPathInfo = PathInfoList1.get(i);

                GLES20.glUniform3f(colorIn, mRedOut, mGreenOut, mBlueOut);

                GLES20.glUniform1f(thickIn, mThickness * 0.7f);
                tempPathInfo.transformBuffer.position(0);
                GLES20.glVertexAttribPointer(handleTrIn, 3,
                        GLES20.GL_FLOAT, false, 0, tempPathInfo.transformBuffer);
                GLES20.glEnableVertexAttribArray(handleTrIn);

                mIndicesBuffer.position(0);
                // Each contour draws only its own count quads from the shared buffers, which works
                // because count never exceeds mMaxPathLength.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, tempPathInfo.count * 6,
                        GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }

            GLES20.glFlush();

            for(int i = 0; i< PathInfoList.size(); i++){
                PathInfo tempPathInfo = PathInfoList.get(i);

                GLES20.glUniform3f(colorIn, mRedIn, mGreenIn, mBlueIn);
                GLES20.glUniform1f(thickIn, mThickness);
                tempPathInfo.transformBuffer.position(0);
                GLES20.glVertexAttribPointer(handleTrIn, 3,
                        GLES20.GL_FLOAT, false, 0, tempPathInfo.transformBuffer);
                GLES20.glEnableVertexAttribArray(handleTrIn);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, tempPathInfo.count * 6,
                        GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }

            GLES20.glFlush();

            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        }

        // Output target: a texture named u_background0 in the OES list, then in the FBO list (a
        // match there replaces the first), and otherwise this renderer's own framebuffer.
        if(renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
            boolean isFrameBufferBinded = false;
            for (int i = 0; i < sFboNameList.length && i < fboIDList.length; i++) {
                if (sFboNameList[i].equalsIgnoreCase("u_background0")) {
                    int[] txInfo = {fboIDList[i]};
                    bindFrameBuffer(mOutFBObj, txInfo);
                    isFrameBufferBinded = true;
                    mOutputFBTexID = fboIDList[i];
                    break;
                }
            }
            for (int i = 0; i < sFboNameList2.length && i < fboIDList2.length; i++) {
                if (sFboNameList2[i].equalsIgnoreCase("u_background0")) {
                    int[] txInfo = {fboIDList2[i]};
                    bindFrameBuffer(mOutFBObj, txInfo);

                    isFrameBufferBinded = true;
                    mOutputFBTexID = fboIDList2[i];
                    break;
                }
            }
            // Only the renderer's own framebuffer is cleared; a found background texture keeps its
            // content and the additive composite draws onto it.
            if(!isFrameBufferBinded){
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                mOutputFBTexID = mOutFBTexID[0];

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }else if(renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())){
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:" + 0);
        }

        RenderThread.setState(0);

        // bind structure
        GLES20.glUseProgram( mProgramObject );
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // custom parameters work
        for( ParamBinder handler : mHandlerMap.keySet() ) {
            handler.bind( mProgramObject );
            RenderThread.checkGlError( "Handler doWork" );
        }

        // The stroke pass result becomes u_txStroke for the composite program.
        attach2DTex( mProgramObject, "u_txStroke", m_StrokeTx[0] );

        // Pass the projection matrix
        int projectionMatrixLocation = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        // The composite pass uses the frame's cameras, unlike the stroke pass.
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false,
                projectionMatrix, 0);
        RenderThread.checkGlError( "glUniformMatrix4fv" );

        // Pass the modelview matrix
        int viewMatrixLocation = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false,
                viewMatrix, 0);
        RenderThread.checkGlError( "glUniformMatrix4fv" );

        // Pass the fade value
        int progressOut = GLES20.glGetUniformLocation(mProgramObject, "u_Fade");
        // Fade and brightness are the values computed in prepare.
        GLES20.glUniform1f(progressOut, mFade);

        // Pass brightness value
        int brightnessOut = GLES20.glGetUniformLocation(mProgramObject, "u_Brightness");
        GLES20.glUniform1f(brightnessOut, mBrightness);

        // Additive blending adds the composite onto the output target.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);

        for( GLShape shape : mGLShapeList ){
            shape.draw( mProgramObject, isRenderToFBO );
            RenderThread.checkGlError( "draw shape:" );
        }

        GLES20.glFlush();

        // Restores the usual alpha blend function for later renderers; the blend equation is left
        // at GL_FUNC_ADD.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public int getOutFBTexID(){
        return mOutputFBTexID;
    }

    @Override
    public void init(Map<String, Object> context) {
        super.init(context);

        // Names of the stroke shaders
        String vsStrokeShader = "vertexStroke";
        String fsStrokeShader = "fragmentStroke";

        // build stroke program(draw stroke first)
        mStrokeProgramObject = buildProgram(vsStrokeShader, fsStrokeShader);

        // Generate View Matrix and Project Matrix
        Matrix.frustumM(mLocalProjectionMatrix, 0, -0.5f * mViewWidth, 0.5f * mViewWidth,
                -0.5f * mViewHeight, 0.5f * mViewHeight, 0.5f * mViewHeight  -  0.001f, 0.5f * mViewHeight  +  1.f);
        // Frustum edges sit at ±w/2 and ±h/2 on a near plane at h/2 - 0.001, with the eye at z =
        // h/2 looking at the origin, so the plane z = 0 lies just past the near plane and one unit
        // there is about one pixel. For h = 1080 the eye is at 540 and the far plane at 541, so
        // only points within about one unit of z = 0 are kept.
        Matrix.setLookAtM(mlocalViewMatrix, 0, 0, 0, 0.5f * mViewHeight, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f);

        // load the brush texture
        String imageFilePath = mGLFX.getFilePath() + "/ball.png";
        // The brush image is read whole from the effect's asset folder and its decoded pixels are
        // copied as they are into a texture uploaded as GL_RGBA unsigned bytes, which reads 4
        // bytes per pixel.
        InputStream iniStream = null;
        try {
            iniStream = mGLFX.getResources().getAssets().open(imageFilePath);
            int nSize = iniStream.available();
            byte[] buffer = new byte[nSize];
            iniStream.read(buffer, 0, nSize);
            iniStream.close();
            iniStream = null;

            Bitmap frameBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            int texWidth = frameBitmap.getWidth();
            int texHeight = frameBitmap.getHeight();

            ByteBuffer imageBuffer = ByteBuffer.allocateDirect(frameBitmap.getByteCount());
            imageBuffer.position(0);

            frameBitmap.copyPixelsToBuffer(imageBuffer);
            imageBuffer.position(0);

            GLES20.glGenTextures(1, m_BrushTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texWidth,
                    texHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, imageBuffer);

            // Set the wrap mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_REPEAT);

            // Set the filtering mode
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
        } catch (IOException e) {
            // On a read failure the error is logged, init continues, and m_BrushTexture stays -1.
            Log.e("TextRunningDot", e.toString());
        } finally {
            IoUtils.closeQuietly(iniStream);
        }

        // create the stroke framebuffer and texture
        GLES20.glGenFramebuffers( 1, m_StrokeFBO, 0 );
        // The stroke target is sized to the view with no initial data; drawRenderObj binds it
        // through bindFrameBuffer together with m_StrokeFBO.
        GLES20.glGenTextures( 1, m_StrokeTx, 0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_StrokeTx[0] );

        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                mViewWidth, mViewHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null );

        // Set the wrap mode
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT );

        // Set the filtering mode
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );

        // Identity with the Y axis flipped, used as u_MMatrix in the stroke pass.
        Matrix.setIdentityM(mModelMatrix, 0);
        mModelMatrix[5] = -1.0f;
    }

    @Override
    public void prepare(Map<String, Object> paramMap) {
        super.prepare(paramMap);

        // parse parameters
        long startTime = (long) paramMap.get("startTime");
        // Times are in microseconds, as the 500000 and 3000000 fade constants below assume.
        long endTime = (long) paramMap.get("endTime");
        long curProgress = (long) paramMap.get("timeUs");
        // The speed parameter maps linearly: 0 gives 0.5 and 50 gives 1.0.
        float runningSpeed = ((FloatParam)mGLFX.getParameter( "IDS_Vi_Param_Speed_Name")).getValue() * 0.01f + 0.5f;

        // set fade in/out
        boolean isFade = ((BoolParam)mGLFX.getParameter( "IDS_Vi_Param_FadeInOut_Name")).getValue();
        // A still preview always shows the effect at full strength.
        if(paramMap.containsKey( "stillPreview" ) && ((boolean)paramMap.get( "stillPreview" ))){
            mFade = 1.0f;
        }else{
            if(isFade){
                // The fade lasts 0.5 s and is scaled down for clips under 3 s: a 1.5 s clip fades
                // over 250000 µs. mFade is the smaller of the fade-in and fade-out ramps, capped
                // at 1; at 0.25 s into a 4 s clip it is 0.5.
                float fadeTime = 500000.0f;
                long fadeInRangeValue = endTime - startTime;
                if(fadeInRangeValue < 3000000){
                    fadeTime = fadeTime * (fadeInRangeValue / 3000000.0f);
                }
                mFade = Math.min((float)(endTime - curProgress) / fadeTime, 1.0f);
                mFade = Math.min(Math.min((float)(curProgress - startTime) / fadeTime, 1.0f), mFade);
            }else{
                mFade = 1.0f;
            }
        }

        // Color1 feeds the main dots and Color2 the side dots, with each channel scaled from
        // 0..255 to 0..1.
        ColorParam param = (ColorParam)mGLFX.getParameter("IDS_Vi_Param_Color1_Name");
        mRedIn = param.getRed() / 255.0f;
        mGreenIn = param.getGreen() / 255.0f;
        mBlueIn = param.getBlue() / 255.0f;

        param = (ColorParam)mGLFX.getParameter("IDS_Vi_Param_Color2_Name");
        mRedOut = param.getRed() / 255.0f;
        mGreenOut = param.getGreen() / 255.0f;
        mBlueOut = param.getBlue() / 255.0f;

        FloatParam fParam = (FloatParam)mGLFX.getParameter("IDS_Vi_Param_Brightness_Name");
        // The brightness parameter is scaled by 0.02, so 50 gives 1.0.
        mBrightness = fParam.getValue() * 0.02f;

        // Dot size grows with the Size parameter and the shorter view side: Size 50 on a 1920 ×
        // 1080 view gives (0.5 + 0.2) × 1080 / 120 = 6.3.
        float fCurThickness = (((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue() * 0.01f + 0.2f) *
                Math.min(mViewWidth, mViewHeight) / 120.0f;

        // A density value of 20 gives 0.02 + 0.08 = 0.1 dots per unit of path length.
        float fCurDensity = (((IntParam)mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue()) * 0.001f + 0.08f;

        Path tempPath = (Path)paramMap.get("titlePath");

        // if the path parameters change, re-calculate the path information
        if(tempPath != null || mDensity != fCurDensity || mThickness != fCurThickness){
            // A rebuild happens when a new title path arrives or the derived density or thickness
            // differ exactly from the stored ones; the same parameters yield equal values, so
            // steady frames skip it.
            if(tempPath != null){
                // The title path is scaled per axis from its own pixel size to the view.
                int pathWidth = (int)paramMap.get("titlePathWidth");
                int pathHeight = (int)paramMap.get("titlePathHeight");
                mTextPath = new Path();

                android.graphics.Matrix tempMatrix = new android.graphics.Matrix();
                float fScaleX = mViewWidth / (float)pathWidth;
                float fScaleY = mViewHeight / (float)pathHeight;
                tempMatrix.reset();
                tempMatrix.postScale(fScaleX, fScaleY);
                tempPath.transform(tempMatrix, mTextPath);
            }

            // Stored before constructPathInfo, which reads them.
            mDensity = fCurDensity;
            mThickness = fCurThickness;

            constructPathInfo();
        }

        // Fallback when no title path has ever arrived: a fixed word laid out with the default
        // typeface.
        if( mTextPath == null ) {
            mTextPath = new Path();
            TextPaint paint = new TextPaint();

            paint.setDither(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(3);

            float fTextSize = mViewHeight * 0.35f;
            paint.setTextSize(fTextSize);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);

            String strText = "Lumenwork";
            paint.getTextPath(strText, 0, strText.length(), 0, 0, mTextPath);
            RectF rect = new RectF();
            mTextPath.computeBounds(rect, false);

            // scale data with dynamic view region
            float fScaleW = (mViewWidth - 100) / (rect.right - rect.left);
            // Fits within the view minus 100 pixels on each axis while keeping the aspect ratio.
            float fScaleH = (mViewHeight - 100) / (rect.bottom - rect.top);
            float fScale = Math.min(fScaleH, fScaleW);
            android.graphics.Matrix tempMatrix = new android.graphics.Matrix();

            tempMatrix.reset();
            tempMatrix.postScale(fScale, fScale);														//scale it
            mTextPath.transform(tempMatrix, mTextPath);

            mTextPath.computeBounds(rect,false);
            tempMatrix.reset();
            // Centres the text horizontally and places its vertical centre at 65% of the view
            // height, measured down from the top in path coordinates.
            float fTransX = (mViewWidth - rect.left - rect.right) * 0.5f;
            float fTransY = mViewHeight * 0.65f - (rect.bottom + rect.top) * 0.5f;
            tempMatrix.postTranslate(fTransX, fTransY);										//translate it
            mTextPath.transform(tempMatrix);

            // Appends a copy of the path scaled by 0.5 about the origin, so the copy is half size
            // and sits at half the coordinates.
            tempMatrix.reset();
            tempMatrix.postScale(0.5f, 0.5f);														//scale it
            mTextPath.addPath(mTextPath, tempMatrix);

            constructPathInfo();
        }

        // specify cur progress
        curProgress = curProgress - startTime;
        // Rises by one unit per 50000 µs, divided by the longest contour's dot count: 1 s elapsed,
        // 200 dots and speed 1.0 give 20 / 200 = 0.1.
        mCurProgress = (curProgress / 50000.0f) / mMaxPathLength * runningSpeed;
    }

    @Override
    public void release(){
        super.release();

        // Handles above zero are deleted and reset to -1, so a second release skips them.
        if( m_BrushTexture[0] > 0 ) {
            GLES20.glDeleteTextures(1, m_BrushTexture, 0);
            m_BrushTexture[0] = -1;
        }
        if( mStrokeProgramObject > 0) {
            GLES20.glDeleteProgram(mStrokeProgramObject);
            mStrokeProgramObject = -1;
        }
        if( m_StrokeTx[0] > 0 ) {
            GLES20.glDeleteTextures(1, m_StrokeTx, 0);
            m_StrokeTx[0] = -1;
        }
        if( m_StrokeFBO[0] > 0) {
            GLES20.glDeleteFramebuffers(1, m_StrokeFBO, 0);
            m_StrokeFBO[0] = -1;
        }
    }
}

/*
 * Draws text outlines as a stroke that grows over time and composites it over the scene. prepare
 * turns the clip time into draw progress and a fade factor, sets stroke thickness and sampling
 * density, and rebuilds the sampled outline through constructPathInfo when the path or density
 * changes. drawRenderObj then stamps only the newly reached samples of each contour into a
 * persistent stroke texture, which keeps accumulating across frames until mClearFrame is set. It
 * then runs the main program to blend that texture into the chosen output. init must run before
 * drawing, because it creates the stroke program, brush texture and stroke framebuffer that
 * release later deletes.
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextRainbow extends EffectRenderer {

    /**
     * One contour of the text path: count samples, each stored as four identical (x, y, 1, 1)
     * vectors so that they line up with the four corners of a quad in the shared vertex buffer.
     */
    public static class PathInfo {
        public FloatBuffer positionBuffer = null;
        public int count = 0;
    }

    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];

    public FloatBuffer         mVertexBuffer = null;
    public FloatBuffer         mTxCoordBuffer = null;
    public ShortBuffer         mIndicesBuffer = null;

    public Path                mTextPath = null;

    public int                 mStrokeProgramObject = -1;
    /**
     * Framebuffer and its colour texture m_StrokeTx that hold the accumulated stroke; they are
     * cleared only when mClearFrame is set, not every frame.
     */
    public int[]               m_StrokeFBO = {-1};
    public int[]               m_StrokeTx = {-1};
    public int[]               m_BrushTexture = {-1};
    /**
     * Largest sample count over all contours. The shared quad vertex, texture coordinate and index
     * buffers are sized from it, so any contour's samples can be indexed.
     */
    public int                 mMaxPathLength = 0;
    public List<PathInfo>      PathInfoList = new ArrayList<>();
    /**
     * Set in init to identity with the Y scale negated.
     */
    public float[] mModelMatrix = new float[16];
    public float               mThickness = 1.0f;

    /**
     * Fraction of each contour, 0 to 1, that should be drawn by the current frame; mPrevProgress
     * is how far earlier frames already drew, so only the gap between the two is drawn.
     */
    public float               mCurProgress = 0.0f;
    public float               mPrevProgress = 0.0f;
    /**
     * When true, the next drawRenderObj clears the stroke texture before stamping. It is set
     * whenever the path, density or thickness changes, or progress moves backwards.
     */
    public boolean             mClearFrame = true;
    public float               mFade = 0.0f;
    /**
     * Texture that the composition pass last wrote into in FBO mode, returned by getOutFBTexID.
     */
    private int                mOutputFBTexID;

    /**
     * Samples per unit of path length, derived in prepare from the density parameter.
     */
    public float               mDensity = 1.0f;

    /**
     * Resamples mTextPath into PathInfoList, one entry per contour, and rebuilds the shared quad
     * buffers; on a null or empty path it returns without changing anything. mPrevProgress is
     * reset because the sample counts change.
     */
    public void constructPathInfo()
    {
        if (mTextPath == null || mTextPath.isEmpty()) {
            return;
        }

        PathInfoList.clear();
        mPrevProgress = 0;
        PathMeasure pathMeasure = new PathMeasure();
        pathMeasure.setPath(mTextPath, false);
        mMaxPathLength = 0;
        float length = 0;
        do {
            length = pathMeasure.getLength();
            // Number of samples on this contour: length 300 at density 0.5 gives 150 samples
            // spaced 2 units apart. A count of 0 leaves the contour with an empty buffer.
            int count = (int)(length * mDensity);
            mMaxPathLength = Math.max(mMaxPathLength, count);
            PathInfo info = new PathInfo();
            info.count = count;
            float data[] = new float[count*4*4];
            float pos[] = {0.0f, 0.0f};
            float tan[] = {0.0f, 0.0f};
            for (int i = 0; i < count; i++) {
                pathMeasure.getPosTan(i * length / count, pos, tan);
                // Moves the origin from the path's top-left corner to the view centre and flips Y
                // to point up, matching the camera set up in init; in a 1920x1080 view, path point
                // (960, 100) becomes (0, 440).
                pos[0] = pos[0] - mViewWidth*0.5f;
                pos[1] = mViewHeight*0.5f - pos[1];

                data[i*16]   = pos[0];
                data[i*16+1] = pos[1];
                data[i*16+2] = 1.0f;
                data[i*16+3] = 1.0f;

                data[i*16+4] = pos[0];
                data[i*16+5] = pos[1];
                data[i*16+6] = 1.0f;
                data[i*16+7] = 1.0f;

                data[i*16+8] = pos[0];
                data[i*16+9] = pos[1];
                data[i*16+10] = 1.0f;
                data[i*16+11] = 1.0f;

                data[i*16+12] = pos[0];
                data[i*16+13] = pos[1];
                data[i*16+14] = 1.0f;
                data[i*16+15] = 1.0f;
            }

            info.positionBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) info.positionBuffer).position(0);
            info.positionBuffer.put(data, 0, data.length);
            PathInfoList.add(info);

        } while (pathMeasure.nextContour());


        //create buffer
        float v_data[] = new float[mMaxPathLength*4*3];
        // One unit quad per sample, with corners (-1,1), (-1,-1), (1,-1), (1,1) and matching
        // texture coordinates. The quads are identical and differ only through the per-contour
        // a_Offset attribute bound alongside them.
        float t_data[] = new float[mMaxPathLength*4*2];
        short idx_data[] = new short[mMaxPathLength*2*3];
        for (int i = 0; i < mMaxPathLength; ++i) {
            v_data[i*12] = -1;
            v_data[i*12 + 1] = 1;
            v_data[i*12 + 2] = 0;

            v_data[i*12 + 3] = -1;
            v_data[i*12 + 4] = -1;
            v_data[i*12 + 5] = 0;

            v_data[i*12 + 6] = 1;
            v_data[i*12 + 7] = -1;
            v_data[i*12 + 8] = 0;

            v_data[i*12 + 9] = 1;
            v_data[i*12 + 10] = 1;
            v_data[i*12 + 11] = 0;


            t_data[i*8] = 0;
            t_data[i*8+1] = 0;

            t_data[i*8+2] = 0;
            t_data[i*8+3] = 1;

            t_data[i*8+4] = 1;
            t_data[i*8+5] = 1;

            t_data[i*8+6] = 1;
            t_data[i*8+7] = 0;



            // Two triangles per quad, 6 indices each: quad i = 2 gives 8, 9, 10 and 10, 11, 8.
            // drawRenderObj relies on this fixed stride of 6 to turn progress into an index range.
            idx_data[i*6] = (short)(i*4);
            idx_data[i*6+1] = (short)(i*4 + 1);
            idx_data[i*6+2] = (short)(i*4 + 2);

            idx_data[i*6+3] = (short)(i*4 + 2);
            idx_data[i*6+4] = (short)(i*4 + 3);
            idx_data[i*6+5] = (short)(i*4);
        }
        mVertexBuffer = ByteBuffer.allocateDirect(v_data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mVertexBuffer).position(0);
        mVertexBuffer.put(v_data, 0, v_data.length);

        mTxCoordBuffer = ByteBuffer.allocateDirect(t_data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mTxCoordBuffer).position(0);
        mTxCoordBuffer.put(t_data, 0, t_data.length);

        mIndicesBuffer = ByteBuffer.allocateDirect(idx_data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) mIndicesBuffer).position(0);
        mIndicesBuffer.put(idx_data, 0, idx_data.length);
    }





    /**
     * Adds the single shape used by the composition pass, cropped and rotated by the effect's crop
     * and rotation parameters.
     */
    public TextRainbow(Map<String, Object> params)
    {
        super(params);

        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")
                )
                .setRotation(mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ")
                )
                .build();
        mGLShapeList.add(shape);
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
        // The eye sits at z = viewHeight/2 and the near plane lies just in front of z = 0, so at z
        // = 0 the visible area spans about ±viewWidth/2 by ±viewHeight/2. This is the same pixel
        // space that constructPathInfo uses.
        Matrix.frustumM(mLocalProjectionMatrix, 0,
                -mViewWidth * 0.5f, mViewWidth * 0.5f,
                -mViewHeight * 0.5f, mViewHeight * 0.5f,
                mViewHeight * 0.5f - 0.001f, mViewHeight * 0.5f + 1.0f);

        Matrix.setLookAtM(mlocalViewMatrix, 0,
                0, 0, mViewHeight*0.5f,
                0, 0, 0,
                0, 1, 0);

        // Brush texture loaded from the effect's asset folder. On an IOException only a log line
        // is written, and m_BrushTexture keeps -1.
        String brushTexPath = mGLFX.getFilePath()+"/rainbow.png";
        {
            InputStream inputStream = null;
            try {
                inputStream = mGLFX.getResources().getAssets().open(brushTexPath);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer, 0, size);
                inputStream.close();

                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, size);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                ByteBuffer img_buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
                ((Buffer) img_buffer).position(0);
                bitmap.copyPixelsToBuffer(img_buffer);
                ((Buffer) img_buffer).position(0);

                GLES20.glGenTextures(1, m_BrushTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, img_buffer);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            }
            catch (IOException e) {
                Log.e("TextRainbow", e.toString());
            } finally {
                IoUtils.closeStream(inputStream);
            }
        }

        // Stroke texture is the size of the view with no initial contents; it is passed together
        // with m_StrokeFBO to bindFrameBuffer in drawRenderObj.
        GLES20.glGenFramebuffers(1, m_StrokeFBO, 0);
        GLES20.glGenTextures(1, m_StrokeTx, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_StrokeTx[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Element 5 is the Y scale, so this model matrix mirrors the stroke vertically.
        Matrix.setIdentityM(mModelMatrix, 0);
        mModelMatrix[5] = -1.0f;
    }

    @Override
    public void prepare(Map<String, Object> params)
    {
        // Runs before drawing: derives progress, fade, thickness and density from the parameters
        // and the time, and decides whether the sampled path and stroke texture must be rebuilt.
        super.prepare(params);

        long startTime = (Long) params.get("startTime");
        long endTime = (Long) params.get("endTime");
        long curTime = (Long) params.get("timeUs");
        boolean stillPreview = (params.containsKey("stillPreview")) ? (Boolean)params.get("stillPreview") : false;

        boolean bDoFadeInOut = ((BoolParam)mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name")).getValue();

        // With a still preview, or with fading disabled, the whole outline is shown at full
        // opacity.
        if (stillPreview || !bDoFadeInOut)
        {
            mCurProgress = 1.0f;
            mFade = 1.0f;
        }
        else
        {
            // Times are in microseconds. Drawing takes 2 s and fading takes 0.5 s, both scaled
            // down for clips under 3 s: a 1.5 s clip gives ratio 0.5, so drawing finishes 1 s
            // after the start and fading begins 0.25 s before the end.
            float maxDrawTimeUs = 2.0e6f;
            float maxFadeTimeUs = 0.5e6f;
            long duration = endTime - startTime;
            if (duration < 3.0e6f) {
                float ratio = duration / 3.0e6f;
                maxDrawTimeUs *= ratio;
                maxFadeTimeUs *= ratio;
            }
            mCurProgress = Math.min((curTime - startTime) / maxDrawTimeUs, 1.0f);
            // mFade is clamped only from above; 0.125 s before the end of that 1.5 s clip it is
            // 0.125 / 0.25 = 0.5.
            mFade = Math.min((endTime - curTime) / maxFadeTimeUs, 1.0f);
        }

        // Size is scaled relative to a 1080-pixel short side: size 10 in a 1920x1080 view gives 10
        // * 0.65 * 1080 / 1080 = 6.5.
        float thickness = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue() * 0.65f
                * Math.min(mViewWidth, mViewHeight) / 1080.0f;


        int strokeDensity = ((IntParam)mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue();
        float density = 1.0f;
        // Values up to 50 map to value / 50, so 25 gives 0.5. Above 50 each step adds 0.08, so 100
        // gives 1 + 50 * 0.08 = 5.
        if(strokeDensity <= 50)
        {
            density= strokeDensity / 50.0f;
        }
        else
        {
            density = 1.0f + (strokeDensity - 50) * 0.08f;
        }

        Path path = (Path)params.get("titlePath");
        // Resampling is needed for a new title path or a changed density. A supplied path is
        // scaled from titlePathWidth x titlePathHeight to the view size, and the stroke texture is
        // cleared so drawing restarts.
        if (path != null || mDensity != density) {
            if (path != null) {
                int settingPathWidth = (Integer) params.get("titlePathWidth");
                int settingPathHeight = (Integer) params.get("titlePathHeight");

                mTextPath = new Path();
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                float sx = mViewWidth / (float) settingPathWidth;
                float sy = mViewHeight / (float) settingPathHeight;
                matrix.reset();
                matrix.postScale(sx, sy);
                path.transform(matrix, mTextPath);
            }

            mDensity = density;
            constructPathInfo();
            mPrevProgress = 0;
            mClearFrame = true;
        }

        // Without any title path, a fallback outline of the text "Demo Text" is built once. It is
        // fitted into the view less 100 pixels of padding and centred horizontally at 65% of the
        // view height. A copy scaled by 0.5 about the origin is then appended as extra contours.
        if (mTextPath == null) {
            mTextPath = new Path();
            final TextPaint fillPaint = new TextPaint();
            fillPaint.setDither ( true );
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setStrokeWidth(3);

            fillPaint.setTextSize(mViewHeight * 0.35f);
            fillPaint.setTypeface(Typeface.DEFAULT);
            fillPaint.setAntiAlias(true);
            fillPaint.getTextPath("Demo Text", 0, 9, 0, 0, mTextPath);
            RectF rect = new RectF();
            mTextPath.computeBounds(rect, false);
            final int PADDING = 100;
            // A single uniform factor, the smaller of the two fit ratios, keeps the text's aspect
            // ratio.
            float fx = (mViewWidth - PADDING) / (rect.right-rect.left);
            float fy = (mViewHeight - PADDING) / (rect.bottom-rect.top);
            fx = Math.min(fy, fx);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.reset();
            matrix.postScale(fx, fx);
            mTextPath.transform(matrix, mTextPath);
            mTextPath.computeBounds(rect, false);
            matrix.reset();
            matrix.postTranslate((mViewWidth - rect.left - rect.right) * 0.5f, mViewHeight * 0.65f - (rect.bottom + rect.top) * 0.5f);
            mTextPath.transform(matrix);

            matrix.reset();
            matrix.postScale(0.5f, 0.5f);
            mTextPath.addPath(mTextPath, matrix);

            constructPathInfo();
        }

        // A thickness change invalidates every stamp already drawn. Progress moving backwards, as
        // after a seek, can't be undone incrementally. Both cases restart from an empty stroke
        // texture.
        if ( mThickness != thickness || mPrevProgress > mCurProgress) {
            mPrevProgress = 0;
            mThickness = thickness;
            mClearFrame = true;
        }


    }

    @Override
    public void drawRenderObj(Map<String, Object> params)
    {
        // Works in two passes: it stamps new stroke samples into the stroke framebuffer, then
        // composites that texture into the output target with the main program. Nothing is drawn
        // until the main program exists.
        boolean bTexture = (Boolean)params.get("renderToFBO");
        String[] oesNameList = (String[])params.get("oesNameList");
        int[] oesTexID_List = (int[])params.get("oesTexIDList");
        String[] fboNameList = (String[])params.get("fboNameList");
        int[] fboTexID_List = (int[])params.get("fboTexIDList");

        float[] mProjectionMatrix = (float[])params.get("projectionMatrix");
        float[] mViewMatrix = (float[])params.get("viewMatrix");
        String renderMode = (String)params.get("renderMode");

        if (mProgramObject == -1) {
            return;
        }

        /////////////////////////Stroke start//////////////////////////////
        if (mTextPath != null && !mTextPath.isEmpty()) {
            // The stroke pass renders at the full view size. The caller's viewport is saved here
            // and restored after the pass.
            int[] viewPort = new int[4];

            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPort, 0);
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);

            bindFrameBuffer(m_StrokeFBO, m_StrokeTx);

            if (mClearFrame)
            {
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                mClearFrame = false;
            }

            RenderThread.setState(0);
            GLES20.glUseProgram(mStrokeProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);
            //try to bind UI params.
            for (ParamBinder handler : mHandlerMap.keySet())
            {
                handler.bind(mStrokeProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            attach2DTex(mStrokeProgramObject, "u_txBrush", m_BrushTexture[0]);

            /**
             *give some global parameters to gl program
             */
            int uPMatrixLoc = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uPMatrixLoc, 1, false, mLocalProjectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int uVMatrixLoc = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uVMatrixLoc, 1, false, mlocalViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int u_Thickness = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Thickness");
            GLES20.glUniform1f(u_Thickness, mThickness);

            int uMModelLoc = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uMModelLoc, 1, false, mModelMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int aPosLoc = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
            ((Buffer) mVertexBuffer).position(0);
            GLES20.glVertexAttribPointer(aPosLoc, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
            GLES20.glEnableVertexAttribArray(aPosLoc);

            int aTexPos_Loc = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
            ((Buffer) mTxCoordBuffer).position(0);
            GLES20.glVertexAttribPointer(aTexPos_Loc, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(aTexPos_Loc);

            int aOffsetLoc = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_Offset");

                // With the MAX equation the blend factors are ignored, and each channel keeps the
                // larger of the stored and new values, so overlapping brush stamps don't build up.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                GLES30.glBlendEquation(GLES30.GL_MAX);

            for (int i = 0; i < PathInfoList.size(); ++i) {
                PathInfo pathInfo = PathInfoList.get(i);
                ((Buffer) pathInfo.positionBuffer).position(0);
                GLES20.glVertexAttribPointer(aOffsetLoc, 4, GLES20.GL_FLOAT, false, 0, pathInfo.positionBuffer);
                GLES20.glEnableVertexAttribArray(aOffsetLoc);

                // Only quads between the previous and current progress are drawn: with 200
                // samples, progress 0.25 to 0.5 gives indices 300 to 600, i.e. 50 quads. Vertex
                // indices 4i to 4i+3 read the i-th quad's corners and the four copies of sample i
                // in this contour's a_Offset buffer.
                int startPos = (int)(mPrevProgress*pathInfo.count)*6;
                int endPos = (int)(mCurProgress*pathInfo.count)*6;
                int length = endPos-startPos;
                ((Buffer) mIndicesBuffer).position(startPos);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, length, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }
            GLES20.glFlush();

						// Remembered so the next frame adds only the newly reached part; earlier
						// stamps stay in the stroke texture.
						mPrevProgress = mCurProgress;
            GLES20.glViewport(viewPort[0], viewPort[1], viewPort[2], viewPort[3]);
        }
        ////////////////////////Stroke done//////////////////////////

        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString()))
        {
            // In FBO mode the output is the texture named u_background0 when the caller passes
            // one. Otherwise it is the renderer's own output texture, which is cleared first.
            boolean isSetTargetOES = false;
            for(int i = 0 ; i < oesNameList.length && i < oesTexID_List.length ; i ++ )
            {
                if( oesNameList[i].equalsIgnoreCase("u_background0")){
                    bindFrameBuffer(mOutFBObj, new int[]{oesTexID_List[i]});
                    mOutputFBTexID = oesTexID_List[i];
                    isSetTargetOES = true;
                    break;
                }
            }
            // the FBO list is checked as well and takes precedence when it also holds the background
            boolean isSetTargetFBO = false;
            for(int i = 0 ; i < fboNameList.length && i < fboTexID_List.length ; i ++ )
            {
                if( fboNameList[i].equalsIgnoreCase("u_background0")) {
                    bindFrameBuffer(mOutFBObj, new int[]{fboTexID_List[i]});
                    mOutputFBTexID = fboTexID_List[i];
                    isSetTargetFBO = true;
                    break;
                }
            }
            if( !isSetTargetOES && !isSetTargetFBO) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                mOutputFBTexID = mOutFBTexID[0];
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
        else if( renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            // Screen mode draws into the default framebuffer.
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        //Text Composition

        RenderThread.setState(0);
        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
        //try to bind UI params.
        for (ParamBinder handler : mHandlerMap.keySet())
        {
            handler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }
        // Composition samples the accumulated stroke texture and receives mFade. It uses the
        // caller's projection and view matrices instead of the local pixel-space ones.
        attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);

        /**
         *give some global parameters to gl program
         */
        int uPMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(uPMatrixLoc, 1, false, mProjectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int uVMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(uVMatrixLoc, 1, false, mViewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int u_Fade = GLES20.glGetUniformLocation(mProgramObject, "u_Fade");
        GLES20.glUniform1f(u_Fade, mFade);


        // Additive blending adds the result onto the bound target and replaces the stroke pass's
        // MAX equation. The usual alpha blend function is set back at the end.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        //shape buffer
        for (GLShape shape : mGLShapeList)
        {
            /**
              * draw shape
            */

            shape.draw(mProgramObject, bTexture);

            RenderThread.checkGlError("draw shape:");
        }
        GLES20.glFlush();

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void release() {
        // Deletes the brush texture, stroke program, stroke texture and stroke framebuffer that
        // init created, each only if its id is positive. Ids are reset to -1, so a second call
        // skips them.
        super.release();

        if (m_BrushTexture[0] > 0)
        {
            GLES20.glDeleteTextures(1, m_BrushTexture, 0);
            m_BrushTexture[0] = -1;
        }

        if (mStrokeProgramObject > 0)
        {
            GLES20.glDeleteProgram(mStrokeProgramObject);
            mStrokeProgramObject = -1;
        }
        if (m_StrokeTx[0] > 0)
        {
            GLES20.glDeleteTextures(1, m_StrokeTx, 0);
            m_StrokeTx[0] = -1;
        }
        if (m_StrokeFBO[0] > 0)
        {
            GLES20.glDeleteFramebuffers(1, m_StrokeFBO, 0);
            m_StrokeFBO[0] = -1;
        }
    }

    @Override
    public int getOutFBTexID()
    {
        // Target chosen during the last RENDER_TO_FBO draw; it is 0 before the first such draw.
        return mOutputFBTexID;
    }

}

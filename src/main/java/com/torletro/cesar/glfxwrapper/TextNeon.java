/*
 * Draws an animated neon outline of a text path, followed by a composite pass that also blends in
 * the filled text. prepare turns clip time and effect parameters into progress, fade, brightness,
 * thickness, target colour and face colour, and rebuilds geometry or textures only when their
 * inputs change. drawRenderObj then runs up to three GL passes: an optional brush recolour into
 * m_BrushTexture, an incremental stroke pass into m_StrokeTx, and a final pass that combines
 * m_StrokeTx and m_FaceTx into the output target. init must run before drawing, because it creates
 * the programs, textures and framebuffer that the passes use, and release deletes them.
 */
package com.torletro.cesar.glfxwrapper;

import android.content.res.Resources;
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
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.Log;

import app.effect2.BoolParam;
import app.effect2.ColorParam;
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

import static android.opengl.GLES30.*;

/**
 * The stroke texture keeps its content from one frame to the next, so each drawRenderObj draws
 * only the slice of every contour revealed since the previous call, and prepare decides when that
 * accumulated image must be discarded.
 */
public class TextNeon extends EffectRenderer
{
    /**
     * One entry per contour of mTextPath; count is its number of samples, and positionBuffer holds
     * 16 floats per sample.
     */
    public static class PathInfo {
        public int count = 0;
        public FloatBuffer positionBuffer = null;
    }

    /**
     * 0.5 plus one hundredth of the brightness slider, so a slider value of 50 gives 1.0; sent as
     * u_Brightness.
     */
    public float mBrightness;
    /**
     * Colour components are in 0..1 and opacity is the alpha parameter times 2.55;
     * updateFaceTexture multiplies them to get 0..255 channel values.
     */
    public float mFaceRed, mFaceGreen, mFaceBlue, mFaceOpacity;

    /**
     * Rebuilt from scratch by constructPathInfo, in the contour order PathMeasure reports.
     */
    public List<PathInfo> PathInfoList = new ArrayList<PathInfo>();
    /**
     * Texture attached to the output framebuffer during the last draw, returned by getOutFBTexID.
     */
    private int   mOutputFBTexID;
    /**
     * One framebuffer shared by the brush and stroke passes, each of which passes its own target
     * texture to bindFrameBuffer.
     */
    public int[]  m_LocalFBO = { -1 };
    /**
     * Fraction of each contour drawn so far; the stroke pass draws the samples from
     * mPrevProgress*count up to mCurProgress*count.
     */
    public float  mCurProgress = 0;
    public float  mPrevProgress = 0;
    /**
     * Starts true because m_StrokeTx is created without initial data; it is set again whenever the
     * accumulated stroke must be redrawn from the start.
     */
    public boolean mClearFrame = true;
    /**
     * Capped at 1 by prepare and sent as u_Fade in the final pass.
     */
    public float  mFade = 0;
    /**
     * Kept in view pixel coordinates with the origin at the top left and y pointing down, as
     * Canvas and PathMeasure use it.
     */
    public Path mTextPath;
    /**
     * Samples per unit of path length.
     */
    public float mDensity = 1.0f;

    /**
     * Shared quad geometry sized for the longest contour; shorter contours use a prefix of it.
     */
    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTxCoordBuffer;
    public ShortBuffer mIndicesBuffer;

    /**
     * Both ids stay -1 until init builds them; release resets them to -1.
     */
    public int   mBrushProgramObject = -1;
    public int   mStrokeProgramObject = -1;
    /**
     * Camera used only by the stroke pass, set up in init so that path coordinates map close to
     * one unit per pixel.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];
    /**
     * View-sized texture that accumulates the neon stroke across frames.
     */
    public int[] m_StrokeTx = { -1 };
    /**
     * View-sized texture holding the filled text, rewritten by updateFaceTexture.
     */
    public int[] m_FaceTx = { -1 };
    /**
     * Size of the loaded brush image; the brush pass renders at this size.
     */
    public int mBrushTxWidth, mBrushTxHeight;
    /**
     * Unmodified copy of the brush image, read as input whenever the brush is recoloured.
     */
    public int[] m_BrushTxSrc = { -1 };
    /**
     * Starts as a copy of the brush image and is then overwritten by the recolour pass; sampled as
     * u_txBrush in the stroke pass.
     */
    public int[] m_BrushTexture = { -1 };
    public boolean mUpdateBrushTexture;
    /**
     * Largest sample count over all contours.
     */
    public int mMaxPathLength = 0;
    /**
     * Identity matrix with a negated Y scale, set in init.
     */
    public float[] mModelMatrix = new float[16];
    public float  mThickness = 1.0f;

    /**
     * Initialised to -1; chroma and luminance computed in prepare are never negative, so the first
     * prepare always requests a brush recolour.
     */
    public float  mDstHue = -1;
    public float  mDstChroma = -1;
    public float  mDstLuminance = -1;

    /**
     * Registers one shape, using the crop and rotation parameters; both the brush pass and the
     * final pass draw it.
     */
    public TextNeon(Map<String, Object> dict) {
        super(dict);
        //----- Build Shape Array
        mGLShapeList.add(
                new GLShape.ShapeBuilder()
                        .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                        .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
                        .build()
        );
    }

    /**
     * Returns without touching the existing buffers if the path is null or empty. Example: a
     * contour of length 200 at density 0.5 gives count 100, with samples taken every 2 units along
     * it.
     */
    public void constructPathInfo()
    {
        if (mTextPath == null || mTextPath.isEmpty())
            return;

        // Progress restarts because the sample counts, and so the index ranges, may have changed.
        PathInfoList.clear();
        mPrevProgress = 0;
        float[] pos = new float[2];
        float[] tan = new float[2];
        PathMeasure pathMeasure = new PathMeasure();
        pathMeasure.setPath(mTextPath, false);

        mMaxPathLength = 0;
        // A do-while is used because setPath already positions the measure on the first contour,
        // and nextContour only advances to the following ones.
        do {
            //----- Measure pathMeasure length for segmentation
            float length = pathMeasure.getLength();
            PathInfo pathInfo = new PathInfo();
            // Truncated, so a contour shorter than 1/density gets count 0 and draws nothing.
            pathInfo.count = (int) (mDensity * length);
            mMaxPathLength = Math.max(mMaxPathLength, pathInfo.count);
            //----- Build data buffer with vertices
            float[] points = new float[pathInfo.count * 4 * 4];
            for (int i = 0; i < pathInfo.count; i++)
            {
                // The last sample sits at length*(count-1)/count, so a contour's end point itself
                // is not sampled.
                pathMeasure.getPosTan(i * length / pathInfo.count, pos, tan);
                // Moves the origin to the view centre and flips y upward. Example: in a 1920x1080
                // view, pixel (960,540) becomes (0,0) and (0,0) becomes (-960,540).
                pos[0] = pos[0] - mViewWidth * 0.5f;
                pos[1] = mViewHeight*0.5f - pos[1];

                // Four identical copies per sample, one for each corner of that sample's quad in
                // mVertexBuffer, so every corner reads the same a_Offset.
                points[i*16+0] = pos[0]; points[i*16+1] = pos[1]; points[i*16+2] = 1; points[i*16+3] = 1;
                points[i*16+4] = pos[0]; points[i*16+5] = pos[1]; points[i*16+6] = 1; points[i*16+7] = 1;
                points[i*16+8] = pos[0]; points[i*16+9] = pos[1]; points[i*16+10] = 1; points[i*16+11] = 1;
                points[i*16+12] = pos[0]; points[i*16+13] = pos[1]; points[i*16+14] = 1; points[i*16+15] = 1;
            }

            // A direct buffer in native order is needed because it is handed to
            // glVertexAttribPointer as client memory.
            pathInfo.positionBuffer = ByteBuffer.allocateDirect(points.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            pathInfo.positionBuffer.position(0);
            pathInfo.positionBuffer.put(points, 0, points.length);

            PathInfoList.add(pathInfo);
        } while (pathMeasure.nextContour());

        {
            //----- Create vertex data
            float vertices[] = new float[mMaxPathLength * 4 * 3];
            //----- Create corresponding texture coordinates
            float texCoords[] = new float[mMaxPathLength * 4 * 2];
            //----- Create two triangles to fill a quad
            short[] indices = new short[6 * mMaxPathLength];

            // Every quad is the same square spanning -1..1 with texture coordinates 0..1; only the
            // per-sample a_Offset makes one quad differ from another.
            for (int i = 0; i < mMaxPathLength; i++)
            {
                //----- Quad corners
                vertices[3*i*4 + 0] = -1; vertices[3*i*4 + 1]  = 1; vertices[3*i*4 + 2]  = 0;
                vertices[3*i*4 + 3] = -1; vertices[3*i*4 + 4]  = -1; vertices[3*i*4 + 5]  = 0;
                vertices[3*i*4 + 6] = 1; vertices[3*i*4 + 7]  = -1; vertices[3*i*4 + 8]  = 0;
                vertices[3*i*4 + 9] = 1; vertices[3*i*4 + 10] = 1; vertices[3*i*4 + 11]= 0;

                texCoords[i*8+0] = 0.0f; texCoords[i*8+1] = 0.0f;
                texCoords[i*8+2] = 0.0f; texCoords[i*8+3] = 1.0f;
                texCoords[i*8+4] = 1.0f; texCoords[i*8+5] = 1.0f;
                texCoords[i*8+6] = 1.0f; texCoords[i*8+7] = 0.0f;

                // Triangles (0,1,2) and (2,3,0)
                indices[6*i+0] = (short) (i*4); indices[6*i+1] = (short) (i*4+1); indices[6*i+2] = (short) (i*4+2);
                indices[6*i+3] = (short) (i*4+2); indices[6*i+4] = (short) (i*4+3); indices[6*i+5] = (short) (i*4);
            }

            mVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mVertexBuffer.position(0);
            mVertexBuffer.put(vertices, 0, vertices.length);

            mTxCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTxCoordBuffer.position(0);
            mTxCoordBuffer.put(texCoords, 0, texCoords.length);

            // The indices are read as GL_UNSIGNED_SHORT, so the cast values remain correct while
            // 4*mMaxPathLength stays within 65536.
            mIndicesBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            mIndicesBuffer.position(0);
            mIndicesBuffer.put(indices, 0, indices.length);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> dict)
    {
        // Each of these keys must be present; a missing renderToFBO fails when it is unboxed.
        boolean isRenderFBO = (boolean) dict.get("renderToFBO");
        String[] oesNameList = (String[]) dict.get("oesNameList");
        int[] oesTexIDList  = (int[]) dict.get("oesTexIDList");
        String[] fboNameList = (String[]) dict.get("fboNameList");
        int[] fboTexIDList  = (int[]) dict.get("fboTexIDList");
        float[] projectionMatrix = (float[]) dict.get("projectionMatrix");
        float[] viewMatrix = (float[]) dict.get("viewMatrix");
        String mRenderMode = (String) dict.get("renderMode");

        // Without the main program nothing is drawn, not even the stroke pass.
        if (mProgramObject == -1)
            return;

        // With no path, the stroke pass is skipped and the final pass uses whatever m_StrokeTx
        // already contains.
        if (mTextPath!=null && !mTextPath.isEmpty())
        {
            // get original viewport
            int view[] = new int[4];
            // Saved so the viewport can be restored after the offscreen passes change it.
            glGetIntegerv(GL_VIEWPORT, view, 0);

            //----- Update brush texture when the light color has changed
            if (mUpdateBrushTexture)
            {
                // Renders the shape with m_BrushTxSrc as input and the target hue, chroma and
                // luminance, replacing the content of m_BrushTexture.
                bindFrameBuffer(m_LocalFBO, m_BrushTexture);
                glViewport(0, 0, mBrushTxWidth, mBrushTxHeight);
                glClearColor(0, 0, 0, 1);
                glClear(GL_COLOR_BUFFER_BIT);

                RenderThread.setState(0);
                glUseProgram(mBrushProgramObject);
                attach2DTex(mBrushProgramObject, "u_texture0", m_BrushTxSrc[0]);
                //--- Set Projection Matrix.
                int projectionLocation =  glGetUniformLocation(mBrushProgramObject, "u_PMatrix");
                glUniformMatrix4fv(projectionLocation, 1, false, projectionMatrix, 0);
                //---  Set Viewing Matrix
                int viewMatrixLocation =  glGetUniformLocation(mBrushProgramObject, "u_VMatrix");
                glUniformMatrix4fv(viewMatrixLocation, 1, false, viewMatrix, 0);
                //----- Set target HCL
                glUniform3f(glGetUniformLocation(mBrushProgramObject, "u_DstHCL"), mDstHue, mDstChroma, mDstLuminance);
                // Blending is off here so the recoloured brush overwrites the cleared target
                // instead of mixing with it.
                glDisable(GL_BLEND);
                //--- Render shape.
                for( final GLShape aShape : mGLShapeList ) {
                    aShape.draw(mBrushProgramObject, true);
                    RenderThread.checkGlError("draw shape:");
                }
                glFlush();
                glEnable(GL_BLEND);
            }

            //----- draw Neon stroke
            glViewport(0, 0, mViewWidth, mViewHeight);
            bindFrameBuffer(m_LocalFBO, m_StrokeTx);
            // The clear runs once per request; on later frames earlier strokes stay, which is why
            // only the new slice is drawn.
            if (mClearFrame) {
                glClearColor(0,0,0,1);
                glClear(GL_COLOR_BUFFER_BIT);
                mClearFrame = false;
            }

            RenderThread.setState(0);
            glUseProgram(mStrokeProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);
            // The parameter binders are applied to the stroke program as well as to the main
            // program.
            for (ParamBinder handler : mHandlerMap.keySet()) {
                handler.bind(mStrokeProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            attach2DTex(mStrokeProgramObject, "u_txBrush", m_BrushTexture[0]);
            //--- Set Projection Matrix.
            int projectionLocation =  glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            // Uses the local camera from init rather than the matrices passed in dict.
            glUniformMatrix4fv(projectionLocation, 1, false, mLocalProjectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            //---  Set Viewing Matrix
            int viewMatrixLocation =  glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            glUniformMatrix4fv(viewMatrixLocation, 1, false, mlocalViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            //----- set Thickness

            glUniform1f(glGetUniformLocation(mStrokeProgramObject, "u_Thickness"), mThickness);
            //----- set model matrix
            int modelMatrixLocation = glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            glUniformMatrix4fv(modelMatrixLocation, 1, false, mModelMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int position = glGetAttribLocation(mStrokeProgramObject, "a_position");
            mVertexBuffer.position(0);
            glVertexAttribPointer(position, 3, GL_FLOAT, false, 0, mVertexBuffer);
            glEnableVertexAttribArray(position);

            int texCoord =  glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
            mTxCoordBuffer.position(0);
            glVertexAttribPointer(texCoord, 2, GL_FLOAT, false, 0, mTxCoordBuffer);
            glEnableVertexAttribArray(texCoord);

            int posOffset = glGetAttribLocation(mStrokeProgramObject, "a_Offset");

            // With GL_MAX each channel keeps the larger of the source and destination, and the
            // blend factors are ignored, so overlapping or repeated brush stamps do not add up and
            // saturate.
            glBlendFunc(GL_ONE, GL_ONE);
            glBlendEquation(GL_MAX);

            for (int j = 0; j < PathInfoList.size(); j++)
            {
                PathInfo pathInfo = PathInfoList.get(j);
                pathInfo.positionBuffer.position(0);
                glVertexAttribPointer(posOffset, 4, GL_FLOAT, false, 0, pathInfo.positionBuffer);
                glEnableVertexAttribArray(posOffset);

                // Example: count 100, previous 0.25 and current 0.5 give beginIndex 25 and
                // numIndex 25, so drawing starts at index 150 and covers 150 indices. prepare
                // resets mPrevProgress when it exceeds mCurProgress, so numIndex is not negative
                // after prepare.
                int beginIndex = (int) (mPrevProgress * pathInfo.count);
                int numIndex = (int) (mCurProgress * pathInfo.count) - beginIndex;
                // count never exceeds mMaxPathLength, so every contour's range fits inside the
                // shared index buffer.
                mIndicesBuffer.position(6 * beginIndex);
                glDrawElements(GL_TRIANGLES, 6 * numIndex, GL_UNSIGNED_SHORT, mIndicesBuffer);
            }
            glFlush();
            // The next draw continues from the point this one reached.
            mPrevProgress = mCurProgress;

            glViewport(view[0], view[1], view[2], view[3]);
        }

        //-----Bind render target
        if (mRenderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString()))
        {
            boolean bSetRenderTarget = false;
            for( int j = 0; j < oesNameList.length; j++ )
            {
                // Names that have no matching texture id are skipped.
                if (j < oesTexIDList.length) {
                    if ( oesNameList[j].equalsIgnoreCase("u_background0")) {
                        bindFrameBuffer(mOutFBObj, new int[]{ oesTexIDList[j] } );
                        mOutputFBTexID = oesTexIDList[j];
                        bSetRenderTarget = true;
                        break;
                    }
                }
            }
            for( int j = 0; j < fboNameList.length; j++ )
            {
                if (j < fboTexIDList.length) {
                    if ( fboNameList[j].equalsIgnoreCase("u_background0")) {
                        bindFrameBuffer(mOutFBObj, new int[]{ fboTexIDList[j] } );
                        mOutputFBTexID = fboTexIDList[j];
                        bSetRenderTarget = true;
                        break;
                    }
                }
            }
            if (!bSetRenderTarget) {
                bindFrameBuffer(mOutFBObj, this.mOutFBTexID);
                mOutputFBTexID = this.mOutFBTexID[0];
                glClearColor(0,0,0,1);
                glClear(GL_COLOR_BUFFER_BIT);
            }
        }
        else if (mRenderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString()))
        {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        //------ Assign Rendering Program ID (Shader/Program Object).
        RenderThread.setState(0);
        glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        //------ Do Parameter binding.
        for( final ParamBinder aHandler : mHandlerMap.keySet() ) {
            aHandler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);
        attach2DTex(mProgramObject, "u_txFace", m_FaceTx[0]);

        //------ Set Projection Matrix.
        int projectionLocation =  glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        glUniformMatrix4fv(projectionLocation, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        //------ Set Viewing Matrix
        int viewMatrixLocation =  glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        glUniformMatrix4fv(viewMatrixLocation, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        //------ Set fade
        glUniform1f(glGetUniformLocation(mProgramObject, "u_Fade"), mFade);
        //------ Set brightness
        glUniform1f(glGetUniformLocation(mProgramObject, "u_Brightness"), mBrightness);

        // Additive blending for the composite; the line after the draw restores standard alpha
        // blending for later renderers.
        glBlendFunc(GL_ONE, GL_ONE);
        glBlendEquation(GL_FUNC_ADD);

        //------ Render shape.
        for( final GLShape aShape : mGLShapeList ) {
            aShape.draw( mProgramObject, isRenderFBO );
            RenderThread.checkGlError("draw shape:");
        }

        glFlush();
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public int getOutFBTexID() {
        return mOutputFBTexID;
    }

    @Override
    public void init(Map<String, Object> data) {
        // Must run with a current GL context, because everything it creates is a GL object.
        super.init(data);

        //----- Build program objects for the stroke and brush passes
        {
            mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
            mBrushProgramObject  = buildProgram("vertex", "fragmentBrush");
        }

        // Initialize the projection and view matrices for Neon
        {
            // The near plane sits just in front of the eye's distance, mViewHeight/2, so points on
            // the z=0 plane map almost one unit per pixel. Example: for 1920x1080 the eye is at
            // z=540, near is 539.999 and far is 541.
            Matrix.frustumM(mLocalProjectionMatrix, 0, -mViewWidth * 0.5f, mViewWidth * 0.5f, -mViewHeight * 0.5f, mViewHeight * 0.5f, mViewHeight * 0.5f-0.001f, mViewHeight * 0.5f+1);
            Matrix.setLookAtM(mlocalViewMatrix, 0, 0, 0, mViewHeight*0.5f, 0, 0, 0, 0, 1, 0);
        }

        //----- Load brush texture image from Assets file
        {
            // The brush image is read from the effect's asset folder.
            String texRes = mGLFX.getFilePath()+"/neon.png";
            InputStream inputStream = null;
            try {
                Resources res = mGLFX.getResources();
                inputStream = res.getAssets().open(texRes);
                int length = inputStream.available();
                byte[] buffer = new byte[length];
                inputStream.read(buffer, 0, length);
                inputStream.close();

                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, length);
                mBrushTxWidth = bitmap.getWidth();
                mBrushTxHeight = bitmap.getHeight();
                int totalBytes = bitmap.getByteCount();
                ByteBuffer pixel = ByteBuffer.allocateDirect(totalBytes);
                pixel.position(0);

                bitmap.copyPixelsToBuffer(pixel);
                pixel.position(0);

                // The same pixels are uploaded twice: this copy is later overwritten by
                // recolouring, and the next is kept as the source.
                glGenTextures(1, m_BrushTexture, 0);
                glBindTexture(GL_TEXTURE_2D, m_BrushTexture[0]);
                glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

                glGenTextures(1, m_BrushTxSrc, 0);
                glBindTexture(GL_TEXTURE_2D, m_BrushTxSrc[0]);
                glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

            } catch (IOException e) {
                // If loading fails, the brush textures are not created and their ids stay -1.
                Log.e("TextNeon", e.toString() );
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
        }

        //----- Generate FBO Texture
        {
            // The stroke and face textures are allocated at view size without data; m_StrokeTx is
            // cleared before its first use, and m_FaceTx is filled by updateFaceTexture.
            GLES20.glGenFramebuffers(1, m_LocalFBO, 0);

            glGenTextures(1, m_StrokeTx, 0);
            glBindTexture(GL_TEXTURE_2D, m_StrokeTx[0]);
            GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, mViewWidth, mViewHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_MIRRORED_REPEAT);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_MIRRORED_REPEAT);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

            glGenTextures(1, m_FaceTx, 0);
            glBindTexture(GL_TEXTURE_2D, m_FaceTx[0]);
            GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, mViewWidth, mViewHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_MIRRORED_REPEAT);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_MIRRORED_REPEAT);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        }
        //----- Model matrix
        Matrix.setIdentityM(mModelMatrix, 0);
        // Index 5 is the Y scale on the diagonal of the column-major matrix, so setting it to -1
        // mirrors vertically.
        mModelMatrix[5] = -1;
    }

    @Override
    public void prepare(Map<String, Object> dict) {
        super.prepare(dict);

        // Times are treated as microseconds, matching the 1000000 factors below.
        long startTime = (long) dict.get("startTime");
        long endTime = (long) dict.get("endTime");
        long timeUs = (long) dict.get("timeUs");
        boolean isStillPreview = false;
        if (dict.containsKey("stillPreview")) {
            isStillPreview = (boolean)dict.get("stillPreview");
        }

        //----- Update progress and fade
        float progress = 2.0f * 1000000;
        float fade = 0.5f * 1000000;
        boolean bFadeInOut = ((BoolParam) mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name")).getValue();
        if (isStillPreview || bFadeInOut == false) {
            mCurProgress = 1.0f;
            mFade = 1.0f;
        } else {
            // Clips shorter than 3 s scale both durations down. Example: a 1.5 s clip gives 1 s
            // for the reveal and 0.25 s for the fade.
            if (endTime-startTime < 3000000) {
                progress *= (endTime-startTime) / 3000000.0f;
                fade *= (endTime-startTime) / 3000000.0f;
            }
            // Example: 0.5 s into a long clip gives 0.5/2 = 0.25.
            mCurProgress = Math.min((timeUs - startTime) / progress, 1.0f);
            mFade = Math.min((endTime - timeUs) / fade, 1.0f);
        }

        //----- brightness
        mBrightness = 0.5f + ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Brightness_Name")).getValue() * 0.01f;

        // Scaled by the shorter view side relative to 1080. Example: size 10 at 1920x1080 gives a
        // thickness of 12.
        float thick = 1.2f * ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue() * Math.min(mViewWidth, mViewHeight) / 1080;
        int densityStage = ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue();
        // Example: a stage of 30 gives 0.3 samples per unit of path length, and 80 gives 0.8.
        float density = (densityStage <= 50 ? densityStage * 0.01f : (densityStage - 50) * 0.01f + 0.5f);

        ColorParam lightColor = ((ColorParam) mGLFX.getParameter("IDS_Vi_Param_LightColor_Name"));

        float r = lightColor.getRed() / 255.0f;
        float g = lightColor.getGreen() / 255.0f;
        float b = lightColor.getBlue() / 255.0f;

        // Luminance uses the 0.299/0.587/0.114 luma weights, and chroma is the spread between the
        // largest and smallest channel.
        float L = (0.299f * r) + (0.587f * g) + (0.114f * b);
        float M = Math.max(Math.max(r, g), b);
        float m = Math.min(Math.min(r, g), b);
        float C = M - m;

        // Hue is measured in sixths of a turn, from 0 up to 6, and stays -1 for near-grey colours.
        // Example: pure red gives 0, pure green gives 2 and pure blue gives 4.
        float H = -1.0f;
        if(C > 0.001f) {
            if(M == r) {
                H = (g - b) / C;
                if(H < 0.0f)
                    H += 6.0f;
            }
            else if(M == g) {
                H = 2.0f + (b - r) / C;
            }
            else {
                H = 4.0f + (r - g) / C;
            }
        }

        mUpdateBrushTexture = false;
        // The brush is recoloured only on frames where one of the three target values differs
        // exactly from its stored value.
        if (mDstHue != H || mDstChroma != C || mDstLuminance != L)
        {
            mDstHue = H;
            mDstChroma = C;
            mDstLuminance = L;
            mUpdateBrushTexture = true;
        }

        boolean faceChange = false;

        ColorParam faceColor = ((ColorParam) mGLFX.getParameter("IDS_Vi_Param_FaceColor_Name"));
        if (mFaceRed != faceColor.getRed() / 255.0f || mFaceGreen != faceColor.getGreen() / 255.0f || mFaceBlue != faceColor.getBlue() / 255.0f) {
            mFaceRed = faceColor.getRed() / 255.0f; mFaceGreen = faceColor.getGreen() / 255.0f; mFaceBlue = faceColor.getBlue() / 255.0f;
            faceChange = true;
        }
        // Example: an alpha parameter of 50 gives an opacity of 127.5.
        if (mFaceOpacity != ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Alpha_Name")).getValue() * 2.55f) {
            mFaceOpacity = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Alpha_Name")).getValue() * 2.55f;
            faceChange = true;
        }

        //----- check whether the text path has changed.
        Path path = (Path) dict.get("titlePath");
        // A new path, or only a new density, rebuilds the sample buffers; with only a density
        // change the existing mTextPath is resampled.
        if (path != null || mDensity != density) {
            if (path != null)
            {
                int oriWidth = (int) dict.get("titlePathWidth");
                int oriHeight = (int) dict.get("titlePathHeight");

                mTextPath = new Path();
                android.graphics.Matrix mtx = new android.graphics.Matrix();
                // Rescales from the size the path was laid out for to the view. Example: a 960x540
                // layout in a 1920x1080 view is scaled by 2.
                float scaleX = (float)mViewWidth/(float)oriWidth;
                float scaleY = (float)mViewHeight/(float)oriHeight;
                mtx.reset();
                mtx.postScale(scaleX, scaleY);
                path.transform(mtx, this.mTextPath);
                faceChange = true;
            }
            mDensity = density;
            constructPathInfo();
            mPrevProgress = 0;
            // The accumulated stroke no longer matches the new samples, so it is cleared on the
            // next draw.
            mClearFrame = true;
        }

        //----- check if mTextPath is available, if not, go to default one
        if (mTextPath == null)
        {
            mTextPath = new Path();
            TextPaint mTextPaint = new TextPaint();
            mTextPaint.setDither(true);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setStrokeJoin(Paint.Join.ROUND);
            mTextPaint.setStrokeCap(Paint.Cap.ROUND);
            mTextPaint.setStrokeWidth(3);
            mTextPaint.setTextSize(mViewHeight*0.35f);
            mTextPaint.setTypeface(Typeface.DEFAULT);
            mTextPaint.setAntiAlias(true);
            // 9 is the length of the string, so the whole text is converted to a path.
            mTextPaint.getTextPath("NeonTitle", 0, 9, 0, 0, mTextPath);

            RectF rect = new RectF();
            mTextPath.computeBounds(rect, false);
            float scaleX = (mViewWidth-100)/(rect.right-rect.left);
            float scaleY = (mViewHeight-100)/(rect.bottom-rect.top);
            float scale = Math.min(scaleX, scaleY);
            android.graphics.Matrix mtx = new android.graphics.Matrix();

            // adjust font size
            mtx.reset();
            mtx.postScale(scale, scale);
            mTextPath.transform(mtx, mTextPath);
            mTextPath.computeBounds(rect, false);

            mtx.reset();
            mtx.postTranslate((mViewWidth - rect.left - rect.right) * 0.5f, mViewHeight * 0.65f - 0.5f * (rect.bottom + rect.top));
            mTextPath.transform(mtx);

            // add a half-scaled copy of the path
            mtx.reset();
            // The half-size copy is scaled about the origin, so each of its coordinates is half
            // the original's. Example: content centred at x = w/2 is copied around x = w/4.
            mtx.postScale(0.5f, 0.5f);
            mTextPath.addPath(mTextPath, mtx);
            constructPathInfo();
            faceChange = true;
        }

        if (faceChange == true) {
            updateFaceTexture();
        }

        //----- check if mThickness changes
        if (mThickness != thick || mPrevProgress > mCurProgress)
        {
            mPrevProgress = 0;
            mThickness = thick;
            mClearFrame = true;
        }
    }

    @Override
    public void release() {
        // Each object is deleted only if its id is positive and is then reset to -1, so a second
        // call deletes nothing again.
        super.release();

        //-----Delete GL objects.
        if( m_BrushTexture[0] > 0 ) {
            glDeleteTextures( 1, m_BrushTexture, 0 );
            m_BrushTexture[0] = -1;
        }
        if( m_BrushTxSrc[0] > 0 ) {
            glDeleteTextures( 1, m_BrushTxSrc, 0 );
            m_BrushTxSrc[0] = -1;
        }
        if( mBrushProgramObject > 0 ) {
            glDeleteProgram( mBrushProgramObject );
            mBrushProgramObject = -1;
        }
        if( mStrokeProgramObject > 0 ) {
            glDeleteProgram( mStrokeProgramObject );
            mStrokeProgramObject = -1;
        }
        if( m_FaceTx[0] > 0 ) {
            glDeleteTextures( 1, m_FaceTx, 0 );
            m_FaceTx[0] = -1;
        }
        if( m_StrokeTx[0] > 0 ) {
            glDeleteTextures( 1, m_StrokeTx, 0 );
            m_StrokeTx[0] = -1;
        }
        if( m_LocalFBO[0] > 0 ) {
            GLES20.glDeleteFramebuffers( 1, m_LocalFBO, 0);
            m_LocalFBO[0] = -1;
        }
    }

    public void updateFaceTexture()
    {
        // Fills mTextPath in view pixel coordinates into a cleared bitmap, with alpha 255 and each
        // colour channel scaled by the opacity. Example: red 1.0 at opacity 127.5 gives 127. The
        // bitmap then replaces the content of m_FaceTx, so the GL context must be current.
        Bitmap bmpTemp = Bitmap.createBitmap( mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpTemp);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Paint itemPaint = new Paint();
        itemPaint.setARGB(255, (int)(mFaceRed*mFaceOpacity), (int)(mFaceGreen*mFaceOpacity), (int)(mFaceBlue*mFaceOpacity));
        itemPaint.setStyle(Paint.Style.FILL);
        itemPaint.setAntiAlias(true);
        canvas.drawPath(mTextPath, itemPaint);

        // set texture at faceTx
        glBindTexture(GL_TEXTURE_2D, m_FaceTx[0]);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bmpTemp, 0);
    }

    public void generateBrushTexture()
    {

    }
}

/*
 * Draws a block-sliding transition in two OpenGL ES 2.0 passes. init builds the vertex,
 * texture-coordinate and index buffers for a background quad and a 2 by 8 grid of 3D blocks, and
 * creates an offscreen texture, framebuffer and depth renderbuffer; prepare turns clip time and
 * parameters into mProgress. drawRenderObj renders the background and the blocks into the
 * offscreen framebuffer, moving each row sideways on a staggered schedule, then draws that texture
 * to the output framebuffer or the screen. init must run before drawRenderObj, which reads its
 * buffers and block table, and release deletes the GL objects.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import app.effect2.ParamSelection;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.RenderThread;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class Seism extends EffectRenderer {

    public Seism(Map<String, Object> params) {
        super(params);
    }

    /**
     * Half the block depth: front faces sit at z = +0.5 and backs at z = -0.5, so each block is
     * 1.0 deep.
     */
    private final static float HALF_THINESS = 0.5f;
    private final static int X_BLOCK_COUNT = 2;
    private final static int Y_BLOCK_COUNT = 8;
    private final static float BLOCK_DURATION = 0.5f;
    /**
     * Gap between row start times: 0.5 / 7 ≈ 0.0714, so row 0 moves from progress 0 to 0.5 and row
     * 7 starts at 0.5 and finishes exactly at 1.0.
     */
    private final static float mBlockInterval = (1.0f - BLOCK_DURATION) / (Y_BLOCK_COUNT - 1);

    private FloatBuffer mTxCoordBuffer, mTxCoordBufferBkg;
    private FloatBuffer mPositionBufferFace, mPositionBufferSide, mPositionBufferBkg;
    private ShortBuffer mIndicesBuffer;

    private float mRatio;
    private float mBlockHeight;
    private float mHalfHeight;
    private float mBlockWidth;
    private float mHalfWidth;
    /**
     * Set by prepare and read by drawRenderObj, where each row clamps its own delayed share of it
     * to 0..1.
     */
    private float mProgress;
    private int mType;

    /**
     * One-element arrays because the glGen* calls write the new id into an array; -1 marks an id
     * that has not been created or has been released.
     */
    public int m_LocalFrameBuffer[] = new int[]{-1};
    public int m_LocalFrameTexture[] = new int[]{-1};
    private int mLocalDepthRenderBuffer[] = new int[]{-1};
    /**
     * Computed once in init and uploaded unchanged every frame; only the model matrix varies per
     * block.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    private float[] mlocalViewMatrix = new float[16];

    @Override
    public void init(Map<String, Object> objs) {
        super.init(objs);

        // Aspect ratio of the view; the float casts avoid integer division, so 1920 x 1080 gives
        // 1.778.
        mRatio = (float) mViewWidth / (float) mViewHeight;
        // Near plane 1.8 with half-height 0.6; with the camera at z = 3 looking at the origin, the
        // z = 0 plane shows half-height 0.6 * 3 / 1.8 = 1.0 and half-width mRatio, exactly the
        // extent of the background quad and the block grid.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio * 0.6f, mRatio * 0.6f, -0.6f, 0.6f, 1.8f, 12.0f);
        Matrix.setLookAtM(mlocalViewMatrix, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0);

        if (mPositionBufferFace != null) {
            mPositionBufferFace = null;
        }

        // Two columns and eight rows tile the visible ±mRatio by ±1 area, so each block is mRatio
        // wide and 0.25 high.
        mBlockWidth = 2.0f * mRatio / X_BLOCK_COUNT;
        mBlockHeight = 2.0f / Y_BLOCK_COUNT;
        mHalfWidth = mBlockWidth / 2.0f;
        mHalfHeight = mBlockHeight / 2.0f;
        // Listed top-left, bottom-left, bottom-right, top-right so indices 0,1,2 and 2,3,0 wind
        // counterclockwise as seen from the camera, matching the CCW front face used with
        // back-face culling.
        float verticesFace[] = new float[]{
                0 - mHalfWidth, 0 + mHalfHeight, 0 + HALF_THINESS,    //0
                0 - mHalfWidth, 0 - mHalfHeight, 0 + HALF_THINESS,    //1
                0 + mHalfWidth, 0 - mHalfHeight, 0 + HALF_THINESS,    //2
                0 + mHalfWidth, 0 + mHalfHeight, 0 + HALF_THINESS    //3
        };
        mPositionBufferFace = ByteBuffer.allocateDirect(
                verticesFace.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferFace.position(0);
        mPositionBufferFace.put(verticesFace, 0, verticesFace.length);

        if (mPositionBufferBkg != null) {
            mPositionBufferBkg = null;
        }
        float verticesBkg[] = new float[]{
                0 - mRatio, 0 + 1.0f, 0.0f,    //0
                0 - mRatio, 0 - 1.0f, 0.0f,    //1
                0 + mRatio, 0 - 1.0f, 0.0f,    //2
                0 + mRatio, 0 + 1.0f, 0.0f    //3
        };
        mPositionBufferBkg = ByteBuffer.allocateDirect(
                verticesBkg.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferBkg.position(0);
        mPositionBufferBkg.put(verticesBkg, 0, verticesBkg.length);

        // Vertices 0 to 3 form the left face (x = -half width), 4 to 7 the right face and 8 to 11
        // the top face (y = +half height); drawRenderObj draws the first eight with 12 indices and
        // reaches the top by starting the buffer at vertex 8.
        float verticesSide[] = new float[]{
                0 - mHalfWidth, 0 + mHalfHeight, 0 - HALF_THINESS,    //0
                0 - mHalfWidth, 0 - mHalfHeight, 0 - HALF_THINESS,    //1
                0 - mHalfWidth, 0 - mHalfHeight, 0 + HALF_THINESS,    //2
                0 - mHalfWidth, 0 + mHalfHeight, 0 + HALF_THINESS,    //3

                0 + mHalfWidth, 0 + mHalfHeight, 0 + HALF_THINESS,    //  4
                0 + mHalfWidth, 0 - mHalfHeight, 0 + HALF_THINESS,    //  5
                0 + mHalfWidth, 0 - mHalfHeight, 0 - HALF_THINESS,    //  6
                0 + mHalfWidth, 0 + mHalfHeight, 0 - HALF_THINESS,    //  7

                0 - mHalfWidth, 0 + mHalfHeight, 0 - HALF_THINESS,    //8
                0 - mHalfWidth, 0 + mHalfHeight, 0 + HALF_THINESS,    //9
                0 + mHalfWidth, 0 + mHalfHeight, 0 + HALF_THINESS,    //10
                0 + mHalfWidth, 0 + mHalfHeight, 0 - HALF_THINESS    //11
        };

        mPositionBufferSide = ByteBuffer.allocateDirect(
                verticesSide.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferSide.position(0);
        mPositionBufferSide.put(verticesSide, 0, verticesSide.length);

        // Rest center of each block, row 0 at the top: column 0 at x = -mRatio / 2, column 1 at
        // +mRatio / 2, row 0 at y = 0.875 and row 7 at y = -0.875.
        for (int i = 0; i < Y_BLOCK_COUNT; i++) {
            mBlockInfo[i] = new BlockInfo[X_BLOCK_COUNT];
            for (int j = 0; j < X_BLOCK_COUNT; j++) {
                mBlockInfo[i][j] = new BlockInfo();
                mBlockInfo[i][j].offsetX = (-mRatio + mHalfWidth + (mBlockWidth * j));
                mBlockInfo[i][j].offsetY = (1.0f - mHalfHeight - (mBlockHeight * i));
            }
        }

        if (mTxCoordBuffer != null) {
            mTxCoordBuffer = null;
        }

        // Eight floats per block, in verticesFace order, so block (i, j) samples u from j/2 to
        // (j+1)/2 and v from i/8 to (i+1)/8, its own slice of the image; entries are row-major,
        // which the (i * X_BLOCK_COUNT + j) * 8 offset in drawRenderObj relies on.
        int index = 0;
        float texcoords[] = new float[8 * X_BLOCK_COUNT * Y_BLOCK_COUNT];
        for (int i = 0; i < Y_BLOCK_COUNT; i++) {
            for (int j = 0; j < X_BLOCK_COUNT; j++) {
                texcoords[index + 0] = (float) (j) / X_BLOCK_COUNT;
                texcoords[index + 1] = (float) (i) / Y_BLOCK_COUNT;
                texcoords[index + 2] = (float) (j) / X_BLOCK_COUNT;
                texcoords[index + 3] = (float) (i + 1) / Y_BLOCK_COUNT;
                texcoords[index + 4] = (float) (j + 1) / X_BLOCK_COUNT;
                texcoords[index + 5] = (float) (i + 1) / Y_BLOCK_COUNT;
                texcoords[index + 6] = (float) (j + 1) / X_BLOCK_COUNT;
                texcoords[index + 7] = (float) (i) / Y_BLOCK_COUNT;
                index += 8;
            }
        }
        mTxCoordBuffer = ByteBuffer.allocateDirect(
                texcoords.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(texcoords, 0, texcoords.length);


        if (mTxCoordBufferBkg != null) {
            mTxCoordBufferBkg = null;
        }
        float texcoordsBkg[] = new float[]{
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
        };
        mTxCoordBufferBkg = ByteBuffer.allocateDirect(
                texcoordsBkg.length * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBufferBkg.position(0);
        mTxCoordBufferBkg.put(texcoordsBkg, 0, texcoordsBkg.length);

        if (mIndicesBuffer != null) {
            mIndicesBuffer = null;
        }
        // Every draw starts at entry 0: 6 entries cover one four-vertex quad, 12 cover the left
        // and right side quads.
        short indices[] = new short[]{
                0, 1, 2, 2, 3, 0,        // front
                4, 5, 6, 6, 7, 4,        // side
                8, 9, 10, 10, 11, 8        // top
        };
        mIndicesBuffer = ByteBuffer.allocateDirect(
                indices.length * Short.SIZE / 8).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(indices, 0, indices.length);
        // Generate a texture object
        GLES20.glGenFramebuffers(1, m_LocalFrameBuffer, 0);
        // Framebuffer and color texture are generated on every init call; the texture gets
        // view-sized RGBA storage with no initial data and is attached to the framebuffer only in
        // drawRenderObj.
        GLES20.glGenTextures(1, m_LocalFrameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_LocalFrameTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                mViewWidth, mViewHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        //Texture Filter
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Created only while the id is still -1, so later init calls without a release in between
        // reuse the first renderbuffer at its first size.
        if (mLocalDepthRenderBuffer[0] == -1) {
            // Sized to the view so it matches the color texture when both are attached to the same
            // framebuffer during drawing.
            GLES20.glGenRenderbuffers(1, mLocalDepthRenderBuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mLocalDepthRenderBuffer[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
                    mViewWidth, mViewHeight);
        }
    }

    @Override
    public void prepare(Map<String, Object> objs) {
        super.prepare(objs);

        // These values are unboxed directly, so each key must be present in objs or a
        // NullPointerException is thrown.
        long startTime = (Long) objs.get("startTime");
        long endTime = (Long) objs.get("endTime");
        long timeUs = (Long) objs.get("timeUs");
        float progressStart = (Float) objs.get("progressStart");
        float progressEnd = (Float) objs.get("progressEnd");

        // Index 0 makes rows slide out top row first; any other index makes them slide back in
        // bottom row first.
        mType = ((ParamSelection) mGLFX.getParameter("IDS_Tr_Param_Type_Name;One;Two")).getSelectedIndex();

        // Linear position within the clip, then remapped into [progressStart, progressEnd]: start
        // 0, end 2,000,000 and timeUs 500,000 give 0.25, and with progressStart 0.2 and
        // progressEnd 0.6 that becomes 0.2 + 0.25 * 0.4 = 0.3. Division is in float, so endTime ==
        // startTime yields infinity or NaN, not an exception.
        mProgress = (float) (timeUs - startTime) / (endTime - startTime);
        mProgress = mProgress * (progressEnd - progressStart) + progressStart;

        // When the percentage parameter exists, progress is scaled by its range and shifted by its
        // offset; otherwise the remapped value stays.
        FloatParam param = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (param != null) {
            mProgress = mProgress * param.getRange() + param.getOffset();
        }
    }

    @Override
    public void release() {
        super.release();
        // Delete texture object
        if (m_LocalFrameBuffer[0] > 0) {
            // Texture and framebuffer are deleted together, guarded only by the framebuffer id
            // being positive.
            GLES20.glDeleteTextures(1, m_LocalFrameTexture, 0);
            m_LocalFrameTexture[0] = -1;
            GLES20.glDeleteFramebuffers(1, m_LocalFrameBuffer, 0);
            m_LocalFrameBuffer[0] = -1;
        }
        if (mLocalDepthRenderBuffer[0] > 0) {
            GLES20.glDeleteRenderbuffers(1, mLocalDepthRenderBuffer, 0);
            // Resetting the id to -1 lets the next init create the renderbuffer again at the
            // current view size.
            mLocalDepthRenderBuffer[0] = -1;
        }

    }

    /**
     * Rest center of one block in world units; drawRenderObj scales offsetX as the block moves and
     * uses offsetY unchanged.
     */
    public class BlockInfo {
        public float offsetX = 0;
        public float offsetY = 0;
    }

    /**
     * Indexed [row][column]; rows stay null until init fills them.
     */
    private BlockInfo mBlockInfo[][] = new BlockInfo[Y_BLOCK_COUNT][];

    @Override
    public void drawRenderObj(Map<String, Object> objs) {
        // Cast and unboxed directly, so every key must be present; renderToFBO and renderMode
        // choose the second pass's flip and target.
        boolean renderToFBO = (Boolean) objs.get("renderToFBO");
        String oesNameList[] = (String[]) objs.get("oesNameList");
        int oesTexIDList[] = (int[]) objs.get("oesTexIDList");
        String fboNameList[] = (String[]) objs.get("fboNameList");
        int fboTexIDList[] = (int[]) objs.get("fboTexIDList");
        String mRenderMode = (String) objs.get("renderMode");
        // With no program (-1) nothing is drawn.
        if (mProgramObject != -1) {

            // Pass1
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_LocalFrameBuffer[0]);
            RenderThread.checkGlError("glBindFramebuffer: FBObj=%d", m_LocalFrameBuffer[0]);

            // Pass 1 renders into the local color texture, attached each frame so the framebuffer
            // points at the texture from the latest init.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, m_LocalFrameTexture[0], 0);
            RenderThread.checkGlError("glFramebufferTexture2D: FBTexID=%d", m_LocalFrameTexture[0]);

            // An incomplete framebuffer is only logged; drawing still goes on.
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) !=
                    GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e("ChinesePainting", "glCheckFramebufferStatus: fail");
            }

            RenderThread.setState(0);
            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
            // Each registered parameter binder uploads its values to the program before any draw.
            for (ParamBinder handler : mHandlerMap.keySet()) {
                handler.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }

            // Names and ids are paired by position; each loop stops at the shorter array, so extra
            // entries in either are ignored.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }

            int localMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(localMatrixLoc, 1, false, mLocalProjectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            localMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(localMatrixLoc, 1, false, mlocalViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");


            int textureLoc = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
            int positionLoc = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            int textureCordLoc = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            int matrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");

            // The background takes the index opposite to the blocks: 1 for type 0, where blocks
            // move away to reveal it, 0 for type 1, where blocks move in to cover it.
            if (mType == 0) {
                GLES20.glUniform1i(textureLoc, 1);
            } else {
                GLES20.glUniform1i(textureLoc, 0);
            }
            int flipLoc = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
            GLES20.glUniform1f(flipLoc, 1.0f);
            // Identity model matrix keeps the background quad on the z = 0 plane, filling the
            // view.
            float mModelMatrix[] = new float[16];
            Matrix.setIdentityM(mModelMatrix, 0);

            GLES20.glUniformMatrix4fv(matrixLoc, 1, false, mModelMatrix, 0);
            mTxCoordBufferBkg.position(0);
            GLES20.glVertexAttribPointer(textureCordLoc, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBufferBkg);
            GLES20.glEnableVertexAttribArray(textureCordLoc);

            mPositionBufferBkg.position(0);
            GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferBkg);
            GLES20.glEnableVertexAttribArray(positionLoc);

            mIndicesBuffer.position(0);
            // Drawn before depth testing is enabled and before the depth clear, so the background
            // never hides the blocks.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // Depth is attached and cleared only now, so depth testing applies only among the
            // blocks' faces, sides and tops.
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, mLocalDepthRenderBuffer[0]);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

            // Back faces are culled with counterclockwise winding as front, matching the face
            // quad's vertex order.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
            GLES20.glFrontFace(GLES20.GL_CCW);

            float offsetT;
            for (int i = 0; i < Y_BLOCK_COUNT; i++) {

                if (mType == 0) {
                    // Row i starts after i * mBlockInterval and finishes BLOCK_DURATION later,
                    // clamped to 0..1; mProgress 0.3 on row 2 gives (0.3 - 0.1429) / 0.5 = 0.314.
                    offsetT = Math.max(0.0f, Math.min(1.0f, (mProgress - (i * mBlockInterval)) / BLOCK_DURATION));
                } else {
                    // Type 1 reverses order and direction: the delay counts from the bottom row
                    // and offsetT runs from 1 down to 0, so blocks start off-screen and return to
                    // rest.
                    offsetT = Math.max(0.0f, Math.min(1.0f, (mProgress - ((Y_BLOCK_COUNT - 1 - i) * mBlockInterval)) / BLOCK_DURATION));
                    offsetT = 1.0f - offsetT;
                }

                for (int j = 0; j < X_BLOCK_COUNT; j++) {
                    Matrix.setIdentityM(mModelMatrix, 0);
                    // X is pushed outward by 1 + 3 * offsetT: at offsetT 1 a center at ±mRatio/2
                    // moves to ±2 * mRatio, so the whole block lies outside the visible ±mRatio;
                    // the z shift brings the front face to z = 0, level with the background.
                    Matrix.translateM(mModelMatrix, 0,
                            mBlockInfo[i][j].offsetX * (1.0f + 3.0f * offsetT), mBlockInfo[i][j].offsetY,
                            -HALF_THINESS);

                    GLES20.glUniformMatrix4fv(matrixLoc, 1, false, mModelMatrix, 0);
                    // Start of this block's eight texcoords; block (3, 1) starts at (3 * 2 + 1) *
                    // 8 = 56.
                    mTxCoordBuffer.position((i * X_BLOCK_COUNT + j) * 8);
                    GLES20.glVertexAttribPointer(textureCordLoc, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
                    GLES20.glEnableVertexAttribArray(textureCordLoc);

                    if (mType == 0) {
                        // Block faces take the index opposite to the one the background used
                        // above.
                        GLES20.glUniform1i(textureLoc, 0);
                    } else {
                        GLES20.glUniform1i(textureLoc, 1);
                    }

                    mPositionBufferFace.position(0);
                    GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferFace);
                    GLES20.glEnableVertexAttribArray(positionLoc);

                    mIndicesBuffer.position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                    //Draw Side
                    GLES20.glUniform1i(textureLoc, 2);
                    mPositionBufferSide.position(0);
                    GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferSide);
                    GLES20.glEnableVertexAttribArray(positionLoc);

                    mIndicesBuffer.position(0);
                    // The first 12 indices cover side vertices 0 to 7, drawing the left and right
                    // faces as two quads, with index 2 passed to u_TxIndex.
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 12, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                    //Top (starts at side vertex 8)
                    GLES20.glUniform1i(textureLoc, 3);
                    // 24 floats is 8 vertices of 3 coordinates, so indices 0 to 5 address vertices
                    // 8 to 11, drawn with index 3.
                    mPositionBufferSide.position(24);
                    GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferSide);
                    GLES20.glEnableVertexAttribArray(positionLoc);

                    mIndicesBuffer.position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                }

            }

            // Culling and depth testing are switched off so pass 2's full-view quad is drawn
            // without them.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            //Pass2
            if (mRenderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                // In RENDER_TO_FBO mode pass 2 targets the output framebuffer, cleared to opaque
                // black.
                bindFrameBuffer(mOutFBObj, mOutFBTexID);

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            } else if (mRenderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                // In RENDER_TO_SCREEN mode pass 2 targets the primary framebuffer, also cleared to
                // opaque black.
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");

                GLES20.glClearColor(0.f, 0.f, 0.f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            RenderThread.setState(0);

            // The pass 1 result is bound as u_texture0 and selected with index 0, so this quad
            // shows the composed frame.
            attach2DTex(mProgramObject, "u_texture0", m_LocalFrameTexture[0]);
            GLES20.glUniform1i(textureLoc, 0);

            // u_Flip is 1 when renderToFBO is set and -1 otherwise; pass 1 always used 1.
            if (renderToFBO) {
                GLES20.glUniform1f(flipLoc, 1.0f);
            } else {
                GLES20.glUniform1f(flipLoc, -1.0f);
            }

            // Identity model with the background quad and its texcoords maps the local texture
            // across the full view.
            Matrix.setIdentityM(mModelMatrix, 0);

            GLES20.glUniformMatrix4fv(matrixLoc, 1, false, mModelMatrix, 0);
            mTxCoordBufferBkg.position(0);
            GLES20.glVertexAttribPointer(textureCordLoc, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBufferBkg);
            GLES20.glEnableVertexAttribArray(textureCordLoc);

            mPositionBufferBkg.position(0);
            GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferBkg);
            GLES20.glEnableVertexAttribArray(positionLoc);

            mIndicesBuffer.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }
    }

}

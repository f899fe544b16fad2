/*
 * Renders a transition that cuts the frame into eleven vertical strips, each drawn as a thin slab
 * that spins half a turn about its vertical axis while swinging toward and away from the camera.
 * init must run first: it builds the projection and view matrices, the shared face, back and side
 * geometry, the per-strip texture coordinates and each strip's horizontal position, and reads the
 * direction once. prepare then turns the current time into a rotation angle and depth offset per
 * strip, stored in mSpinInfo. drawRenderObj reads those values to build one model matrix per strip
 * and issue its draws, tagging each quad for the shader through u_TxIndex.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.Set;

public class Dominotes extends EffectRenderer {

    /**
     * One entry per strip, created in init with its fixed offsetX; prepare overwrites rotate and
     * offsetZ each frame, so calling prepare or drawRenderObj before init would hit null entries.
     */
    private SpinInfo[] mSpinInfo = new SpinInfo[SPIN_COUNT];

    /**
     * Perspective and camera matrices built in init from the view aspect ratio; drawRenderObj
     * uploads these rather than any matrices passed in paramList.
     */
    private float[] mLocalProjectionMatrix = new float[16];
    public float[] localViewMatrix = new float[16];

    /**
     * Client-side vertex arrays shared by every strip: per-strip placement comes only from the
     * model matrix, and the per-strip texture region only from the read offset into
     * mTxCoordBuffer.
     */
    private FloatBuffer mPositionBufferFace;
    private FloatBuffer mPositionBufferSide;
    private FloatBuffer mPositionBufferBack;
    private FloatBuffer mTxCoordBuffer;
    private ShortBuffer mIndicesBuffer;

    private float mRatio;
    /**
     * Half the width of one strip in world units: the frame spans x from -mRatio to +mRatio, so
     * each of the SPIN_COUNT strips is 2*mRatio/SPIN_COUNT wide.
     */
    private float mHalfWidth;
    /**
     * Selected index of the direction parameter, read only in init, so a change takes effect only
     * after init runs again.
     */
    private int mDirection;
    private static final int SPIN_COUNT = 11;
    private static final float SPIN_DURATION = 0.65f;
    /**
     * Delay between the start times of neighbouring strips, set so the last strip starts at 1 -
     * SPIN_DURATION and finishes exactly at percentage 1: (1 - 0.65) / 10 = 0.035.
     */
    private static final float mSpinInterval = (1f-SPIN_DURATION)/(SPIN_COUNT-1);
    /**
     * Half of the 0.1 slab depth (face at z=0, back at z=-0.1); drawRenderObj uses it to spin each
     * slab about its middle rather than about its face.
     */
    private static final float SPIN_HALF_THINESS = 0.05f;

    public Dominotes(Map<String, Object> paramList) {
        super(paramList);
    }

    @Override
    public void drawRenderObj(Map<String, Object> paramList) {

        // Unboxed directly, so paramList must hold this key, as it must hold the lists and
        // renderMode read below.
        boolean renderToFBO = (Boolean)paramList.get("renderToFBO");

        String[] oesNameList = (String[])paramList.get("oesNameList");
        int[] oesTexIDList = (int[])paramList.get("oesTexIDList");
        String[] fboNameList = (String[])paramList.get("fboNameList");
        int[] fboTexIDList = (int[])paramList.get("fboTexIDList");

        String renderMode = (String) paramList.get("renderMode");

        // Nothing is drawn, not even the clear, while no program has been built.
        if (mProgramObject != -1){

            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {

                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())){

                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }


            RenderThread.setState(0); // clear current state


            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            /*****************************************************/
            /***  Upload the custom shader's uniform variables ***/
            /*****************************************************/
            Set<ParamBinder> S = mHandlerMap.keySet();
            // Each registered binder uploads its parameter value to the program.
            for (ParamBinder paramBinder : S){
                paramBinder.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }

			/*
			 * Upload OES texture to be processed
			 */
            for (int ii=0; ii < oesNameList.length && ii < oesTexIDList.length; ii++)
                attachOESTex(mProgramObject, oesNameList[ii], oesTexIDList[ii]);

			/*
			 * Upload 2D texture to be processed
			 */
            for (int ii=0; ii < fboNameList.length && ii < fboTexIDList.length; ii++)
                attach2DTex(mProgramObject, fboNameList[ii], fboTexIDList[ii]);


            // forward matrix uniforms to shader
            int uniformProjectionMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            // At the z=0 plane, 5 units from the camera, the frustum's 0.6 half-height at near
            // distance 3 widens to 0.6*5/3 = 1, so strips spanning y of ±1 and x of ±mRatio
            // exactly fill the view.
            GLES20.glUniformMatrix4fv(uniformProjectionMatrix, 1, false, mLocalProjectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int uniformViewMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uniformViewMatrix, 1, false, localViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int uniformTxIndex     = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");

            // Retrieve generated shader IDs
            int positionAttribute = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            int texCoordAttribute = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            int uniformMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");

            // With back-face culling only whichever of the face and back quads turns its
            // counter-clockwise side to the camera is drawn, so a slab shows its face until it
            // passes edge-on and its back after that.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);

            // Only the presence of the key matters, not its value; in thumbnail mode clockwise
            // winding counts as front, which swaps which quads are culled.
            if(paramList.containsKey("thumbnailMode"))
                GLES20.glFrontFace(GLES20.GL_CW);
            else
                GLES20.glFrontFace(GLES20.GL_CCW);

            float[] M;
            M = new float[16];
            for(int i = 0 ; i < SPIN_COUNT; i++) {
                // Add offset to our matrix variable
				// Translate back to the original position.
				Matrix.setIdentityM(M, 0);
				// Applied to vertices right to left: shift the slab +0.05 in z so its middle sits
				// at z=0, rotate about y, then shift back by 0.05 and out by offsetZ and across to
				// offsetX. At rotate -180 the back, moved to -0.05 and flipped to +0.05, lands at
				// z=0 where the face started.
				Matrix.translateM(M, 0, mSpinInfo[i].offsetX, 0.0f, mSpinInfo[i].offsetZ - SPIN_HALF_THINESS);
				// Rotate the piece around the y axis.
				Matrix.rotateM(M, 0, mSpinInfo[i].rotate, 0.0f, 1.0f, 0.0f);
				// Move back and forward on x-z plane so it won't hit others.
                Matrix.translateM(M, 0, 0.0f, 0.0f, SPIN_HALF_THINESS);

                // Pass in the modelView matrix.
                GLES20.glUniformMatrix4fv(uniformMatrix, 1, false, M, 0);

                // Each strip owns 8 floats (four u,v pairs), so strip 3 reads from float 24; the
                // same four pairs serve the face, back and side quads because all are indexed 0 to
                // 3.
                mTxCoordBuffer.position(i*8);
                GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
                GLES20.glEnableVertexAttribArray(texCoordAttribute);

                int uniformFlip = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
                // u_Flip is -1 when the output goes to an FBO and 1 otherwise; the value is the
                // same for every strip.
                if (renderToFBO) {
                    GLES20.glUniform1f(uniformFlip, -1.0f);
                }
                else {
                    GLES20.glUniform1f(uniformFlip, 1.0f);
                }
                GLES20.glUniform1i(uniformTxIndex, 0);
                // Positions are reset before each glVertexAttribPointer and glDrawElements because
                // the Android bindings read client arrays from the buffer's current position, so a
                // leftover offset such as position(12) below would shift later reads.
                mPositionBufferFace.position(0);
                GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferFace);
                GLES20.glEnableVertexAttribArray(positionAttribute);
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                // Back quad, wound opposite to the face, so culling shows it only once the slab
                // has turned past edge-on.
                GLES20.glUniform1i(uniformTxIndex, 1);
                mPositionBufferBack.position(0);
                GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferBack);
                GLES20.glEnableVertexAttribArray(positionAttribute);
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                GLES20.glUniform1i(uniformTxIndex, 2);
                mPositionBufferSide.position(0);
                GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferSide);
                GLES20.glEnableVertexAttribArray(positionAttribute);
                mIndicesBuffer.position(0);
                // Two six-index draws make two quads: the left edge at x=-mHalfWidth and the right
                // edge at x=+mHalfWidth. The top and bottom edges are never drawn.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                // Skipping 12 floats, four vertices of three coordinates, lets indices 0 to 3
                // address the right-edge quad.
                mPositionBufferSide.position(12);
                GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, mPositionBufferSide);
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }

            // Culling is switched off again so later drawing on the same context does not inherit
            // it.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    @Override
    public void init(Map<String, Object> paramList) {
        super.init(paramList);
        // Aspect ratio of the view, e.g. 1920x1080 gives 1.778; it sets the x extent of both the
        // frustum and the strip row.
        mRatio = (float) mViewWidth / mViewHeight;
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio * 0.6f, mRatio * 0.6f, -0.6f, 0.6f, 3f, 7f);
        // Set the camera position (View matrix)
        Matrix.setLookAtM(localViewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        if (mPositionBufferFace != null)
            mPositionBufferFace = null;
        if (mPositionBufferBack != null)
            mPositionBufferBack = null;
        // With mRatio 1.778 each strip is 0.323 wide, half-width 0.1616.
        mHalfWidth = mRatio/SPIN_COUNT;
        float[] vPositionFace = new float[12];
        // Listed top-left, bottom-left, bottom-right, top-right, so indices 0,1,2 and 2,3,0 run
        // counter-clockwise when seen from +z, the camera's side.
        vPositionFace[0] = -mHalfWidth;
        vPositionFace[1] = 1f;
        vPositionFace[2] = 0f;

        vPositionFace[3] = -mHalfWidth;
        vPositionFace[4] = -1f;
        vPositionFace[5] = 0f;

        vPositionFace[6] = mHalfWidth;
        vPositionFace[7] = -1f;
        vPositionFace[8] = 0f;

        vPositionFace[9] = mHalfWidth;
        vPositionFace[10] = 1f;
        vPositionFace[11] = 0f;
        mPositionBufferFace = ByteBuffer.allocateDirect(vPositionFace.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferFace.position(0);
        mPositionBufferFace.put(vPositionFace, 0, vPositionFace.length);

        float[] vPositionBack = new float[12];
        // Same rectangle 0.1 deeper, listed from +x to -x so it is counter-clockwise seen from -z;
        // with the same texture coordinates the strip's left u edge sits at +x, which is the
        // viewer's left from behind, so the back is not mirrored.
        vPositionBack[0] = mHalfWidth;
        vPositionBack[1] = 1f;
        vPositionBack[2] = -0.1f;

        vPositionBack[3] = mHalfWidth;
        vPositionBack[4] = -1f;
        vPositionBack[5] = -0.1f;

        vPositionBack[6] = -mHalfWidth;
        vPositionBack[7] = -1f;
        vPositionBack[8] = -0.1f;

        vPositionBack[9] = -mHalfWidth;
        vPositionBack[10] = 1f;
        vPositionBack[11] = -0.1f;

        mPositionBufferBack = ByteBuffer.allocateDirect(vPositionBack.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferBack.position(0);
        mPositionBufferBack.put(vPositionBack, 0, vPositionBack.length);

        float[] vPositionSide = new float[24];
        // Eight vertices for two edge quads of depth 0.1: the first four at x=-mHalfWidth, the
        // last four at x=+mHalfWidth.
        vPositionSide[0] = -mHalfWidth;
        vPositionSide[1] = 1f;
        vPositionSide[2] = -0.1f;

        vPositionSide[3] = -mHalfWidth;
        vPositionSide[4] = -1f;
        vPositionSide[5] = -0.1f;

        vPositionSide[6] = -mHalfWidth;
        vPositionSide[7] = -1f;
        vPositionSide[8] = 0f;

        vPositionSide[9] = -mHalfWidth;
        vPositionSide[10] = 1f;
        vPositionSide[11] = 0f;

        vPositionSide[12] = mHalfWidth;
        vPositionSide[13] = 1f;
        vPositionSide[14] = 0f;

        vPositionSide[15] = mHalfWidth;
        vPositionSide[16] = -1f;
        vPositionSide[17] = 0f;

        vPositionSide[18] = mHalfWidth;
        vPositionSide[19] = -1f;
        vPositionSide[20] = -0.1f;

        vPositionSide[21] = mHalfWidth;
        vPositionSide[22] = 1f;
        vPositionSide[23] = -0.1f;

        mPositionBufferSide = ByteBuffer.allocateDirect(vPositionSide.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferSide.position(0);
        mPositionBufferSide.put(vPositionSide, 0, vPositionSide.length);

        if (mTxCoordBuffer != null)
            mTxCoordBuffer = null;
        float[] vTexCoord = new float[(SPIN_COUNT)*8];
        int j = 0;
        for(int i = 0; i < (SPIN_COUNT); i++) {
            // Strip i maps to u from i/11 to (i+1)/11, e.g. strip 3 covers 0.273 to 0.364; v is 0
            // at the top vertices (y=1) and 1 at the bottom.
            vTexCoord[j] = i*(1f/11);
            vTexCoord[j+1] = 0f;
            vTexCoord[j+2] = i*(1f/11);
            vTexCoord[j+3] = 1f;
            vTexCoord[j+4] = (i+1)*(1f/11);
            vTexCoord[j+5] = 1f;
            vTexCoord[j+6] = (i+1)*(1f/11);
            vTexCoord[j+7] = 0f;
            j += 8;
        }
        mTxCoordBuffer = ByteBuffer.allocateDirect(vTexCoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(vTexCoord, 0, vTexCoord.length);

        if (mIndicesBuffer != null)
            mIndicesBuffer = null;
        // The first six indices form a 4-vertex quad. The last six indices are not used by any
        // draw.
        short indicesCounterClockWise[] = {0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4};
        mIndicesBuffer = ByteBuffer.allocateDirect(indicesCounterClockWise.length*2).order( ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(indicesCounterClockWise, 0, indicesCounterClockWise.length);

        ParamSelection paramSelect;
        paramSelect = (ParamSelection) mGLFX.getParameter("IDS_Tr_Param_Direction_Name;Left;Right");
        // Stored for prepare, which staggers the strips from one side or the other depending on
        // whether this index is 0.
        mDirection = paramSelect.getSelectedIndex();

        for(int i = 0; i < SPIN_COUNT; i++){
            mSpinInfo[i] = new SpinInfo();
            // Places strips edge to edge starting at -mRatio: strip 0 is centred at
            // -mRatio+mHalfWidth and strip 10 at +mRatio-mHalfWidth, i.e. -1.616 and 1.616 for
            // mRatio 1.778.
            mSpinInfo[i].offsetX = -mRatio + mHalfWidth + 2*mHalfWidth*i;
        }

    }

    @Override
    public void prepare(Map<String, Object> paramList) {
        super.prepare(paramList);
        long startTime = (Long)paramList.get("startTime");
        long endTime = (Long)paramList.get("endTime");
        long timeUs = (Long)paramList.get("timeUs");

        float progressStart = (Float)paramList.get("progressStart");
        float progressEnd   = (Float)paramList.get("progressEnd");
        // Maps time linearly into the progress window: start 0, end 1,000,000 us, timeUs 250,000
        // and window 0 to 1 give 0.25.
        float progress = (float)(timeUs - startTime)/(endTime - startTime)*(progressEnd - progressStart) + progressStart;

        FloatParam p;
        p = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");

        // Without the percentage parameter the angles and depths keep their last values.
        if(p != null){
            float percentage = p.getOffset() + p.getRange()*progress;
            for(int i = 0; i < SPIN_COUNT; i++){
                float value;
                // Direction 0 starts strip 10, the rightmost, first: at percentage 0.5 strip 10
                // has value 0.5/0.65 = 0.769 while strip 0, starting at 0.35, has (0.5-0.35)/0.65
                // = 0.231. Other directions start strip 0 first; the clamp holds each strip at 0
                // before its start and 1 after its end.
                if(mDirection == 0)
                    value = Math.min(1.0f,Math.max(0f, (percentage - mSpinInterval*(SPIN_COUNT-1-i))/SPIN_DURATION));
                else
                    value = Math.min(1.0f,Math.max(0f, (percentage - mSpinInterval*i)/SPIN_DURATION));
                // A full spin is half a turn; offsetZ follows one sine period, 0 at the start,
                // middle and end, +1 toward the camera at value 0.25 and -1 at 0.75.
                mSpinInfo[i].rotate = -180.0f*value;
                mSpinInfo[i].offsetZ = (float)Math.sin(6.2831852f*value);
            }
        }
    }

    /**
     * Per-strip animation state: offsetX fixed by init, rotate in degrees about y and offsetZ in
     * world units, both written by prepare and read by drawRenderObj.
     */
    public class SpinInfo {
        public float rotate = 0f;
        public float offsetX = 0f;
        public float offsetZ = 0f;
    }
}

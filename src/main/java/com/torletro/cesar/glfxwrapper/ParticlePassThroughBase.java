/*
 * Renders a particle transition in three GL passes that share one offscreen framebuffer. An
 * optional colour pass recolours the particle sprite sheet by a hue offset, a particle pass draws
 * the particles in batches into a view-sized frame texture, and a final pass combines that frame
 * with the input textures onto the output FBO or the screen. init() builds the programs, textures,
 * matrices and quad mesh. prepare() turns the clip time and effect parameters into progress curves
 * and a model matrix, and rebuilds the per-particle buffers only when their inputs change.
 * drawRenderObj() reads that state, so calls must run in the order init, prepare, draw, and
 * release() frees the GL objects so a later init can recreate them.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.Matrix;
import android.util.Log;

import app.audio.recorder.IoUtils;
import app.effect2.AssetCodeCache;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;
import app.effect2.PositionParam;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.Random;

import static android.opengl.GLES20.*;

public class ParticlePassThroughBase extends EffectRenderer {
    private static final String DEBUG_TAG = "ParticlePassThroughBase";

    /**
     * Batch size for the particle pass: the vertex, texture-coordinate and index buffers hold
     * exactly this many quads, so each draw call covers at most 50 particles and the highest
     * index, 199, fits in an unsigned short.
     */
    public final int ITEMS_PER_DRAW = 50;

    /**
     * Single framebuffer reused by both offscreen passes; each pass swaps its colour attachment.
     * It is an array because glGen* fills arrays, and -1 means not yet created.
     */
    public int[] m_OffScrFBO;
    /**
     * Texture holding the decoded PNG; while it is -1, init() loads the PNG and builds the mesh,
     * so that work happens once per init/release cycle.
     */
    public int[] mTxParticleSrc;
    public int mTxParticleSrcWidth;
    public int mTxParticleSrcHeight;
    /**
     * Recoloured copy of the sprite sheet, the same size as the source; it is filled by the colour
     * pass and sampled by the particle pass.
     */
    public int[] mTxParticle;
    /**
     * View-sized target of the particle pass, sampled by the final program as u_txParticle.
     */
    public int[] mTxParticleFrame;
    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTxCoordBuffer;
    public ShortBuffer mIndicesBuffer;
    /**
     * 16 floats per particle: one vec4 repeated for each of the quad's four corners, so a stride-0
     * attribute gives every corner the same value.
     */
    public FloatBuffer mPositionOffsetBuffer;
    /**
     * One full quad for the colour pass, with x, y, u and v packed into 4 floats per vertex.
     */
    public FloatBuffer mPosBuffer;
    public FloatBuffer mMotionBuffer;
    public int mParticleProgramObject = -1;
    public int mColorProgramObject = -1;
    public int mItemCount;
    public float mProgress;
    public float mEaseProgress;
    public float mFade;
    public float mFlash;
    public float mBrightness;
    public float mRotateX;
    public float mRotateZ;
    public float mRotateZCorrection;
    public float mMoveDistance;
    public float mSize;
    /**
     * NaN never compares equal to a float, which is what makes prepare() flag the colour pass
     * after init().
     */
    public float mHueOffset = Float.NaN;
    public float mDistributionRange;
    public float mViewAspectRatioX;
    public float mViewAspectRatioY;
    public float mEyeZ = 100;
    public boolean mUpdateParticleTexture;
    public float mBlurRange;
    public float mCenterX = 0.5f;
    public float mCenterY = 0.5f;

    public float[] mModelMatrix = new float[16];
    public float[] mViewMatrix = new float[16];
    public float[] mProjectionMatrix = new float[16];
    /**
     * Identity with the y scale negated, used to flip the y axis.
     */
    public float[] mRevYMatrix = new float[16];

    /**
     * The time-based seed has no effect on the layout, because constructParticleData() reseeds
     * with a fixed value.
     */
    public Random mRandom = new Random(System.currentTimeMillis());

    public ParticlePassThroughBase(Map<String, Object> valuePiper) {
        super(valuePiper);

        // Each GL id starts at -1, meaning "not created", which the checks in init() and release()
        // rely on.
        m_OffScrFBO             = new int[] {-1};
        mTxParticleSrc          = new int[] {-1};
        mTxParticle             = new int[] {-1};
        mTxParticleFrame        = new int[] {-1};

        // One shape whose crop and rotation come from parameters; init() rescales its vertices to
        // the view, and drawRenderObj() draws every shape in the list with the final program.
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop")
                        , mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY")
                        , mGLFX.getParameter("rotateAngleZ"))
                .build());
    }

    public void constructParticleData() {
        // A fixed seed makes every rebuild produce the same layout, so changing, for example, the
        // size does not reshuffle the particles.
        mRandom.setSeed(20210818);

        float[] posArray = new float[16 * mItemCount];
        float[] motionArray = new float[16 * mItemCount];
        // Spread radius in pixels, for example max(1920, 1080) * 0.5 = 960.
        float distribution = Math.max(mViewWidth, mViewHeight) * mDistributionRange;

        for(int i = 0; i < mItemCount; i++) {
            int index = i * 16;
            float angle = mRandom.nextFloat() * (float)Math.PI * 2;
            float dis = mRandom.nextFloat();
            // Squaring pulls particles toward the centre; the radius falls in 0.05 to 1.05 times
            // the spread, for example 0.5 gives 0.3, or 288 pixels with a spread of 960.
            dis = dis * dis + 0.05f;
            dis *= distribution;
            posArray[index] = (float)Math.cos(angle) * dis;
            posArray[index + 1] = (float)Math.sin(angle) * dis;
            // depth lies in -0.3 to 0.7; z is scaled to three times the spread, and the fourth
            // component stores depth + 0.4, which lies in 0.1 to 1.1.
            float depth = mRandom.nextFloat() - 0.3f;
            posArray[index + 2] = depth * distribution * 3;
            posArray[index + 3] = depth + 0.4f;
            // The first corner's vec4 is copied to the other three corners so the value stays
            // constant across the quad.
            posArray[index + 4] = posArray[index];
            posArray[index + 5] = posArray[index + 1];
            posArray[index + 6] = posArray[index + 2];
            posArray[index + 7] = posArray[index + 3];
            posArray[index + 8] = posArray[index];
            posArray[index + 9] = posArray[index + 1];
            posArray[index + 10] = posArray[index + 2];
            posArray[index + 11] = posArray[index + 3];
            posArray[index + 12] = posArray[index];
            posArray[index + 13] = posArray[index + 1];
            posArray[index + 14] = posArray[index + 2];
            posArray[index + 15] = posArray[index + 3];

            // Per-particle rotation speed of 0.8 to 1.2 times mRotateX, times 30 with a random
            // sign; the same is done for z on the next pair of lines.
            motionArray[index] = (0.8f + mRandom.nextFloat() * 0.4f) * mRotateX;
            motionArray[index] *= mRandom.nextFloat() > 0.5f ? 30 : -30;
            motionArray[index + 1] = (0.8f + mRandom.nextFloat() * 0.4f) * mRotateZ;
            motionArray[index + 1] *= mRandom.nextFloat() > 0.5f ? 30 : -30;
            // Random drift in x and y, each within plus or minus half of mMoveDistance.
            motionArray[index + 2] = (mRandom.nextFloat() - 0.5f) * mMoveDistance;
            motionArray[index + 3] = (mRandom.nextFloat() - 0.5f) * mMoveDistance;
            motionArray[index + 4] = motionArray[index];
            motionArray[index + 5] = motionArray[index + 1];
            motionArray[index + 6] = motionArray[index + 2];
            motionArray[index + 7] = motionArray[index + 3];
            motionArray[index + 8] = motionArray[index];
            motionArray[index + 9] = motionArray[index + 1];
            motionArray[index + 10] = motionArray[index + 2];
            motionArray[index + 11] = motionArray[index + 3];
            motionArray[index + 12] = motionArray[index];
            motionArray[index + 13] = motionArray[index + 1];
            motionArray[index + 14] = motionArray[index + 2];
            motionArray[index + 15] = motionArray[index + 3];
        }

        // 4 bytes per float; with mItemCount 0 the buffers are empty and the batch loop in
        // drawRenderObj() draws nothing.
        mPositionOffsetBuffer = ByteBuffer.allocateDirect(16 * mItemCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionOffsetBuffer.position(0);
        mPositionOffsetBuffer.put(posArray, 0, 16 * mItemCount);

        mMotionBuffer = ByteBuffer.allocateDirect(16 * mItemCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mMotionBuffer.position(0);
        mMotionBuffer.put(motionArray, 0, 16 * mItemCount);
    }

    @Override
    public void drawRenderObj(Map<String, Object> valuePiper) {
        // Unboxing throws NullPointerException if the caller leaves renderToFBO out of the map.
        boolean renderToFBO = (Boolean)valuePiper.get("renderToFBO");

        String[] oesNameList = (String[]) valuePiper.get("oesNameList");
        int[] oesIDList = (int[])valuePiper.get("oesTexIDList");
        String[] fboNameList = (String[])valuePiper.get("fboNameList");
        int[] fboIDList = (int[])valuePiper.get("fboTexIDList");
        float[] in_projectionMatrix = (float[]) valuePiper.get("projectionMatrix");
        float[] in_viewMatrix = (float[])valuePiper.get("viewMatrix");

        String renderMode = (String) valuePiper.get("renderMode");

        // Returns before any GL state changes if the main program failed to build.
        if (mProgramObject == -1)
            return;

        // Saved so the viewport can be restored after the offscreen passes change it.
        int defaultViewport[] = new int[4];
        glGetIntegerv(GL_VIEWPORT, defaultViewport, 0);

        glBindFramebuffer(GL_FRAMEBUFFER, m_OffScrFBO[0]);

        // The colour pass runs only when prepare() saw a new hue offset; otherwise mTxParticle
        // keeps its last contents.
        if (mUpdateParticleTexture) {
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            glBlendEquation(GL_FUNC_ADD);
            // With blending off, the recoloured pixels replace the target, alpha included.
            glDisable(GL_BLEND);

            // The recolour target is mTxParticle, with the viewport set to the sprite-sheet size.
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, mTxParticle[0], 0);
            glViewport(0, 0, mTxParticleSrcWidth, mTxParticleSrcHeight);
            glClearColor(0f, 0f, 0f, 0f);
            glClear(GL_COLOR_BUFFER_BIT);

            RenderThread.setState(0);

            // Program Object
            glUseProgram(mColorProgramObject);
            // Unlike the particle pass, this pass uses the caller's projection and view matrices
            // plus the y flip.
            attach2DTex(mColorProgramObject, "u_textureSrc", mTxParticleSrc[0]);
            glUniformMatrix4fv(glGetUniformLocation(mColorProgramObject, "u_PMatrix"), 1, false, in_projectionMatrix, 0);
            glUniformMatrix4fv(glGetUniformLocation(mColorProgramObject, "u_VMatrix"), 1, false, in_viewMatrix, 0);
            glUniformMatrix4fv(glGetUniformLocation(mColorProgramObject, "u_MMatrix"), 1, false, mRevYMatrix, 0);

            //Vertex
            int vertexSlot = glGetAttribLocation(mColorProgramObject, "a_pos");
            mPosBuffer.position(0);
            // The 4 components carry position and texture coordinate together.
            glVertexAttribPointer(vertexSlot, 4, GL_FLOAT, false, 0, mPosBuffer);
            glEnableVertexAttribArray(vertexSlot); // Enable the vertex

            // Hue offset for the color pass
            glUniform1f(glGetUniformLocation(mColorProgramObject, "u_HueOffset"), mHueOffset / 60);

            //Draw elements
            mIndicesBuffer.position(0);
            // Six indices draw the first quad (0,1,2,2,3,0) using the four mPosBuffer vertices.
            glDrawElements(GL_TRIANGLES, 6 * 1, GL_UNSIGNED_SHORT, mIndicesBuffer);
            glFlush();

            // Blending is turned back on for the particle pass.
            glEnable(GL_BLEND);
        }

        // Particle pass: it clears the view-sized frame texture and blends with GL_ONE for the
        // source colour, which expects colours already multiplied by alpha.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, mTxParticleFrame[0], 0);
        glViewport(0, 0, mViewWidth, mViewHeight);
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);
        glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

        RenderThread.setState(0);

        // Program Object
        glUseProgram(mParticleProgramObject);
        // Samples the recoloured sheet, which holds data only once a colour pass has run; the NaN
        // start value of mHueOffset makes sure that happens on the first frame.
        attach2DTex(mParticleProgramObject, "u_txParticle", mTxParticle[0]);
        // Uses the matrices built in init() and prepare(), not the ones passed in.
        glUniformMatrix4fv(glGetUniformLocation(mParticleProgramObject, "u_PMatrix"), 1, false, mProjectionMatrix, 0);
        glUniformMatrix4fv(glGetUniformLocation(mParticleProgramObject, "u_VMatrix"), 1, false, mViewMatrix, 0);
        glUniformMatrix4fv(glGetUniformLocation(mParticleProgramObject, "u_MMatrix"), 1, false, mModelMatrix, 0);

        //Vertex
        int vertexSlot = glGetAttribLocation(mParticleProgramObject, "a_position");
        mVertexBuffer.position(0);
        // The quad corners are the same for every batch, because every batch reuses the first 50
        // quads.
        glVertexAttribPointer(vertexSlot, 2, GL_FLOAT, false, 0, mVertexBuffer);
        glEnableVertexAttribArray(vertexSlot);

        //TxCoord
        int texCoordSlot = glGetAttribLocation(mParticleProgramObject, "a_texCoords");
        mTxCoordBuffer.position(0);
        glVertexAttribPointer(texCoordSlot, 2, GL_FLOAT, false, 0, mTxCoordBuffer);
        glEnableVertexAttribArray(texCoordSlot);

        //Offset
        int offSetSlot = glGetAttribLocation(mParticleProgramObject, "a_posOffset");
        int motionSlot = glGetAttribLocation(mParticleProgramObject, "a_motion");

        glUniform1f(glGetUniformLocation(mParticleProgramObject, "u_Size"), mSize);
        glUniform1f(glGetUniformLocation(mParticleProgramObject, "u_RotateZCorrection"), mRotateZCorrection);
        // ceil yields 1 for any rotation in (0, 1] and 0 for 0 or values in (-1, 0]; for example
        // RotateX 35 gives 0.35, which becomes 1.
        glUniform2f(glGetUniformLocation(mParticleProgramObject, "u_RotateWeight"), (float)Math.ceil(mRotateX), (float)Math.ceil(mRotateZ));
        glUniform1f(glGetUniformLocation(mParticleProgramObject, "u_Progress"), mProgress);

        // For example, 125 particles give batches at i = 0, 50 and 100, the last with endIndex 124
        // and 25 quads.
        for (int i = 0; i < mItemCount; i += ITEMS_PER_DRAW) {
            int endIndex = Math.min(i + ITEMS_PER_DRAW - 1, mItemCount - 1);
            int indicesCount = endIndex - i + 1;

            // i * 16 floats is 4 corners times 4 floats, so the attribute starts at particle i
            // while the mesh indices restart at 0.
            mPositionOffsetBuffer.position(i * 16);
            glVertexAttribPointer(offSetSlot, 4, GL_FLOAT, false, 0, mPositionOffsetBuffer);
            glEnableVertexAttribArray(offSetSlot);

            mMotionBuffer.position(i * 16);
            glVertexAttribPointer(motionSlot, 4, GL_FLOAT, false, 0, mMotionBuffer);
            glEnableVertexAttribArray(motionSlot);

            //Draw elements
            mIndicesBuffer.position(0);
            // Six indices per particle, two triangles each.
            glDrawElements(GL_TRIANGLES, 6 * indicesCount, GL_UNSIGNED_SHORT, mIndicesBuffer);
            glFlush();
        }

        // Restores the caller's viewport and the usual alpha blend before the final pass.
        glViewport(defaultViewport[0], defaultViewport[1], defaultViewport[2], defaultViewport[3]);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        // Picks the final target from the render mode; the FBO path clears to opaque black, and
        // the screen path binds the default framebuffer.
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);

            glClearColor( 0f, 0f, 0f, 1f);
            glClear( GL_COLOR_BUFFER_BIT );
        }
        else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }

        RenderThread.setState(0);

        glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        //Bound to all fxState Handler(ex:Uniform set value)
        for (ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        // Bind OES texture for shader if it exists
        for(int texIdx = 0; texIdx < oesNameList.length && texIdx < oesIDList.length; texIdx++){
            attachOESTex(mProgramObject, oesNameList[texIdx], oesIDList[texIdx]);
        }

        // Bind 2D texture for shader if it exists
        for(int texIdx = 0; texIdx < fboNameList.length && texIdx < fboIDList.length; texIdx++){
            attach2DTex(mProgramObject, fboNameList[texIdx], fboIDList[texIdx]);
        }

        // Bind the rendered particle frame
        attach2DTex(mProgramObject, "u_txParticle", mTxParticleFrame[0]);
        glUniformMatrix4fv(glGetUniformLocation(mProgramObject, "u_PMatrix"), 1, false, mProjectionMatrix, 0);
        glUniformMatrix4fv(glGetUniformLocation(mProgramObject, "u_VMatrix"), 1, false, mViewMatrix, 0);
        glUniform1f(glGetUniformLocation(mProgramObject, "u_Fade"), mFade);
        glUniform1f(glGetUniformLocation(mProgramObject, "u_Flash"), mFlash);
        glUniform1f(glGetUniformLocation(mProgramObject, "u_Progress"), mEaseProgress);
        glUniform1f(glGetUniformLocation(mProgramObject, "u_Brightness"), mBrightness);

        // e = (1 - progress)², so the centre moves from the Center parameter at progress 0 to 0.5
        // at progress 1; for example, progress 0.5 and centerX 0.8 give 0.5 + 0.3 * 0.25 = 0.575.
        float e = (1 - mProgress) * (1 - mProgress);
        glUniform2f(glGetUniformLocation(mProgramObject, "u_Center")
                , 0.5f + (mCenterX - 0.5f) * e, 0.5f + (mCenterY - 0.5f) * e);

        int stepDistanceLocation = glGetUniformLocation(mProgramObject, "u_StepDistance");
        int blurRangeLocation = glGetUniformLocation(mProgramObject, "u_BlurRange");
        // Blur grows quadratically to mBlurRange at progress 0.5, holds until 0.75, then falls
        // linearly to 0 at 1; with mBlurRange 40, progress 0.25 gives 10 and progress 0.9 gives
        // 16.
        float blurRange = mProgress < 0.5f
                ? mBlurRange * (mProgress / 0.5f) * (mProgress / 0.5f)
                : mBlurRange * Math.min((1 - mProgress) * 4, 1);

        // The sample count is capped at 20; larger ranges widen the step so that 20 samples still
        // span the range, for example 40 gives a step of 2 / viewHeight.
        if(blurRange > 20f) {
            glUniform1f(stepDistanceLocation, (1f / mViewHeight * blurRange) / 20f);
            glUniform1i(blurRangeLocation, 20);
        }
        else {
            // At 20 or below, the step is one pixel of view height and the count is the range
            // truncated to an int.
            glUniform1f(stepDistanceLocation, 1f / mViewHeight);
            glUniform1i(blurRangeLocation, (int)blurRange);
        }


        for (GLShape shape : mGLShapeList) {
            shape.draw(mProgramObject, renderToFBO);
            RenderThread.checkGlError("draw shape:");
        }
    }

    @Override
    public void init(Map<String, Object> valuePiper) {
        super.init(valuePiper);

        if (mColorProgramObject == -1) {
            // Each program is built only while its id is still -1, so repeated init() calls reuse
            // it.
            mColorProgramObject = buildProgram("vertexColor", "fragmentColor");
        }

        if (mParticleProgramObject == -1) {
            mParticleProgramObject = buildProgram("vertexParticle", "fragmentParticle");
        }

        // Sentinel values make the first prepare() see changed parameters, build the particle
        // buffers and run the recolour pass.
        mItemCount = 0;
        mHueOffset = Float.NaN;
        mRotateX = -1;
        mRotateZ = -1;
        mMoveDistance = -1;

        // The longer side's ratio goes on its own axis and the other axis stays 1; for example,
        // 1920x1080 gives X ≈ 1.78 and Y = 1.
        mViewAspectRatioX = 1f;
        mViewAspectRatioY = 1f;

        if (mViewWidth > mViewHeight) {
            mViewAspectRatioX = mViewWidth / (float)mViewHeight;
        }
        else {
            mViewAspectRatioY = mViewHeight / (float)mViewWidth;
        }

        // The camera distance is twice the shorter side, for example 2160 for 1080.
        mEyeZ = Math.min(mViewWidth, mViewHeight) * 2;
        mDistributionRange = -1;
        // The camera sits on +z, looks at the origin, and has +y up.
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, mEyeZ, 0f, 0f, 0f, 0f, 1f, 0f);

        float transMatrixTmp[] = new float[16];
        Matrix.setIdentityM(transMatrixTmp, 0);
        // Scales the shape to half the view size, so a unit quad spans the whole view in pixels at
        // z = 0.
        Matrix.scaleM(transMatrixTmp, 0, mViewWidth * 0.5f, mViewHeight * 0.5f, 1.0f);
        mGLShapeList.get(0).resetVertices();
        mGLShapeList.get(0).modifyVertices(transMatrixTmp);

        float widthAspect = (float)mViewWidth / mViewHeight;
        // Vertical field of view in degrees: 2 * atan(half height / eye distance)
        float angle = (float)Math.atan(mViewHeight * 0.5f / mEyeZ) * (float)(360 / Math.PI);
        // With this field of view, the z = 0 plane exactly fills the view height, and a far plane
        // of eyeZ + 1 keeps it inside the frustum; for height 1080 and eyeZ 2160, atan(0.25) ≈
        // 14.04 degrees, giving a field of view of about 28.07 degrees.
        Matrix.perspectiveM(mProjectionMatrix, 0, angle, widthAspect, 0.1f, mEyeZ + 1);

        Matrix.setIdentityM(mRevYMatrix, 0);
        // Element 5 of a column-major 4x4 matrix is the y scale.
        mRevYMatrix[05] = -1;

        if(m_OffScrFBO[0] == -1) {
            glGenFramebuffers( 1, m_OffScrFBO, 0 );
        }

        //Initialize Particle Frame Texture------------------------
        if(mTxParticleFrame[0] > 0) {
            glDeleteTextures(1, mTxParticleFrame, 0);
            mTxParticleFrame[0] = -1;
        }

        glGenTextures( 1, mTxParticleFrame, 0 );
        glBindTexture( GL_TEXTURE_2D, mTxParticleFrame[0] );
        glTexImage2D( GL_TEXTURE_2D, 0, GL_RGBA, mViewWidth, mViewHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_MIRRORED_REPEAT );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_MIRRORED_REPEAT );
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        //---------------------------------------------------------

        //Initialize Particle Source Texture-----------------------
        if (mTxParticleSrc[0] == -1) {
            InputStream inputStream = null;
            Bitmap bitmap = null;
            byte[] buffer;
            String assetPath = mGLFX.getFilePath() + "/particle" + ".png";
            try {
                inputStream = mGLFX.getResources().getAssets().open(assetPath);
                int len = inputStream.available();
                buffer =  new byte[len];
                inputStream.read(buffer, 0, len);
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                Log.e(DEBUG_TAG, e.toString());
                buffer = null;
            }
            finally {
                IoUtils.closeQuietly(inputStream);
            }

            if (buffer != null) {
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            }
            if (bitmap != null) {
                mTxParticleSrcWidth = bitmap.getWidth();
                mTxParticleSrcHeight = bitmap.getHeight();

                // Sized from the bitmap's byte count so that copyPixelsToBuffer has room for every
                // pixel.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
                byteBuffer.position(0);
                bitmap.copyPixelsToBuffer(byteBuffer);
                byteBuffer.position(0);

                glGenTextures( 1, mTxParticle, 0 );
                glBindTexture( GL_TEXTURE_2D, mTxParticle[0] );
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE );
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE );
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                // Storage is allocated without data; the colour pass fills it.
                glTexImage2D( GL_TEXTURE_2D, 0, GL_RGBA, mTxParticleSrcWidth, mTxParticleSrcHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

                glGenTextures( 1, mTxParticleSrc, 0 );
                glBindTexture( GL_TEXTURE_2D, mTxParticleSrc[0] );
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE );
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE );
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                glTexImage2D( GL_TEXTURE_2D, 0, GL_RGBA, mTxParticleSrcWidth, mTxParticleSrcHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, byteBuffer);
            }
        //---------------------------------------------------------

            //Initialize Particle mesh data----------------------------
            float halfWidth = 1;
            float halfHeight = 1;

            mPosBuffer = ByteBuffer.allocateDirect(64)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mPosBuffer.position(0);
            float posBufferData[] = {
                    -1.0f, 1.0f, 0.0f, 0.0f, // Position row
                    -1.0f,  -1.0f, 0.0f, 1.0f, // Position row
                    1.0f, -1.0f, 1.0f, 1.0f, // Position row
                    1.0f,  1.0f, 1.0f, 0.0f // Position row
            };
            mPosBuffer.put(posBufferData, 0, posBufferData.length);

            // The sheet is treated as one row of frames about as wide as it is tall; for example,
            // 512x128 gives 4 frames, each 0.25 wide.
            int horizontalCount = (int)((float) mTxParticleSrcWidth / mTxParticleSrcHeight + 0.5f);
            float xInterval = 1f / horizontalCount;

            float vertexArray[] = new float[ITEMS_PER_DRAW * 4 * 2];
            float txCoordArray[] = new float[ITEMS_PER_DRAW * 4 * 2];
            short indicesArray[] = new short[ITEMS_PER_DRAW * 3 * 2];
            for (int i = 0; i < ITEMS_PER_DRAW; i++) {
                int vertexIndex = i * 4 * 2;
                vertexArray[vertexIndex] = -halfWidth;        // Position row
                vertexArray[vertexIndex + 1] = halfHeight;
                vertexArray[vertexIndex + 2] = -halfWidth;        // Position row
                vertexArray[vertexIndex + 3] = -halfHeight;
                vertexArray[vertexIndex + 4] = halfWidth;        // Position row
                vertexArray[vertexIndex + 5] = -halfHeight;
                vertexArray[vertexIndex + 6] = halfWidth;        // Position row
                vertexArray[vertexIndex + 7] = halfHeight;

                int txCoordIndex = i * 4 * 2;
                // Quad i shows frame i % horizontalCount, with corners in the order top-left,
                // bottom-left, bottom-right, top-right to match the vertices; because batches
                // reuse these 50 quads, particle k shows frame (k % 50) % horizontalCount.
                txCoordArray[txCoordIndex] = txCoordArray[txCoordIndex + 2] = (i % horizontalCount) * xInterval;
                txCoordArray[txCoordIndex + 1] = 0f;
                txCoordArray[txCoordIndex + 3] = 1f;
                txCoordArray[txCoordIndex + 4] = txCoordArray[txCoordIndex] + xInterval;
                txCoordArray[txCoordIndex + 5] = 1f;
                txCoordArray[txCoordIndex + 6] = txCoordArray[txCoordIndex] + xInterval;
                txCoordArray[txCoordIndex + 7] = 0f;

                int intIndex = i * 3 * 2;
                int offSet = i * 4;
                // Two triangles (0,1,2) and (2,3,0), offset by 4 vertices per quad.
                indicesArray[intIndex] = indicesArray[intIndex + 5] = (short) (0 + offSet);
                indicesArray[intIndex + 1] = (short) (1 + offSet);
                indicesArray[intIndex + 2] = indicesArray[intIndex + 3] = (short) (2 + offSet);
                indicesArray[intIndex + 4] = (short) (3 + offSet);
            }

            mVertexBuffer = ByteBuffer.allocateDirect(4 * vertexArray.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mVertexBuffer.position(0);
            mVertexBuffer.put(vertexArray, 0, vertexArray.length);

            mTxCoordBuffer = ByteBuffer.allocateDirect(4 * txCoordArray.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTxCoordBuffer.position(0);
            mTxCoordBuffer.put(txCoordArray, 0, txCoordArray.length);

            mIndicesBuffer = ByteBuffer.allocateDirect(2 * indicesArray.length).order(ByteOrder.nativeOrder()).asShortBuffer();
            mIndicesBuffer.position(0);
            mIndicesBuffer.put(indicesArray, 0, indicesArray.length);
            //-----------------------------------------------------------
        }
    }

    @Override
    public int loadFragmentShader(String shaderName,  String extraDef){
        String fragCode;
        String codeName = mGLFX.getFilePath();
        fragCode = extraDef;
        if(mExternalOESTexure){
            fragCode += "#define INPUT_IS_OES_TEXTURE" + " \n";
        }

        codeName = codeName.replaceAll(mGLFX.getName(), "ParticlePassThroughBase");
        codeName = codeName + File.separator + shaderName + ".glsl";

        fragCode += AssetCodeCache.loadAssetText(mGLFX.getResources(), codeName);
        int shaderObj = loadShader(GL_FRAGMENT_SHADER, fragCode);
        if(0 == shaderObj){
            android.util.Log.e(DEBUG_TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
        }
        return shaderObj;
    }

    @Override
    public int loadVertexShader(String shaderName,  String extraDef){
        String vertexCode;
        String codeName = mGLFX.getFilePath();
        vertexCode = extraDef;

        codeName = codeName.replaceAll(mGLFX.getName(), "ParticlePassThroughBase");
        codeName = codeName + File.separator + shaderName + ".glsl";

        vertexCode += AssetCodeCache.loadAssetText(mGLFX.getResources(), codeName);
        int shaderObj = loadShader(GL_VERTEX_SHADER, vertexCode);
        if(0 == shaderObj){
            android.util.Log.e(DEBUG_TAG, "loadShaderAndLinkProgram: invalid vertexShaders");
        }
        return shaderObj;
    }

    @Override
    public void prepare(Map<String, Object> valuePiper) {
        super.prepare(valuePiper);

        FloatParam percentageParam, paramBrightness, paramDistributionRange, paramBlurRange, paramRotate;
        FloatParam paramMoveDistance, paramRotateX, paramRotateZ, paramSize;
        IntParam paramDensity;
        PositionParam paramCenter;

        long startTime = (Long)valuePiper.get("startTime");
        long endTime = (Long)valuePiper.get("endTime");
        long trUSec = (Long)valuePiper.get("timeUs");
        float progressStart = (Float)valuePiper.get("progressStart");
        float progressEnd = (Float)valuePiper.get("progressEnd");

        // Maps the time into the progress window; for example, a 0 to 2,000,000 µs clip at 500,000
        // µs gives 0.25, and a window of 0.2 to 0.6 turns that into 0.3.
        mProgress = (float)(trUSec - startTime) / (endTime - startTime);
        mProgress *= progressEnd - progressStart;
        mProgress += progressStart;
        percentageParam =  (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentageParam != null) {
            // The optional percentage parameter rescales the progress with its range and offset.
            mProgress = mProgress * percentageParam.getRange() + percentageParam.getOffset();
        }

        // Stays 0 until progress 0.7, reaches 1 at 0.9, and is then squared; for example, 0.8
        // gives 0.5, then 0.25.
        mEaseProgress = Math.min(Math.max(mProgress - 0.7f, 0.0f) * 5, 1.0f);
        mEaseProgress *= mEaseProgress;

        // Peaks at 1.5 when progress is 0.8 and is 1 outside 0.7 to 0.9; for example, 0.75 gives
        // 0.5, then 1.125.
        mFlash = 1 - Math.min(Math.abs(((mProgress - 0.8f) * 10)), 1);
        mFlash = 1 + mFlash * mFlash * 0.5f;

        // Ramps in over the first sixth and out over the last sixth, then is squared; for example,
        // progress 0.1 gives 0.6, then 0.36.
        mFade = Math.min(mProgress * 6, 1);
        mFade = Math.min((1 - mProgress) * 6, mFade);
        mFade *= mFade;

        paramBrightness =  (FloatParam)mGLFX.getParameter("Brightness");
        mBrightness = paramBrightness.getValue();

        paramDistributionRange =  (FloatParam)mGLFX.getParameter("DistributionRange");
        float distribution = paramDistributionRange.getValue();

        paramBlurRange =  (FloatParam)mGLFX.getParameter("BlurRange");
        mBlurRange = paramBlurRange.getValue();

        paramCenter = (PositionParam) mGLFX.getParameter("Center");
        mCenterX = paramCenter.getX();
        mCenterY = paramCenter.getY();

        paramRotate = (FloatParam) mGLFX.getParameter("Rotate_Global");
        float rotateValue = paramRotate.getValue() * 1.8f;

        // Builds the model matrix: the cloud starts shifted toward Center, with the shift
        // shrinking by (1 - p)² and y reversed; it moves toward the camera by p³ * eyeZ, reaching
        // the eye at p = 1; it turns about z by rotateValue * p degrees; and finally it is
        // pre-multiplied by the y flip.
        Matrix.setIdentityM(mModelMatrix, 0);
        float easeTranslation = 1 - mProgress;
        easeTranslation *= easeTranslation;
        Matrix.translateM(mModelMatrix, 0, mViewWidth * (mCenterX - 0.5f) * easeTranslation
                , mViewHeight * (0.5f - mCenterY) * easeTranslation, mProgress * mProgress * mProgress * mEyeZ);
        Matrix.rotateM(mModelMatrix, 0, rotateValue * mProgress, 0, 0, 1);
        Matrix.multiplyMM(mModelMatrix, 0, mRevYMatrix,0, mModelMatrix, 0);
        // The same angle in radians, negated, for the particle shader.
        mRotateZCorrection = - (float)Math.toRadians(rotateValue * mProgress);

        paramMoveDistance = (FloatParam) mGLFX.getParameter("MoveDistance");
        // Scaled to the shorter side; for example, 1080 with a parameter of 50 gives 1080.
        float moveDistance = Math.min(mViewWidth, mViewHeight) * paramMoveDistance.getValue() * 0.02f;

        paramRotateX = (FloatParam) mGLFX.getParameter("RotateX");
        float rotateX = paramRotateX.getValue() * 0.01f;
        paramRotateZ = (FloatParam) mGLFX.getParameter("RotateZ");
        float rotateZ = paramRotateZ.getValue() * 0.01f;

        paramSize = (FloatParam) mGLFX.getParameter("Size");
        // Size is relative to a 1080-pixel shorter side.
        float size = paramSize.getValue() * 0.5f * Math.min(mViewWidth, mViewHeight) / 1080f;

        paramDensity = (IntParam) mGLFX.getParameter("Density");
        int itemCount = (int)(paramDensity.getValue() * 10f);

        // Particle buffers are rebuilt only when an input differs; after init(), the sentinels 0
        // and -1 force a first rebuild unless the parameters happen to match them.
        if (mItemCount != itemCount
                || mRotateX != rotateX
                || mRotateZ != rotateZ
                || mSize != size
                || mDistributionRange != distribution
                || mMoveDistance != moveDistance) {
            mItemCount = itemCount;
            mRotateX = rotateX;
            mRotateZ = rotateZ;
            mMoveDistance = moveDistance;
            mSize = size;
            mDistributionRange = distribution;
            constructParticleData();
        }

        FloatParam paramHueOffset = (FloatParam) mGLFX.getParameter("HueOffset");
        float hueOffset = paramHueOffset.getValue();
        mUpdateParticleTexture = false;
        // The starting value NaN never equals the parameter, so the first prepare() after init()
        // always runs the recolour pass.
        if (mHueOffset != hueOffset) {
            mUpdateParticleTexture = true;
            mHueOffset = hueOffset;
        }
    }

    @Override
    public void release() {
        super.release();

        if(mTxParticleSrc[0] > 0) {
            glDeleteTextures(1, mTxParticleSrc, 0);
            mTxParticleSrc[0] = -1;
        }

        if(mTxParticle[0] > 0) {
            glDeleteTextures(1, mTxParticle, 0);
            mTxParticle[0] = -1;
        }

        if(mTxParticleFrame[0] > 0) {
            glDeleteTextures(1, mTxParticleFrame, 0);
            mTxParticleFrame[0] = -1;
        }

        if(m_OffScrFBO[0] > 0) {
            glDeleteFramebuffers( 1, m_OffScrFBO, 0 );
            m_OffScrFBO[0] = -1;
        }

        if (mParticleProgramObject > 0) {
            glDeleteProgram(mParticleProgramObject);
            mParticleProgramObject = -1;
        }

        if (mColorProgramObject > 0) {
            glDeleteProgram(mColorProgramObject);
            mColorProgramObject = -1;
        }
    }
}

/*
 * Drives a rotating shader transition purely through uniforms. Each frame, prepare turns the time
 * into a signed distance from the switch point, the moment the percentage parameter's progress
 * reaches 0.5. From that distance it sets a texture index, a mix rate, a sample count and an
 * interleaved table of angle/weight pairs, and it picks one of two programs. drawRenderObj binds
 * the framebuffer, textures and matrices, uploads those values and draws the single cropped shape.
 * init sets the centre, direction and aspect and builds the second "speed-up" program, which
 * release deletes; subclasses change only the centre and direction after init.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class SeamlessRotation_CB_CW extends EffectRenderer
{
    public float mAspectX = 1.0f;
    public float mAspectY = 1.0f;
    /**
     * init overwrites these centre and direction values, and subclass init may overwrite them
     * again, so they hold only before init runs.
     */
    public float mCenterX = 0.5f;
    public float mCenterY = 0.0f;
    public float mDirection = 1.0f;
    public float mMixRate;
    public int mTextureID;

    /**
     * The table is sized once at construction to MAX_SAMPLE_COUNT pairs. Because prepare's sample
     * count peaks at exactly MAX_SAMPLE_COUNT when factor reaches 1, the table does not overflow
     * as long as this value is unchanged.
     */
    public int MAX_SAMPLE_COUNT = 20;
    public int mSampleCount = MAX_SAMPLE_COUNT / 4;
    public float[] mAngleTable = new float[MAX_SAMPLE_COUNT * 2];/* interleaved {angle, weight} */

    /**
     * Stays -1 until init builds it; each prepare then sets mCurProgramObject to this program or
     * to mProgramObject.
     */
    public int mSpeedUpProgramObject = -1;
    public int mCurProgramObject;

    public SeamlessRotation_CB_CW(Map<String, Object> fxArgs)
    {
        super(fxArgs);

        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                   mGLFX.getParameter("cropTop"),
                   mGLFX.getParameter("cropWidth"),
                   mGLFX.getParameter("cropHeight")).build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> renderObjArgs)
    {
        boolean bRenderToFBO = (boolean) renderObjArgs.get("renderToFBO");
        String[] oesNameList = (String[])renderObjArgs.get("oesNameList");
        int[] oesTexIDList = (int[])renderObjArgs.get("oesTexIDList");
        String[] fboNameList = (String[])renderObjArgs.get("fboNameList");
        int[] fboTexIDList = (int[])renderObjArgs.get("fboTexIDList");
        float [] projectionMatrix = (float[])renderObjArgs.get("projectionMatrix");
        float [] viewMatrix = (float[])renderObjArgs.get("viewMatrix");
        String renderMode = (String)renderObjArgs.get("renderMode");

        // Uses the program prepare chose for this frame, so prepare must run before each draw.
        if (mCurProgramObject != -1) {

            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT);
            }
            else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }

            RenderThread.setState(0);

            GLES20.glUseProgram(mCurProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mCurProgramObject);

            for (ParamBinder handler : mHandlerMap.keySet()) {
                handler.bind(mCurProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }

            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                // Each input takes the unit that getNextTextureUnit reports and stores that value
                // plus one through setState, so the OES inputs take lower units than the 2D inputs
                // that follow.
                int state = RenderThread.getNextTextureUnit();
                RenderThread.setState(RenderThread.getNextTextureUnit() + 1);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + state);
                RenderThread.checkGlError("glActiveTexture");

                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexIDList[i]);
                RenderThread.checkGlError("glBindTexture");

                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                        GL10.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                        GL10.GL_LINEAR);
                // External inputs are clamped to the edge, while the 2D inputs below use mirrored
                // repeat, so their lookups outside 0..1 reflect the image.
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,
                        GL10.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,
                        GL10.GL_CLAMP_TO_EDGE);

                int loc = GLES20.glGetUniformLocation(mCurProgramObject, oesNameList[i]);
                RenderThread.checkGlError("glGetUniformLocation");

                GLES20.glUniform1i(loc, state);
                RenderThread.checkGlError("glUniform1i");
            }

            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                int state = RenderThread.getNextTextureUnit();
                RenderThread.setState(RenderThread.getNextTextureUnit() + 1);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + state);
                RenderThread.checkGlError("glActiveTexture:");

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexIDList[i]);
                RenderThread.checkGlError("glBindTexture:");

                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                        GL10.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                        GL10.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                        GLES20.GL_MIRRORED_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                        GLES20.GL_MIRRORED_REPEAT);

                int loc = GLES20.glGetUniformLocation(mCurProgramObject, fboNameList[i]);
                RenderThread.checkGlError("glGetUniformLocation");

                GLES20.glUniform1i(loc, state);
                RenderThread.checkGlError("glUniform1i:");
            }

            int uPMLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");

            GLES20.glUniformMatrix4fv(uPMLoc, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int uVMLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");

            GLES20.glUniformMatrix4fv(uVMLoc, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            int aspectRatioUniLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_AspectRatio");
            GLES20.glUniform2f(aspectRatioUniLoc, mAspectX, mAspectY);

            int centerUniLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_Center");
            GLES20.glUniform2f(centerUniLoc, mCenterX, mCenterY);

            int sampleCountUniLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_SampleCount");
            GLES20.glUniform1i(sampleCountUniLoc, mSampleCount);

            int angleTableUniLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_AngleTable");
            // Only the first mSampleCount vec2 pairs of the interleaved table are sent; pairs past
            // that count are not uploaded.
            GLES20.glUniform2fv(angleTableUniLoc, mSampleCount, mAngleTable, 0);

            int txIndexLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_TxIndex");
            // prepare sets this to 0 before the switch point and 1 from it on.
            GLES20.glUniform1i(txIndexLoc, mTextureID);

            int MixRateLoc = GLES20.glGetUniformLocation(mCurProgramObject, "u_MixRate");
            GLES20.glUniform1f(MixRateLoc, mMixRate);

            mGLShapeList.get(0).draw(mCurProgramObject, bRenderToFBO);

        }
    }

    @Override
    public void init(Map<String, Object> initArgs)
    {
        super.init(initArgs);

        mCenterX = 0.5f;
        mCenterY = 1.0f;
        mDirection = 1.0f;

        mAspectX = 1.0f;
        mAspectY = 1.0f;
        // The longer axis gets long/short and the other stays at 1; for example, 1920x1080 gives
        // mAspectX ≈ 1.778 and mAspectY 1.
        if (mViewWidth > mViewHeight) {
            mAspectX = (float)mViewWidth/mViewHeight;
        } else {
            mAspectY = (float)mViewHeight/mViewWidth;
        }

        // Deletes any program left from an earlier init, so a re-init does not leak it.
        if (mSpeedUpProgramObject > 0) {
            GLES20.glDeleteProgram(mSpeedUpProgramObject);
        }
        mSpeedUpProgramObject = buildProgram("vertex", "fragmentS");
    }

    @Override
    public void prepare(Map<String, Object> prepareArgs)
    {
        super.prepare(prepareArgs);

        long startTime = (Long) prepareArgs.get("startTime");
        long endTime = (Long) prepareArgs.get("endTime");
        long timeUs = (Long) prepareArgs.get("timeUs");

        // Example: 2,500,000 becomes 2,000,000 and 400,000 becomes 600,000. The long arithmetic
        // multiplies before it divides, so truncation happens only once.
        if (prepareArgs.containsKey("thumbnailMode")) {
            // compress time around the 1 s mark in thumbnail mode
            timeUs = (timeUs - 1000000L) * 2/3 + 1000000L;
        }

        // Without the percentage parameter, prepare leaves every frame field as it was.
        FloatParam param = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (param != null) {
            float duration = (float)(endTime - startTime);
            // Solves (t/duration)*range + offset = 0.5 for t. For example, offset 0, range 1 and
            // duration 2,000,000 give 1,000,000, and audVidDiff becomes the signed distance of
            // timeUs from that point.
            long offsetUs = (long)((0.5f - param.getOffset()) * duration / param.getRange());
            long audVidDiff = startTime + offsetUs;

            audVidDiff = timeUs - audVidDiff;
            // The distance is stretched by 600000/duration*offset only when that factor exceeds 1;
            // for example, duration 300,000 and offset 1 double it. This shrinks the real time
            // covered by the ±300,000 windows below.
            audVidDiff = (long)(audVidDiff * Math.max(600000.0f/duration * param.getOffset(),1.0f));

            // The speed-up program is the default, and the other program is used only within
            // 100,000 of the switch.
            mTextureID = (audVidDiff < 0) ? 0 : 1;
            mCurProgramObject = mSpeedUpProgramObject;
            // More than 300,000 before the switch: the first texture, unmixed, with one sample at
            // angle 0 and weight 1.
            if (audVidDiff < -300000L) {
                mMixRate = 0.0f;
                mSampleCount = 1;
                mAngleTable[0] = 0.0f;
                mAngleTable[1] = 1.0f;
            }
            else if (audVidDiff < 0L) {
                // Within 100,000 before the switch, the mix ramps linearly from 0 at -100,000 to
                // 0.5 at the switch.
                if (audVidDiff > -100000L) {
                    mCurProgramObject = mProgramObject;
                    mMixRate = (audVidDiff + 100000L) / 200000.0f;
                }
                else {
                    mMixRate = 0.0f;
                }

                // factor rises from 0 at -300,000 to just under 1 at the switch, then is squared.
                // For example, -150,000 gives 0.25, a startDegree of about -0.153 rad for
                // direction 1, and mSampleCount = 1 + (int)(19*0.25) = 5.
                float factor = (audVidDiff + 300000L) / 300000.0f;
                factor *= factor;

                // start angle in radians, signed by the rotation direction
                float startDegree = -35.0f * factor * (mDirection * 0.017453292f);
                mSampleCount = 1 + (int)((MAX_SAMPLE_COUNT-1) * factor);
                float degree = 0.0f;
                float incDegree = 0.01f * factor;
                int index = 0;
                // Angles start at startDegree and step by 0.01*factor radians, each step 3% larger
                // than the last; the weights are equal and sum to about 1.
                for (int c = 0; c < mSampleCount; c++, index+=2, degree += incDegree, incDegree *= 1.03f) {
                    mAngleTable[index] = startDegree + degree;
                    mAngleTable[index+1] = 1.0f / mSampleCount;
                }
            }
            else if (audVidDiff < 300000L) {
                // After the switch, the mix continues from 0.5 at 0 to 1.0 at 100,000 and then
                // holds at 1.
                if (audVidDiff < 100000L) {
                    mCurProgramObject = mProgramObject;
                    mMixRate = audVidDiff / 200000.0f + 0.5f;
                }
                else {
                    mMixRate = 1.0f;
                }

                // Mirrors the branch above: factor falls from 1 at the switch to near 0 at
                // 300,000, the start angle takes the opposite sign, and the steps are negative.
                // Each step is divided by 1.03, and the first never drops below 0.0025 in size.
                float factor = (300000L - audVidDiff) / 300000.0f;
                factor *= factor;

                float startDegree = 35.0f * factor * (mDirection * 0.017453292f);
                mSampleCount = 1 + (int)((MAX_SAMPLE_COUNT-1) * factor);

                float degree = 0.0f;
                float incDegree = -0.01f * (factor * 0.75f + 0.25f);
                int index = 0;
                for (int c = 0; c < mSampleCount; c++, index+=2, degree += incDegree, incDegree /= 1.03f) {
                    mAngleTable[index] = startDegree + degree;
                    mAngleTable[index+1] = 1.0f / mSampleCount;
                }
            }
            else {
                // From 300,000 after the switch onward: the second texture, fully mixed, with one
                // sample at angle 0 and weight 1.
                mMixRate = 1.0f;
                mSampleCount = 1;
                mAngleTable[0] = 0.0f;
                mAngleTable[1] = 1.0f;
            }
        }
    }

    @Override
    public void release()
    {
        super.release();
        // Resetting to -1 stops a second release, or a later init, from deleting the same program
        // again.
        if (mSpeedUpProgramObject > 0) {
            GLES20.glDeleteProgram(mSpeedUpProgramObject);
            mSpeedUpProgramObject = -1;
        }
    }

}

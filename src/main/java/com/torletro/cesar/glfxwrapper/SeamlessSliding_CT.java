/*
 * Renders a two-input transition in OpenGL ES 2.0 in which the picture slides along a direction
 * while weighted offset samples are passed to a shader. init computes the aspect ratio and a
 * normalized Gaussian weight table, and builds a second shader program from "vertex" and
 * "fragmentS". prepare runs per frame and maps the current time to a signed value `duration` that
 * is zero at the switch point. From it, prepare picks the program, the texture index, the mix rate
 * and the offset/weight pairs. drawRenderObj then binds the target and the textures, uploads those
 * values as uniforms and draws the one cropped shape, so prepare must run before each draw.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.RenderThread;
import gl.render.GLRenderObj;
import gl.render.GLShape;

import java.util.Map;

/**
 * Subclasses reuse all of this and only replace the direction after calling init.
 */
public class SeamlessSliding_CT extends EffectRenderer {
    /**
     * init stores the ratio of the longer view side to the shorter one in one of these two fields
     * and leaves the other at 1. For example, a 1920x1080 view gives mAspectX ≈ 1.778 and mAspectY
     * = 1.
     */
    public float mAspectX;
    public float mAspectY;

    /**
     * Uploaded as u_Direction. The constructor's (0, 1) is replaced by init with (0, -1.2), and
     * subclasses replace it again after super.init.
     */
    public float mDirectionX;
    public float mDirectionY;

    /**
     * Number of (offset, weight) pairs uploaded from mDistanceTable. prepare sets it to 1 or to
     * SAMPLE_COUNT, and it must not exceed SAMPLE_COUNT because the table holds SAMPLE_COUNT
     * pairs.
     */
    public int mSampleCount;
    public float mMixRate;
    /**
     * Uploaded as u_TxIndex. prepare sets it to 0 while duration is negative and to 1 from zero
     * onward.
     */
    public int mTextureID;

    /**
     * Sizes both arrays below when the object is built, so changing it afterwards does not resize
     * them.
     */
    public int SAMPLE_COUNT = 30;
    public float mStepDistance = 0.007f;

    /**
     * Interleaved pairs: even indices hold a sample offset and odd indices hold that sample's
     * Gaussian weight.
     */
    public float[] mDistanceTable = new float[SAMPLE_COUNT * 2];
    public float[] mGaussianArray = new float[SAMPLE_COUNT];

    /**
     * Chosen on each prepare, either mSpeedUpProgramObject or the inherited mProgramObject, and
     * used for every GL call in drawRenderObj.
     */
    public int mCurProgramObject;
    /**
     * -1 marks "not built". init deletes an earlier program before building a new one, and release
     * deletes it and resets the field to -1.
     */
    public int mSpeedUpProgramObject = -1;

    public SeamlessSliding_CT(Map<String, Object> map) {
        super(map);

        mDirectionX = 0.0f;
        mDirectionY = 1.0f;

        mAspectX = 1.0f;
        mAspectY = 1.0f;

        mSampleCount = 5;

        // drawRenderObj always draws element 0, which is this shape cropped by the four crop
        // parameters.
        GLShape shape = new GLShape.ShapeBuilder()
        .setCrop(mGLFX.getParameter("cropLeft"),
                 mGLFX.getParameter("cropTop"),
                 mGLFX.getParameter("cropWidth"),
                 mGLFX.getParameter("cropHeight")).build();
        mGLShapeList.add(shape);
    }

    @Override
    public void drawRenderObj(Map<String, Object> map) {
        // A missing "renderToFBO" throws on unboxing, and null name or ID arrays throw when their
        // length is read below.
        boolean renderToFBO = (Boolean)map.get("renderToFBO");
        String[] oesNameList = (String[])map.get("oesNameList");
        int[]    oesTexIDList = (int[])map.get("oesTexIDList");
        String[] fboNameList = (String[])map.get("fboNameList");
        int[]    fboTexIDList = (int[])map.get("fboTexIDList");
        float[]  projectionMatrix = (float[])map.get("projectionMatrix");
        float[]  viewMatrix = (float[])map.get("viewMatrix");
        String renderMode = (String)map.get("renderMode");


        // Every GL call below goes to the program that prepare last selected.
        if (mCurProgramObject != -1) {
            // A renderMode that matches neither constant leaves whatever framebuffer is currently
            // bound.
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }else if(renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }
            // Texture units are handed out in sequence from 0, external (OES) inputs first and
            // then FBO inputs. For example, two OES inputs and one FBO input get units 0, 1 and 2,
            // and each sampler uniform receives its unit number.
            RenderThread.setNextTextureUnit(0);
            GLES20.glUseProgram(mCurProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mCurProgramObject);
            for (ParamBinder handler : mHandlerMap.keySet()) {
                handler.bind(mCurProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            // Runs over the shorter of the name and ID arrays, so extra entries in the longer one
            // are ignored.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                int texID = RenderThread.getNextTextureUnit();
                RenderThread.setNextTextureUnit(RenderThread.getNextTextureUnit()+1);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texID);
                RenderThread.checkGlError("glActiveTexture");

                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        oesTexIDList[i]);
                RenderThread.checkGlError("glBindTexture");

                // Set filtering and wrapping
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

                int uTextureUnitLocation = GLES20.glGetUniformLocation(mCurProgramObject, oesNameList[i]);
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniform1i(uTextureUnitLocation, texID);
                RenderThread.checkGlError("glUniform1i");
            }

            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; ++i) {
                int texID = RenderThread.getNextTextureUnit();
                RenderThread.setNextTextureUnit(RenderThread.getNextTextureUnit()+1);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texID);
                RenderThread.checkGlError("glActiveTexture:");
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                            fboTexIDList[i]);

                RenderThread.checkGlError("glBindTexture:");
                // Set filtering and wrapping
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // With mirrored repeat, FBO textures sampled outside [0,1] read a reflected image
                // instead of the clamped edge that the OES inputs use.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);

                int uTextureUnitLocation = GLES20.glGetUniformLocation(mCurProgramObject, fboNameList[i]);
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniform1i(uTextureUnitLocation, texID);
                RenderThread.checkGlError("glUniform1i:");
            }

            // uPMatrix
            int uPMatrixLocation = GLES20.glGetUniformLocation(mCurProgramObject,
                    "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uPMatrixLocation, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            // uVMatrix
            int uVMatrixLocation = GLES20.glGetUniformLocation(mCurProgramObject,
                    "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uVMatrixLocation, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            // Uniform locations are looked up by name on every draw because the program can change
            // between frames.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(mCurProgramObject, "u_AspectRatio"),
                    mAspectX, mAspectY);
            GLES20.glUniform2f(GLES20.glGetUniformLocation(mCurProgramObject, "u_Direction"),
                    mDirectionX, mDirectionY);

            GLES20.glUniform1i(GLES20.glGetUniformLocation(mCurProgramObject, "u_SampleCount"), mSampleCount);
            // Uploads only the first mSampleCount vec2 pairs, that is 2 * mSampleCount floats of
            // the table.
            GLES20.glUniform2fv(GLES20.glGetUniformLocation(mCurProgramObject, "u_Distance"), mSampleCount, mDistanceTable, 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mCurProgramObject, "u_TxIndex"), mTextureID);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(mCurProgramObject, "u_MixRate"), mMixRate);
            mGLShapeList.get(0).draw(mCurProgramObject, renderToFBO);
        }
    }

    @Override
    public void init(Map<String, Object> map) {
        super.init(map);


        // Direction for this class. Subclasses overwrite it after this call returns.
        mDirectionX = 0.0f;
        mDirectionY = -1.2f;


        mAspectX = 1.0f;
        mAspectY = 1.0f;

        // A square view takes the else branch, which leaves both values at 1.
        if (mViewWidth > mViewHeight) {
            mAspectX = (float)mViewWidth / mViewHeight;
        } else {
            mAspectY = (float)mViewHeight / mViewWidth;
        }

        float sum, theta;
        if (SAMPLE_COUNT >= 2) {
            sum = 0.0f;
            // With SAMPLE_COUNT = 30, theta is 14.5 and sigma2 is 210.25. The weight at i = 29 is
            // exp(-841 / 420.5) = exp(-2) ≈ 0.135 of the weight at i = 0, so the weights fall off
            // toward the last sample.
            theta = (float)(SAMPLE_COUNT - 1) / 2.0f;
            double sigma2 = theta * theta;
            for (int i = 0; i < SAMPLE_COUNT; ++i) {
                // 6.2831853 is 2π. The leading factor cancels in the normalization below, which
                // makes the weights sum to 1.
                mGaussianArray[i] = (float) (1.0f / Math.sqrt(6.2831853 * sigma2) * Math.exp(-(float) (i * i) / (2.0f * sigma2)));
                sum += mGaussianArray[i];
            }
            // normalize
            for (int i = 0; i < SAMPLE_COUNT; ++i)
                mGaussianArray[i] /= sum;
        } else {
            mGaussianArray[0] = 1.0f;
        }
        // Deleting the old program first keeps a repeated init from leaving the earlier program
        // allocated.
        if (mSpeedUpProgramObject > 0) {
            GLES20.glDeleteProgram(mSpeedUpProgramObject);
        }
        mSpeedUpProgramObject = buildProgram("vertex", "fragmentS");
    }

    @Override
    public void prepare(Map<String, Object> map) {
        super.prepare(map);

        long startTime = (Long)map.get("startTime");
        long endTime = (Long)map.get("endTime");
        long timeUs = (Long)map.get("timeUs");
        if (map.containsKey("thumbnailMode")) {
            // In thumbnail mode, time is compressed toward 1000000 by a factor of 2/3. For
            // example, 2500000 becomes 2000000 and 1000000 stays the same; long division truncates
            // toward zero.
            timeUs = (timeUs - 1000000L) * 2L / 3L + 1000000L;
        }
        // If this parameter is absent, prepare changes nothing, and the draw reuses the previous
        // frame's values.
        FloatParam percentage = (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentage != null) {
            long totalDuration = (endTime - startTime);
            final float mStartOffset = 0.5f;
            // Shifts time so that duration is zero at a point set by the parameter. For example,
            // with startTime 0, endTime 2000000, offset 0.3 and range 1, the subtracted term is
            // 400000, so the zero point falls at timeUs = 400000.
            long projectTimeUs = timeUs - (startTime + (long)(totalDuration * (mStartOffset - percentage.getOffset()) / percentage.getRange()));
            float default_percent = percentage.getOffset();
            // A stretch factor that is never below 1. With a total of 2000000 and offset 0.5 it is
            // 0.15, so the ratio stays 1; with a total of 200000 it is 1.5, so times around zero
            // are scaled up by 1.5.
            float speedOffet = 600000.0f / (float)totalDuration * default_percent;
            float speedRatio = Math.max(speedOffet, 1.0f);
            long duration = (long)(projectTimeUs * speedRatio);

            float x = 0.0f;
            float xStep = 0.0f;
            float alpha = 0.0f;
            float beta = 0.0f;
            float deltaTime = 0.0f;
            float deltaStep = 0.7f;

            if (duration < 0L) {
                mTextureID = 0;
            } else {
                mTextureID = 1;
            }
            // The alternate program is the default. Only within 100000 of the zero point, on
            // either side, does the inherited mProgramObject replace it.
            mCurProgramObject = mSpeedUpProgramObject;


            // Four phases: below -300000 a single sample with mix 0; from -300000 up to 0 the
            // lead-in; from 0 up to 300000 the lead-out; from 300000 on a single sample with mix
            // 1.
            if (duration < -300000L) {//before exact begin
                mMixRate = 0.0f;
                mSampleCount = 1;
                mDistanceTable[0] = 0.0f;
                mDistanceTable[1] = 1.0f;
            } else if (duration < 0L) {
                if (duration > -100000L) {
                    mCurProgramObject = mProgramObject;
                    // Mix rises from 0 at -100000 to just under 0.5 near 0, and 264 continues it
                    // from 0.5 up to nearly 1 at 100000. For example, -50000 gives 0.25 and 50000
                    // gives 0.75.
                    mMixRate = (duration + 100000L) / 200000.0f;
                } else {
                    mMixRate = 0.0f;
                }

                // deltaTime goes from 0 at -300000 to 1 at 0. At -150000 it is 0.5, which gives
                // xStep = -0.007 * 0.25 = -0.00175 and alpha = 0.125.
                deltaTime =  (duration + 300000L) / 300000.0f;
                xStep = -mStepDistance * (deltaTime*deltaTime);

                alpha = 0.5f * deltaTime*deltaTime;

                mSampleCount = SAMPLE_COUNT;
                int m = 0;
                // Offsets start at alpha and step negatively, and each step is 5% larger than the
                // previous one. Each offset is paired with the i-th Gaussian weight, so the
                // largest weight goes to the first offset.
                for (int i = 0 ; i < mSampleCount; ++i) {
                    mDistanceTable[m++] = (x+alpha);
                    mDistanceTable[m++] = (mGaussianArray[i]);
                    x += (xStep);
                    xStep *= 1.05f;
                }
            } else if (duration < 300000L) {
                if (duration < 100000L) {
                    mCurProgramObject = mProgramObject;
                    mMixRate = 0.5f + duration / 200000.0f;
                } else {
                    mMixRate = 1.0f;
                }

                // deltaTime goes from 1 at 0 down toward 0 at 300000. At 0, xStep is -0.007 and
                // beta is -0.5, against alpha ≈ 0.5 just before zero.
                deltaTime = (300000L - duration) / 300000.0f;
                xStep = -mStepDistance * (0.3f + deltaTime*deltaTime*deltaStep);

                beta = -0.5f * deltaTime*deltaTime;

                mSampleCount =SAMPLE_COUNT;
                int m = 0;
                // Here each step is 1.05 times smaller than the last, so the offsets bunch
                // together as they move away from beta.
                for (int i = 0 ; i < mSampleCount; ++i) {
                    mDistanceTable[m++] = (x+beta);
                    mDistanceTable[m++] = (mGaussianArray[i]);
                    x += (xStep);
                    xStep /= 1.05f;
                }
            } else {
                // Past the lead-out only one sample is used, with offset 0 and weight 1.
                mMixRate = 1.0f;
                mSampleCount = 1;
                mDistanceTable[0] = 0.0f;
                mDistanceTable[1] = 1.0f;
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // Deleting the program and setting the field to -1 keeps a later init or release from
        // deleting the same handle twice.
        if (mSpeedUpProgramObject > 0) {
            GLES20.glDeleteProgram(mSpeedUpProgramObject);
            mSpeedUpProgramObject = -1;
        }
    }
}

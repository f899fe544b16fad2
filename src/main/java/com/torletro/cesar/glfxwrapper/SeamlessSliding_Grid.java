/*
 * Renders a transition in OpenGL ES 2.0 that drives three staggered bands, each a slide with
 * weighted offset samples. It uses the same timing model as the single-direction variant, but
 * prepare shifts the time by +100000, 0 and -100000 and computes a mix rate, a sample count and a
 * block of offset/weight pairs for each band. init sets the aspect ratio, a Gaussian weight table,
 * the center and scale values, and a fixed table of nine vec3 values. drawRenderObj always uses
 * the inherited mProgramObject, uploads all three bands' arrays together with these constants, and
 * draws the one cropped shape. prepare must run before each draw so the arrays match the frame
 * time.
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
 * Unlike the single-direction classes, this class builds no extra program and has no texture
 * index.
 */
public class SeamlessSliding_Grid extends EffectRenderer {
    public float mAspectX;
    public float mAspectY;

    /**
     * One sample count per band, uploaded together as an int[3] uniform.
     */
    public int[] mSampleCount;
    /**
     * One mix rate per band, each between 0 and 1 after prepare.
     */
    public float[] mMixRate;

    /**
     * init replaces these starting values with 1.2. The shader receives their reciprocals.
     */
    public float mCentralScaleX = 1.5f;
    public float mCentralScaleY = 1.5f;
    /**
     * init replaces these starting values with 0.5 before any draw.
     */
    public float mCenterX = 0.35f;
    public float mCenterY = 0.35f;

    /**
     * SAMPLE_COUNT sets the sizes of the arrays below when the object is built, so changing it
     * later does not resize them.
     */
    public int SAMPLE_COUNT = 20;
    public float mStepDistance = 0.005f;
    /**
     * Three blocks of SAMPLE_COUNT interleaved (offset, weight) pairs. With SAMPLE_COUNT = 20,
     * block k starts at float index 0, 40 or 80.
     */
    public float[] mDistanceTable = new float[SAMPLE_COUNT*2*3];
    public float[] mGaussianArray = new float[SAMPLE_COUNT];
    /**
     * 27 floats uploaded as nine vec3 values under u_GridInfo.
     */
    public float[] mGridInfoTable = new float[9*3];

    public SeamlessSliding_Grid(Map<String, Object> map) {
        super(map);

        mAspectX = 1.0f;
        mAspectY = 1.0f;

        mSampleCount = new int[]{5, 5, 5};
        mMixRate = new float[]{0.0f, 0.0f, 0.0f};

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

        // Uses the inherited program directly. Nothing in this class switches programs per frame.
        if (mProgramObject != -1){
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
            // Texture units are handed out from 0, OES inputs first and then FBO inputs. For
            // example, one of each gets units 0 and 1.
            RenderThread.setNextTextureUnit(0);
            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
            for (ParamBinder handler : mHandlerMap.keySet()) {
                handler.bind(mProgramObject);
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

                int uTextureUnitLocation = GLES20.glGetUniformLocation(mProgramObject, oesNameList[i]);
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

                int uTextureUnitLocation = GLES20.glGetUniformLocation(mProgramObject, fboNameList[i]);
                RenderThread.checkGlError("glGetUniformLocation");
                GLES20.glUniform1i(uTextureUnitLocation, texID);
                RenderThread.checkGlError("glUniform1i:");
            }

            // uPMatrix
            int uPMatrixLocation = GLES20.glGetUniformLocation(mProgramObject,
                    "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uPMatrixLocation, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            // uVMatrix
            int uVMatrixLocation = GLES20.glGetUniformLocation(mProgramObject,
                    "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uVMatrixLocation, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "u_AspectRatio"),
                    mAspectX, mAspectY);

            GLES20.glUniform3fv(GLES20.glGetUniformLocation(mProgramObject, "u_GridInfo"), 9, mGridInfoTable, 0);
            GLES20.glUniform1iv(GLES20.glGetUniformLocation(mProgramObject, "u_SampleCount"), 3, mSampleCount,0);
            // Always uploads all 60 pairs, whatever the per-band counts are. In a band reduced to
            // one sample, the pairs after the first keep the values an earlier prepare wrote, or
            // zeros if none did.
            GLES20.glUniform2fv(GLES20.glGetUniformLocation(mProgramObject, "u_Distance"), SAMPLE_COUNT*3, mDistanceTable, 0);

            GLES20.glUniform1fv(GLES20.glGetUniformLocation(mProgramObject, "u_MixRate"), 3, mMixRate, 0);
            GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "u_Center"),mCenterX, mCenterY);
            // Sends the reciprocal of each scale, so init's 1.2 arrives as about 0.833.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "u_CentralScale"), 1.0f/mCentralScaleX, 1.0f/mCentralScaleY);

            mGLShapeList.get(0).draw(mProgramObject, renderToFBO);
        }
    }

    @Override
    public void init(Map<String, Object> map) {
        super.init(map);

        mAspectX = 1.0f;
        mAspectY = 1.0f;
        // A square view takes the else branch, which leaves both values at 1.
        if (mViewWidth > mViewHeight) {
            mAspectX = (float)mViewWidth / mViewHeight;
        } else {
            mAspectY = (float)mViewHeight / mViewWidth;
        }
        float sum;
        if (SAMPLE_COUNT >= 2) {
            sum = 0.0f;
            // With SAMPLE_COUNT = 20, theta is 9.5 and sigma2 is 90.25. The weight at i = 19 is
            // exp(-361 / 180.5) = exp(-2) ≈ 0.135 of the first weight, and the normalization below
            // makes the weights sum to 1.
            float theta = (SAMPLE_COUNT - 1) / 2.0f;
            double sigma2 = theta * theta;
            for (int i = 0; i < SAMPLE_COUNT; ++i) {
                // 6.2831853 is 2π. The leading factor cancels when the weights are normalized.
                mGaussianArray[i] = (float) (1.0f / Math.sqrt(6.2831853 * sigma2) * Math.exp(-(float) (i * i) / (2.0f * sigma2)));
                sum += mGaussianArray[i];
            }
            // normalize
            for (int i = 0; i < SAMPLE_COUNT; ++i)
                mGaussianArray[i] /= sum;
        } else {
            mGaussianArray[0] = 1.0f;
        }

        mCentralScaleX = 1.2f;
        mCentralScaleY = 1.2f;
        mCenterX = 0.5f;
        mCenterY = 0.5f;
        // Three groups of three triples, one group per index range 0-8, 9-17 and 18-26. In each
        // group the first components are 1 and the third components run 0, 1, 2. The second
        // components are -0.3, -0.6, -0.9 in the first group, 0 in the second and +0.3, +0.6, +0.9
        // in the third.
        mGridInfoTable[0] = 1.0f;
        mGridInfoTable[1] = -0.3f;
        mGridInfoTable[2] = 0.0f;
        mGridInfoTable[3] = 1.0f;
        mGridInfoTable[4] = -0.6f;
        mGridInfoTable[5] = 1.0f;
        mGridInfoTable[6] = 1.0f;
        mGridInfoTable[7] = -0.9f;
        mGridInfoTable[8] = 2.0f;

        mGridInfoTable[9] = 1.0f;
        mGridInfoTable[10] = 0.0f;
        mGridInfoTable[11] = 0.0f;
        mGridInfoTable[12] = 1.0f;
        mGridInfoTable[13] = 0.0f;
        mGridInfoTable[14] = 1.0f;
        mGridInfoTable[15] = 1.0f;
        mGridInfoTable[16] = 0.0f;
        mGridInfoTable[17] = 2.0f;

        mGridInfoTable[18] = 1.0f;
        mGridInfoTable[19] = 0.3f;
        mGridInfoTable[20] = 0.0f;
        mGridInfoTable[21] = 1.0f;
        mGridInfoTable[22] = 0.6f;
        mGridInfoTable[23] = 1.0f;
        mGridInfoTable[24] = 1.0f;
        mGridInfoTable[25] = 0.9f;
        mGridInfoTable[26] = 2.0f;
    }

    @Override
    public void prepare(Map<String, Object> map) {
        super.prepare(map);

        long startTime = (Long)map.get("startTime");
        long endTime = (Long)map.get("endTime");
        long timeUs = (Long)map.get("timeUs");
        if (map.containsKey("thumbnailMode")) {
            // In thumbnail mode, time is compressed toward 1000000 by a factor of 2/3. For
            // example, 2500000 becomes 2000000; long division truncates toward zero.
            timeUs = (timeUs - 1000000L) * 2L / 3L + 1000000L;
        }
        FloatParam percentage = (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");

        // Without this parameter, the arrays keep their previous values.
        if (percentage == null) {
            return;
        }
        long totalDuration = endTime - startTime;
        final float mStartOffset = 0.5f;
        // The zero point of duration is shifted by the parameter. For example, with startTime 0, a
        // total of 2000000, offset 0.3 and range 1, duration is zero at timeUs = 400000.
        long projectTimeUs = timeUs - (startTime + (long)(totalDuration * (mStartOffset - percentage.getOffset()) / percentage.getRange()));
        float default_percent = percentage.getOffset();
        // A stretch factor that is never below 1. It exceeds 1 only when 600000 * offset is larger
        // than the total duration.
        float speedOffet = 600000.0f / (float)totalDuration * default_percent;
        float speedRatio = Math.max(speedOffet, 1.0f);
        long duration = (long)(projectTimeUs * speedRatio);
        // Band 0 is 100000 ahead of band 1 and band 2 is 100000 behind. For example, duration
        // 50000 gives 150000, 50000 and -50000, and so mix rates of 1, 0.75 and 0.25.
        long[] durations = {duration + 100000L, duration, duration - 100000L};

        for (int k = 0; k < 3; ++k) {
            float x = 0.0f;
            float xStep = 0.0f;
            float alpha = 0.0f;
            float beta;
            float deltaTime;
            float deltaStep = 0.7f;
            // Start of band k's block in mDistanceTable. m then advances two floats per sample
            // within that block only.
            int m = SAMPLE_COUNT*2*k;

            // Same four phases as the single-direction variant, judged on each band's shifted
            // time.
            if (durations[k] < -300000L) {//before exact begin
                mMixRate[k] = 0.0f;
                mSampleCount[k] = 1;
                mDistanceTable[m++] = 0.0f;
                mDistanceTable[m++] = 1.0f;
            } else if (durations[k] < 0L) {
                if (durations[k] > -100000L) {
                    mMixRate[k] = (durations[k] + 100000L) / 200000.0f;
                } else {
                    mMixRate[k] = 0.0f;
                }

                // deltaTime goes from 0 at -300000 to 1 at 0. At -150000, xStep = -0.005 * 0.25 =
                // -0.00125 and alpha = 0.125, and each later step is 5% larger.
                deltaTime =  (durations[k] + 300000L) / 300000.0f;
                xStep = -mStepDistance * (deltaTime*deltaTime);
                alpha = 0.5f * deltaTime*deltaTime;

                mSampleCount[k] = SAMPLE_COUNT;
                for (int i = 0 ; i < mSampleCount[k]; ++i) {
                    mDistanceTable[m++] = (x+alpha);
                    mDistanceTable[m++] = (mGaussianArray[i]);
                    x += (xStep);
                    xStep *= 1.05f;
                }
            } else if (durations[k] < 300000L) {
                if (durations[k] < 100000L) {
                    mMixRate[k] = 0.5f + durations[k] / 200000.0f;
                } else {
                    mMixRate[k] = 1.0f;
                }

                // deltaTime goes from 1 at 0 toward 0 at 300000. At 0, xStep = -0.005 and beta =
                // -0.5, and each later step shrinks by a factor of 1.05.
                deltaTime = (300000L - durations[k]) / 300000.0f;
                xStep = -mStepDistance * (0.3f + deltaTime*deltaTime*deltaStep);
                beta = -0.5f * deltaTime*deltaTime;

                mSampleCount[k] = SAMPLE_COUNT;
                for (int i = 0 ; i < mSampleCount[k]; ++i) {
                    mDistanceTable[m++] = (x+beta);
                    mDistanceTable[m++] = (mGaussianArray[i]);
                    x += (xStep);
                    xStep /= 1.05f;
                }
            } else {
                // After the lead-out a band keeps one sample with offset 0 and weight 1, and mix
                // 1.
                mMixRate[k] = 1.0f;
                mSampleCount[k] = 1;
                mDistanceTable[m++] = 0.0f;
                mDistanceTable[m++] = 1.0f;
            }
        }
    }
}

package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

/**
 * The seamless split transitions: the picture is cut into strips across mDirection, and each
 * strip slides out with a motion blur and the next clip slides in, as in SeamlessSliding_Grid.
 * mRegionInfoTable holds, for each of the four strip rows, the two halves' slide sign and lag
 * (sign, lag, sign, lag): a lag of 2 crosses the cut on time, each step less is 100 ms earlier
 * and each step more 100 ms later. Subclasses set the tables in init and call calculateWeight.
 */
public class SeamlessSliding_Parallel extends EffectRenderer {

    public static final int SAMPLE_COUNT = 20;
    public static final long LAG_STEP_US = 100000L;

    public float mAspectX = 1.0f;
    public float mAspectY = 1.0f;
    public float mSplitWeightBase = 4.0f;
    public float mDirectionX = 1.0f;
    public float mDirectionY = 0.0f;
    public float[] mRegionInfoTable = new float[16];
    /** Strip edges along the direction (0..1), mSplitWeightBase + 1 of them. */
    public float[] mSplitWeight = new float[9];
    public float mStepDistance = 0.005f;
    public float[] mGaussianArray = new float[SAMPLE_COUNT];
    public int[] mSampleCount = new int[8];
    public float[] mMixRate = new float[8];
    public float[] mDistanceTable = new float[SAMPLE_COUNT * 2 * 8];

    public SeamlessSliding_Parallel(Map<String, Object> map) {
        super(map);
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")).build());
    }

    /** Parts that slide on their own: two halves of four rows. */
    public int getPartCount() {
        return 8;
    }

    /** Time by which part crosses the cut before (positive) or after the middle. */
    public long getPartLagUs(int part) {
        return (long) ((2.0f - mRegionInfoTable[part * 2 + 1]) * LAG_STEP_US);
    }

    /** Normalizes the direction and spaces the strip edges evenly. */
    public void calculateWeight() {
        float length = (float) Math.sqrt(mDirectionX * mDirectionX + mDirectionY * mDirectionY);
        if (length > 0) {
            mDirectionX /= length;
            mDirectionY /= length;
        }
        int strips = Math.max(1, Math.min(8, (int) mSplitWeightBase));
        for (int i = 0; i < mSplitWeight.length; i++) {
            mSplitWeight[i] = Math.min(1.0f, (float) i / strips);
        }
    }

    @Override
    public void init(Map<String, Object> map) {
        super.init(map);
        mAspectX = 1.0f;
        mAspectY = 1.0f;
        if (mViewWidth > mViewHeight) {
            mAspectX = (float) mViewWidth / mViewHeight;
        } else if (mViewHeight > 0) {
            mAspectY = (float) mViewHeight / mViewWidth;
        }
        // Gaussian weights over the blur samples, as in SeamlessSliding_Grid.
        float theta = (SAMPLE_COUNT - 1) / 2.0f;
        double sigma2 = theta * theta;
        float sum = 0.0f;
        for (int i = 0; i < SAMPLE_COUNT; ++i) {
            mGaussianArray[i] = (float) Math.exp(-(float) (i * i) / (2.0f * sigma2));
            sum += mGaussianArray[i];
        }
        for (int i = 0; i < SAMPLE_COUNT; ++i) {
            mGaussianArray[i] /= sum;
        }
        calculateWeight();
    }

    @Override
    public void prepare(Map<String, Object> map) {
        super.prepare(map);
        long startTime = (Long) map.get("startTime");
        long endTime = (Long) map.get("endTime");
        long timeUs = (Long) map.get("timeUs");
        if (map.containsKey("thumbnailMode")) {
            timeUs = (timeUs - 1000000L) * 2L / 3L + 1000000L;
        }
        FloatParam percentage = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentage == null) {
            return;
        }
        long totalDuration = endTime - startTime;
        // Time relative to the cut, sped up for short transitions as in SeamlessSliding_Grid.
        long projectTimeUs = timeUs - (startTime + (long) (totalDuration * (0.5f - percentage.getOffset()) / percentage.getRange()));
        float speedRatio = Math.max(600000.0f / (float) totalDuration * percentage.getOffset(), 1.0f);
        long duration = (long) (projectTimeUs * speedRatio);
        for (int part = 0; part < getPartCount(); part++) {
            fillSlide(duration + getPartLagUs(part), part);
        }
    }

    /**
     * The blur samples of part at timeFromCutUs: before -300 ms the old clip, unblurred;
     * then sliding out faster and faster, crossing to the new clip around the cut; after +300 ms
     * the new clip, settled.
     */
    public void fillSlide(long timeFromCutUs, int part) {
        int m = SAMPLE_COUNT * 2 * part;
        float x = 0.0f;
        if (timeFromCutUs < -300000L || timeFromCutUs >= 300000L) {
            mMixRate[part] = timeFromCutUs < 0 ? 0.0f : 1.0f;
            mSampleCount[part] = 1;
            mDistanceTable[m] = 0.0f;
            mDistanceTable[m + 1] = 1.0f;
        } else if (timeFromCutUs < 0L) {
            mMixRate[part] = timeFromCutUs > -100000L ? (timeFromCutUs + 100000L) / 200000.0f : 0.0f;
            float deltaTime = (timeFromCutUs + 300000L) / 300000.0f;
            float xStep = -mStepDistance * deltaTime * deltaTime;
            float alpha = 0.5f * deltaTime * deltaTime;
            mSampleCount[part] = SAMPLE_COUNT;
            for (int i = 0; i < SAMPLE_COUNT; ++i) {
                mDistanceTable[m++] = x + alpha;
                mDistanceTable[m++] = mGaussianArray[i];
                x += xStep;
                xStep *= 1.05f;
            }
        } else {
            mMixRate[part] = timeFromCutUs < 100000L ? 0.5f + timeFromCutUs / 200000.0f : 1.0f;
            float deltaTime = (300000L - timeFromCutUs) / 300000.0f;
            float xStep = -mStepDistance * (0.3f + deltaTime * deltaTime * 0.7f);
            float beta = -0.5f * deltaTime * deltaTime;
            mSampleCount[part] = SAMPLE_COUNT;
            for (int i = 0; i < SAMPLE_COUNT; ++i) {
                mDistanceTable[m++] = x + beta;
                mDistanceTable[m++] = mGaussianArray[i];
                x += xStep;
                xStep /= 1.05f;
            }
        }
    }

    /** The uniforms of this shape of split; the blur tables are set by drawRenderObj. */
    public void updateUniforms() {
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "u_Direction"), mDirectionX, mDirectionY);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(mProgramObject, "u_RegionInfo"), 4, mRegionInfoTable, 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(mProgramObject, "u_SplitWeight"), mSplitWeight.length, mSplitWeight, 0);
    }

    @Override
    public void drawRenderObj(Map<String, Object> map) {
        boolean renderToFBO = (Boolean) map.get("renderToFBO");
        String[] oesNameList = (String[]) map.get("oesNameList");
        int[] oesTexIDList = (int[]) map.get("oesTexIDList");
        String[] fboNameList = (String[]) map.get("fboNameList");
        int[] fboTexIDList = (int[]) map.get("fboTexIDList");
        float[] projectionMatrix = (float[]) map.get("projectionMatrix");
        float[] viewMatrix = (float[]) map.get("viewMatrix");
        String renderMode = (String) map.get("renderMode");
        if (mProgramObject == -1) {
            return;
        }
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }
        RenderThread.setState(0);
        GLES20.glUseProgram(mProgramObject);
        for (ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
        }
        // Both clips are sampled past their edges while sliding: mirror them.
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }
        for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix"), 1, false, projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix"), 1, false, viewMatrix, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgramObject, "u_AspectRatio"), mAspectX, mAspectY);
        int parts = getPartCount();
        GLES20.glUniform1iv(GLES20.glGetUniformLocation(mProgramObject, "u_SampleCount"), parts, mSampleCount, 0);
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(mProgramObject, "u_Distance"), SAMPLE_COUNT * parts, mDistanceTable, 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(mProgramObject, "u_MixRate"), parts, mMixRate, 0);
        updateUniforms();
        RenderThread.checkGlError("SeamlessSliding uniforms");
        mGLShapeList.get(0).draw(mProgramObject, renderToFBO);
    }
}

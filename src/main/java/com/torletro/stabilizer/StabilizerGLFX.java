/*
 * Renders video frames through a pass-through shader pair while carrying the settings and
 * per-frame results of video stabilization. The stabilization work is delegated to a
 * StabilizerProcessor: cut level, max angle and data file name are held here and handed to it by
 * initStabilizerProcessor, after which nextFrame, getCurrentResult and getFrameAdjustmentInfo read
 * from the same processor state. Timeline-to-media time mapping and mark in/out come from the
 * cut's TimeWarp. A copy built from another effect shares that effect's processor, so both advance
 * one sequence of frames.
 */
package com.torletro.stabilizer;

import android.util.Log;

import app.effect2.Effect;
import app.text.layout.TimeWarp;

import java.util.Locale;

public class StabilizerGLFX extends Effect {
    private static final String TAG = StabilizerGLFX.class.getSimpleName();
    private static final boolean DEBUG_LOG = false;
    public TimeWarp mCutTimewarp;
    public int mCutLevel;
    public float mMaxAngle;
    public String mStabilizerDataFileName;
    public boolean mCompareMode;
    public StabilizerProcessor m_stabilizerProcessor;

    // The time of the last sample, -1 until one is set
    public long mLastSampleTime;

    /**
     * Copies settings from ref but shares its processor object, so nextFrame on either effect
     * advances the same frame sequence; only the TimeWarp is replaced, and the last sample time
     * restarts at -1 instead of being copied.
     */
    public StabilizerGLFX(StabilizerGLFX ref, TimeWarp timewarp) {
        super("StabilizerGLFX", "0", "private_", null, null, null, null, null,null, null,null, false);
        this.mStabilizerDataFileName = ref.mStabilizerDataFileName;
        this.mCutLevel = ref.mCutLevel;
        this.mMaxAngle = ref.mMaxAngle;
        this.mCutTimewarp = timewarp;
        this.mCompareMode = ref.mCompareMode;
        this.m_stabilizerProcessor = ref.m_stabilizerProcessor;
        this.mLastSampleTime = -1L;
        debugStabilizer("StabilizerGLFX(), refGLFX %s, [StabilizerProcessor %d]", ref, this.m_stabilizerProcessor.hashCode());
    }

    /**
     * A fresh processor is built here, and its constructor creates the native instance at once;
     * the cut level, angle and file name are only stored until initStabilizerProcessor passes them
     * on.
     */
    public StabilizerGLFX(String dataFileName, int cutLevel, float maxAngle, TimeWarp timewarp, boolean compareMode) {
        super("StabilizerGLFX", "0", "private_", null, null, null, null, null,null, null,null, false);
        this.mStabilizerDataFileName = dataFileName;
        this.mCutLevel = cutLevel;
        this.mMaxAngle = maxAngle;
        this.mCutTimewarp = timewarp;
        this.mCompareMode = compareMode;
        this.m_stabilizerProcessor = new StabilizerProcessor();
        this.mLastSampleTime = -1L;
        debugStabilizer("StabilizerGLFX(), CutLevel %d, fMaxAngle %f, [StabilizerProcessor %d]", cutLevel, maxAngle, this.m_stabilizerProcessor.hashCode());
    }

    public void debugStabilizer(String strLog, Object... parameters) {
    }

    public void debugError(String strLog, Object... parameters) {
        // Formats with Locale.US and prefixes the hash code so log lines from several effect
        // instances can be told apart.
        Log.e(TAG, String.format(Locale.US, "[" + hashCode() + "] " + strLog, parameters));
    }

    @Override
    public String getLocalizedName() {
        return "StabilizerGLFX";
    }

    @Override
    public String getFragmentShaderCode(String fileName) {
        return FRAGMENT_Stabilizer;
    }

    @Override
    public String getVertexShaderCode(String fileName) {
        return VERTEX_Stabilizer;
    }

    public long getMarkIn() {
        return mCutTimewarp.getMarkIn();
    }

    public long getMarkOut() {
        return mCutTimewarp.getMarkOut();
    }

    public long getMediaTime(long timelineTime) {
        return mCutTimewarp.getMediaTime(timelineTime);
    }

    public String getStabilizationDataFileName() {
        return mStabilizerDataFileName;
    }

    public int getStabilizationCutLevel() {
        return mCutLevel;
    }

    public float getStabilizationMaxAngle() {
        return mMaxAngle;
    }

    public boolean getStabilizationCompareMode() {
        return mCompareMode;
    }

    public StabilizerProcessor.StabilizationResult getCurrentResult() {
        return m_stabilizerProcessor.getCurrentResult();
    }

    public StabilizerProcessor.AdjustmentInfo getFrameAdjustmentInfo() {
        return m_stabilizerProcessor.getFrameAdjustmentInfo();
    }

    public StabilizerProcessor getStabilizerProcessor() {
        return m_stabilizerProcessor;
    }

    /**
     * These setters change only the stored fields; once the processor is initialized,
     * initializeProcess keeps its first settings, so new values here do not reach it through
     * initStabilizerProcessor.
     */
    public void setStabilizationCutLevel(int value) {
        mCutLevel = value;
    }

    public void setStabilizationMaxAngle(float value) {
        mMaxAngle = value;
    }

    public void setStabilizationCompareMode(boolean value) {
        mCompareMode = value;
    }

    /**
     * Seeks the shared processor and refreshes its current result, which is null if no frame is
     * available at that time.
     */
    public void setProcessStartTime(long startTimeMs) {
        debugStabilizer("setProcessStartTime(%d)", startTimeMs);
        m_stabilizerProcessor.setStartTime(startTimeMs);
    }

    /**
     * Has effect only on the first call for a processor; later calls with the same or different
     * settings leave it as it is.
     */
    public void initStabilizerProcessor(long startTimeMs) {
        debugStabilizer("initStabilizerProcessor()");
        m_stabilizerProcessor.initializeProcess(mCutLevel, mMaxAngle, mStabilizerDataFileName, startTimeMs);
    }

    /**
     * Returns false when no further frame exists, leaving the current result at the last frame
     * read.
     */
    public boolean nextFrame() {
        debugStabilizer("nextFrame()");
        return m_stabilizerProcessor.nextFrame();
    }

    public long getLastSampleTime() {
        return mLastSampleTime;
    }

    public void setLastSampleTime(long lastSampleTime) {
        this.mLastSampleTime = lastSampleTime;
    }

    /**
     * Position is multiplied P * V * M, so the model matrix applies first, then view, then
     * projection.
     */
    public static final String VERTEX_Stabilizer = "precision highp float;\n" +
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texCoords;\n" +
            "uniform mat4 u_MMatrix;\n" +
            "uniform mat4 u_VMatrix;\n" +
            "uniform mat4 u_PMatrix;\n" +
            "varying vec2 v_texCoords;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "\tgl_Position = u_PMatrix * u_VMatrix * u_MMatrix * a_position;\n" +
            "\tv_texCoords = a_texCoords;\n" +
            "}";

    /**
     * With INPUT_IS_OES_TEXTURE defined the input is an external OES texture, otherwise a plain 2D
     * texture; either way the texel is written unchanged and the shader applies no offset or
     * rotation itself.
     */
    public static final String FRAGMENT_Stabilizer = "#ifdef INPUT_IS_OES_TEXTURE \n" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "uniform samplerExternalOES u_texture0;\n" +
            "#else \n" +
            "uniform sampler2D u_texture0;\n" +
            "#endif \n" +
            "\n" +
            "precision highp float;\n" +
            "varying vec2 v_texCoords;\n" +
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "\t// Return order -- float4(B, G, R, A)\n" +
            "\t// f4.x = R , f4.y = G , f4.z = B , f4.w = A\n" +
            "\n" +
            "\tgl_FragColor = texture2D(u_texture0, v_texCoords);\n" +
            "}";

}

/*
 * Renders a distortion transition on a single plane, sampled several times per frame. prepare
 * turns the frame time from globalContext into a progress window one frame wide. It hands that
 * window to the subclass's updateDistortionParameters, which fills m_sampleCount entries of
 * m_TotalProgress and m_DistortionProgress. drawRenderObj then uploads those arrays as
 * u_totalProgress and u_distortionProgress, together with the matrices, and draws the shape list.
 * The fragment shader is the prefix passed to loadFragmentShader plus the subclass body, and
 * prepare must run before drawRenderObj so the arrays match the current time.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Locale;
import java.util.Map;

public abstract class DistortionTransition_SinglePlane extends EffectRenderer {

    private static final String TAG = DistortionTransition_SinglePlane.class.getSimpleName();
    private static final boolean DEBUG_LOG = false;

    /**
     * Pass-through vertex stage that transforms by P * V * M and forwards texture coordinates
     * unchanged; drawRenderObj sets u_PMatrix and u_VMatrix by name.
     */
    private static final String COMMON_VERTEX =
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texCoords;\n" +

            "uniform mat4 u_MMatrix;\n" +
            "uniform mat4 u_VMatrix;\n" +
            "uniform mat4 u_PMatrix;\n" +

            "varying vec2 v_texCoords;\n" +

            "void main()\n" +
            "{\n" +
            "    gl_Position = u_PMatrix * u_VMatrix * u_MMatrix * a_position;\n" +
            "    v_texCoords = a_texCoords;\n" +
            "}";

    public static void debugLog(String format, Object... args)
    {
        // DEBUG_LOG is a constant false, so the message is never formatted or logged unless that
        // constant changes.
        if (DEBUG_LOG) {
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }

    /**
     * Unlike debugLog, this always logs, at error level.
     */
    public static void debugError(String format, Object... args)
    {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    /**
     * Upper bound in microseconds on the transition span used by prepare; zero or negative
     * disables the cap.
     */
    public long  m_lMaxTransitionDuration = -1;
    /**
     * Stretches or shrinks the time offset from 1,000,000 µs in thumbnail mode, e.g. 2,000,000
     * with 0.85 becomes 1,850,000.
     */
    public float m_ThumbTimeScale = 1.0f;
    /**
     * Applied to both S and T wrap of every input texture bound in drawRenderObj.
     */
    public int mTextureWrapMode;

    /**
     * End of the current progress window, in 0..1.
     */
    public float m_fProgress;
    /**
     * Start of the window, one frame before m_fProgress and clamped at 0.
     */
    private float m_fStartProgress;

    public static final int _MAX_SAMPLE_COUNT_FOR_PREVIEW = 10;
    public static final int _MAX_SAMPLE_COUNT_FOR_PRODUCTION = 30;

    /**
     * Reset each frame in prepare from getMaxSampleCount and used as the ceiling in
     * getSampleCount.
     */
    private int mMaxSampleCount = _MAX_SAMPLE_COUNT_FOR_PREVIEW;

    public int       m_sampleCount;
    /**
     * Sized for the production maximum, matching the shader's array length in
     * DistortionTransition_Sink; only the first m_sampleCount entries are used.
     */
    public float[]   m_DistortionProgress = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    public float[]   m_TotalProgress = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];

    public DistortionTransition_SinglePlane(Map<String, Object> globalContext)
    {
        super(globalContext);
        // The single plane, with crop and rotation taken from the mGLFX parameters.
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .setRotation(
                        mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ"))
                .build());
        // Called during superclass construction, so an override runs before the subclass's own
        // field initializers; fields it sets must not have initializers, or they would be
        // overwritten.
        this.init();
    }

    public void init()
    {
        mTextureWrapMode = GLES20.GL_MIRRORED_REPEAT;
    }

    public abstract void     updateDistortionParameters(float fStartProgress, float fEndProgress, float fUnit);
    public void              updateUniforms() { }
    /**
     * Returns 30 samples in production and 10 in preview.
     */
    public int               getMaxSampleCount(boolean bProductionMode) { return bProductionMode? _MAX_SAMPLE_COUNT_FOR_PRODUCTION: _MAX_SAMPLE_COUNT_FOR_PREVIEW; }
    public int               getSampleCount(float fStartProgress, float fEndProgress, float fUnit) {
        // Scales the maximum by the window width in frames and rounds: with max 10 and a full
        // frame the result is 10; if the window start was clamped to 0.3 of a frame, 10 * 0.3 +
        // 0.5 = 3.5 becomes 3. A zero-width window falls to the minimum of 1.
        int sampleCount = (int) ((mMaxSampleCount * (fEndProgress - fStartProgress)/fUnit) + 0.5f);
        if (sampleCount > mMaxSampleCount)
            sampleCount = mMaxSampleCount;
        else if (sampleCount < 1)
            sampleCount = 1;
        return sampleCount;
    }

    public void initGLResources() {}
    public void releaseGLResources() {}

    public String getVertexShaderCode()
    {
        return COMMON_VERTEX;
    }

    public abstract String getFragmentShaderCode();

    @Override
    public int loadFragmentShader(String fsUniform, String fsCode) {
        String fsCodeCombined;
        // The define goes after the caller's prefix and before the subclass body, so the subclass
        // shader can test for external OES input.
        if (mExternalOESTexure)
            fsCodeCombined = fsCode + "#define INPUT_IS_OES_TEXTURE \n" + getFragmentShaderCode();
        else
            fsCodeCombined = fsCode + getFragmentShaderCode();
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fsCodeCombined);
        // loadShader yields 0 on failure, and 0 is returned so the caller can detect it.
        if (fragmentShader == 0) {
            Log.e(TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
            fragmentShader = 0;
        }
        return fragmentShader;
    }

    @Override
    public int loadVertexShader(String vsUniform, String vsCode) {
        // Caller prefix first, then the common vertex code.
        String vsCodeCombined = vsCode + getVertexShaderCode();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vsCodeCombined);
        if (vertexShader == 0) {
            debugError("loadShaderAndLinkProgram: invalid vertexShaders");
            return 0;
        }
        return vertexShader;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // staged-render APIs
    /////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void init (Map<String, Object> globalContext)
    {
        // Base initialisation completes before subclass GL resources are created.
        super.init(globalContext);
        this.initGLResources();
    }

    @Override
    public void prepare(Map<String, Object> globalContext) {
        super.prepare(globalContext);
        // All of these keys must be present; unboxing a missing entry throws NullPointerException.
        long startTime = (Long)   globalContext.get("startTime");
        long endTime =   (Long)   globalContext.get("endTime");
        long timeUs =    (Long)   globalContext.get("timeUs");
        long frameDurationUs = (Long)   globalContext.get("frameDurationUs");
        float originProgressStart = (Float) globalContext.get("progressStart");
        float originProgressEnd = (Float) globalContext.get("progressEnd");
        boolean bProduction = (Boolean) globalContext.get("isProduction");

        float progressStart = originProgressStart;
        float progressEnd = originProgressEnd;

        // Scales the time around the 1,000,000 µs point using m_ThumbTimeScale.
        if (globalContext.containsKey("thumbnailMode") ) {
            long base = 1000000;
            timeUs = (long) ((timeUs - base) * m_ThumbTimeScale + base);
        }

        mMaxSampleCount = getMaxSampleCount(bProduction);

        // When present, the percentage parameter replaces the progress window from the context
        // with offset and offset + range.
        FloatParam percentage = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if (percentage != null) {
            progressStart = percentage.getOffset();
            progressEnd = progressStart + percentage.getRange();
        }

        {
            // Widens the time span so the clip covers only the progress window: start 0, end
            // 1,000,000 and window 0.25 to 0.75 give portion 0.5, end 1,500,000 and start
            // -500,000. Duration is taken before either end moves.
            long duration = endTime - startTime;
            float portion = progressEnd - progressStart;
            if (portion > 0.0f) {
                endTime = (long) (endTime + duration * (1.0f - progressEnd) / portion);
                startTime = (long) (startTime - duration * progressStart / portion);
            }
        }

        long transDuration = endTime - startTime;

        // Keeps a span longer than the cap centred: a 2,000,000 µs span from -500,000 capped at
        // 800,000 becomes 100,000 to 900,000.
        if (m_lMaxTransitionDuration > 0 && transDuration > m_lMaxTransitionDuration) {
            startTime += (transDuration - m_lMaxTransitionDuration) / 2;
            endTime = startTime + m_lMaxTransitionDuration;
            transDuration = endTime - startTime;
        }

        // One frame as a fraction of the span, e.g. 33,333 / 800,000 ≈ 0.042.
        float unit = (float) frameDurationUs / transDuration;

        // Outside the span both ends collapse to 0 or 1, so the window has zero width and
        // getSampleCount yields 1.
        if (timeUs < startTime) {
            m_fStartProgress = 0.0f;
            m_fProgress = 0.0f;
        } else if (timeUs > endTime) {
            m_fStartProgress = 1.0f;
            m_fProgress = 1.0f;
        }
        else
        {
            // Inside the span, the window runs from one frame earlier up to the current time.
            m_fProgress = (float) (timeUs - startTime) / (transDuration);
            m_fStartProgress = m_fProgress - unit;
            if (m_fStartProgress < 0.0f)
                m_fStartProgress = 0.0f;
        }

        // Subclass fills m_sampleCount and both progress arrays for drawRenderObj.
        updateDistortionParameters(m_fStartProgress, m_fProgress, unit);
    }

    @Override
    public void release() {
        super.release();
        // Base resources are released before subclass GL resources.
        this.releaseGLResources();
    }

    @Override
    public void drawRenderObj(Map<String, Object> globalContext) {
        // Every key read here must be present; renderMode is compared by its enum string.
        boolean bRenderToFbo = (Boolean) globalContext.get("renderToFBO");
        String[] oesNameList = (String[]) globalContext.get("oesNameList");
        int[] oesTexIDList = (int[]) globalContext.get("oesTexIDList");
        String[] fboNameList = (String[]) globalContext.get("fboNameList");
        int[] fboTexIDList = (int[]) globalContext.get("fboTexIDList");
        float[] projectionMatrix = (float[]) globalContext.get("projectionMatrix");
        float[] viewMatrix = (float[]) globalContext.get("viewMatrix");
        String renderMode = (String) globalContext.get("renderMode");

        // A program of -1 means no linked program, so nothing is drawn.
        if (mProgramObject == -1) {
            return;
        }

        // FBO output is cleared to opaque black before drawing; any other mode string leaves the
        // current framebuffer bound.
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            this.bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:" + 0);
        }

        // 1. apply the render state
        RenderThread.setState(0);

        // 2. use the specific glsl shader program
        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d" , mProgramObject);

        // 3. call the callbacks for binding variables.
        for (ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        // 4. bind the input textures
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
        }
        for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
        }

        // 5. pass the shared uniforms
        int pm_location = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(pm_location, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int vm_location = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(vm_location, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int sampleCount_location = GLES20.glGetUniformLocation(mProgramObject, "u_sampleCount");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1i(sampleCount_location, m_sampleCount);
        RenderThread.checkGlError("glUniform1i");

        int totalProgress_location = GLES20.glGetUniformLocation(mProgramObject, "u_totalProgress");
        RenderThread.checkGlError("glGetUniformLocation");
        // Only the first m_sampleCount values are uploaded, matching the loop bound in the shader.
        GLES20.glUniform1fv(totalProgress_location, m_sampleCount, m_TotalProgress, 0);
        RenderThread.checkGlError("glUniform1fv");

        int distortionProgress_location = GLES20.glGetUniformLocation(mProgramObject, "u_distortionProgress");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1fv(distortionProgress_location, m_sampleCount, m_DistortionProgress, 0);
        RenderThread.checkGlError("glUniform1fv");

        // Subclass hook runs with the program still in use, after the shared uniforms.
        this.updateUniforms();

        // 6. call the GLShape's draw function to draw the model out
        for (GLShape shape : mGLShapeList) {
            shape.draw(mProgramObject, bRenderToFbo);
            RenderThread.checkGlError("draw shape:");
        }
    }
}

/*
 * Renders one textured plane with motion blur: the fragment shader averages several samples, each
 * read through its own affine transform of the texture coordinates. prepare turns the clip timing
 * into a progress value and a one-frame progress step, then passes them to the subclass's
 * updateMotionParameters, which sets m_sampleCount and fills that many entries of the six
 * coefficient arrays. drawRenderObj then uploads those arrays, the progress and the matrices as
 * uniforms, calls the updateUniforms hook and draws the cropped, rotated shape built in the
 * constructor. prepare therefore has to run before drawRenderObj for each frame, or the shader
 * sees the previous frame's samples.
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

public abstract class WhipTransition_SinglePlane extends EffectRenderer {
    static private final String TAG = WhipTransition_SinglePlane.class.getSimpleName();
    private static final boolean DEBUG_LOG = false;
    /**
     * Upper bound on samples per pixel while previewing; getSampleCount never returns more than
     * the bound prepare selects.
     */
    private static final int _MAX_SAMPLE_COUNT_FOR_PREVIEW = 10;
    /**
     * Production bound; it also sizes the coefficient arrays and matches the 30-element uniform
     * arrays in the subclass shaders, so no sample count from getSampleCount can index past them.
     */
    private static final int _MAX_SAMPLE_COUNT_FOR_PRODUCTION = 30;
    /**
     * Progress at the start of the current frame's exposure, one frame step before m_fProgress and
     * clamped at 0.
     */
    private float m_fStartProgress;
    /**
     * Cap on the stretched transition length, in the units of startTime and endTime; any value of
     * 0 or below, such as this default, turns the cap off in prepare.
     */
    public long m_lMaxTransitionDuration = (long)-1;

    /**
     * Factor applied to frame time around the 1,000,000 mark in thumbnail mode; the default 1
     * leaves time unchanged.
     */
    public float m_ThumbTimeScale = 1;

    /**
     * Bound used by getSampleCount, reset from the isProduction flag on every prepare call.
     */
    private int mMaxSampleCount = _MAX_SAMPLE_COUNT_FOR_PREVIEW;
    /**
     * Wrap mode set on each input texture in drawRenderObj; mirrored repeat by default from init.
     */
    public int mTextureWrapMode;


    static public void debugLog(String msg, Object... args) {
        if (DEBUG_LOG) Log.e(TAG, String.format(Locale.US, msg, args));
    }

    static public void debugError(String msg, Object... args) {
        Log.e(TAG, String.format(Locale.US, msg, args));
    }

    /**
     * Called at the end of prepare with the exposure window's start and end progress and the
     * progress one frame covers; implementations set m_sampleCount and fill the first
     * m_sampleCount entries of each coefficient array.
     */
    public abstract void updateMotionParameters(float p_fInitP, float p_fEndP, float p_fFrameRatioP);
    //coordinates for coordinate transformation

    public float[] m_X_Scale = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    /**
     * Per-sample affine coefficients in android.graphics.Matrix value order; the shader computes
     * x' = X_Scale*x + X_Skew*y + X_Translate and the matching y', and only the first
     * m_sampleCount entries are uploaded.
     */
    public float[] m_X_Skew = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    public float[] m_X_Translate = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];

    public float[] m_Y_Skew = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    public float[] m_Y_Scale = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    public float[] m_Y_Translate = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];


    /**
     * Number of samples the shader averages this frame; within 1 to the current bound when it
     * comes from getSampleCount.
     */
    public int m_sampleCount;
    /**
     * Progress of the current frame through the stretched transition, 0 to 1, uploaded as
     * fProgress.
     */
    public float m_fProgress;

    public WhipTransition_SinglePlane(Map<String, Object> paramsMapP) {
        super(paramsMapP);
        mGLShapeList.add(
                new GLShape.ShapeBuilder().setCrop(
                        mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight")
                ).setRotation(
                        mGLFX.getParameter("rotateAngleX"),
                        mGLFX.getParameter("rotateAngleY"),
                        mGLFX.getParameter("rotateAngleZ")
                ).build()
        );


        // init runs inside this base constructor, so subclass overrides set their fields before
        // any subclass constructor body runs; a subclass field with its own initializer would be
        // reassigned after init returns.
        init();
    }

    public void init() {
        mTextureWrapMode = GLES20.GL_MIRRORED_REPEAT;
    }

    /**
     * Hook called by drawRenderObj after the shared uniforms are set, while the program is
     * current; subclasses upload extra uniforms here.
     */
    public void updateUniforms() {
        return;
    }


    public int getMaxSampleCount(boolean isProduction) {
        return isProduction ? _MAX_SAMPLE_COUNT_FOR_PRODUCTION : _MAX_SAMPLE_COUNT_FOR_PREVIEW;
    }

    @Override
    public void prepare(Map<String, Object> paramsMapP) {
        super.prepare(paramsMapP);
        // These keys must all be present with these boxed types, since unboxing an absent value
        // throws; thumbnailMode below only needs to be present.
        long lStartTimeTmp = (Long) paramsMapP.get("startTime");
        long lEndTimeTmp = (Long) paramsMapP.get("endTime");
        long lFrameTimeTmp = (Long) paramsMapP.get("timeUs");
        long lFrameDurationTmp = (Long) paramsMapP.get("frameDurationUs");
        float fInitProgressTmp = (Float) paramsMapP.get("progressStart");
        float fEndProgressTmp = (Float) paramsMapP.get("progressEnd");
        boolean isProduction = (Boolean) paramsMapP.get("isProduction");


        if (paramsMapP.containsKey("thumbnailMode")) {
            // Example with scale 0.667: a frame at 1,600,000 becomes 600,000 × 0.667 + 1,000,000 =
            // 1,400,200, so time past the anchor runs slower.
            lFrameTimeTmp = (long) ((lFrameTimeTmp - 1000000) * m_ThumbTimeScale + 1000000);
        }

        mMaxSampleCount = getMaxSampleCount(isProduction);

        // When the percentage parameter exists, its offset and range replace the progress window
        // passed in the map.
        FloatParam fratio = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if( fratio != null ) {
            fInitProgressTmp = fratio.getOffset();
            fEndProgressTmp  = fInitProgressTmp + fratio.getRange();
        }

        long lTransitionDuration = lEndTimeTmp - lStartTimeTmp;

        float fDelta = fEndProgressTmp - fInitProgressTmp;

        // Stretches the clip times so the window occupies only its share of a full 0-to-1
        // transition; both lines use the original duration. Example: times 0 and 1,000,000 with
        // window 0.25 to 0.75 (delta 0.5) give end 1,500,000, start -500,000 and duration
        // 2,000,000; the compound assignment truncates each float result to long.
        if (fDelta > 0) {
            lEndTimeTmp += lTransitionDuration * (1f - fEndProgressTmp ) / fDelta;
            lStartTimeTmp -= lTransitionDuration * fInitProgressTmp / fDelta;
            lTransitionDuration = lEndTimeTmp - lStartTimeTmp;
        }

        // Shrinks the stretched span symmetrically about its centre. Example: 2,000,000 with a cap
        // of 400,000 moves start by 800,000 to 300,000 and sets end to 700,000.
        if (m_lMaxTransitionDuration > 0 && lTransitionDuration > m_lMaxTransitionDuration) {

            long lShrinkTimeHalf = (lTransitionDuration - m_lMaxTransitionDuration)/2;

            lStartTimeTmp = lStartTimeTmp + lShrinkTimeHalf;
            lEndTimeTmp = lStartTimeTmp + m_lMaxTransitionDuration;
            lTransitionDuration = lEndTimeTmp - lStartTimeTmp;
        }

        // Fraction of the transition one frame covers; 33,333 over 400,000 gives about 0.083.
        float fProgressStep = (float) lFrameDurationTmp / (float) (lTransitionDuration);

        // Frames outside the span clamp to 0 or 1 with an empty window. Inside, a frame at 500,000
        // with start 300,000 and duration 400,000 gives progress 0.5 and start progress about
        // 0.417.
        if(lFrameTimeTmp < lStartTimeTmp) {
            m_fStartProgress = 0;
            m_fProgress = 0;

        } else if ( lFrameTimeTmp > lEndTimeTmp ) {
            m_fStartProgress = 1;
            m_fProgress = 1;
        }
        else {
            m_fProgress = (float) (lFrameTimeTmp - lStartTimeTmp) / (float) (lTransitionDuration);
            m_fStartProgress = m_fProgress - fProgressStep;
            if ( m_fStartProgress < 0) m_fStartProgress = 0;
        }

        updateMotionParameters(m_fStartProgress, m_fProgress, fProgressStep);
    }


    public int getSampleCount(float fInitPfloat, float fEndPfloat, float fFrameRatioP) {



        // Scales the bound by how much of one frame step the window spans, rounding half up, then
        // clamps to 1 to bound. Example with bound 10 and step 0.083: a full window gives 10, a
        // window clamped to 0 to 0.05 gives 10 × 0.05 / 0.083 + 0.5 ≈ 6.5, so 6, and an empty
        // window at 0 or 1 gives 1.
        int resSampleCnt = (int) (mMaxSampleCount * (fEndPfloat - fInitPfloat) / fFrameRatioP + 0.5f);
        if(resSampleCnt <= mMaxSampleCount) {
            if(resSampleCnt < 1)
                resSampleCnt = 1;

        }
        else {
            resSampleCnt = mMaxSampleCount;
        }

        return resSampleCnt;
    }

    @Override
    public int loadFragmentShader(String siftTextureShaderUriP, String clockwiseShaderUriP) {
        // The second argument is a prefix placed ahead of the optional OES define and the subclass
        // body, so the define is seen before the body; 0 signals a compile failure.
        String strFragmentShaderTmp = clockwiseShaderUriP;

        if (mExternalOESTexure) {
            strFragmentShaderTmp += "#define INPUT_IS_OES_TEXTURE \n";
        }
        strFragmentShaderTmp += getFragmentShaderCode();
        int mTransformProgram = loadShader(GLES20.GL_FRAGMENT_SHADER, strFragmentShaderTmp);
        if (mTransformProgram == 0) {
            Log.e(TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
            return 0;
        }

        return mTransformProgram;
    }

    @Override
    public int loadVertexShader(String siftTextureShaderUriP, String clockwiseShaderUriP) {
        // Same prefix followed by a model-view-projection vertex shader; returns 0 when
        // compilation fails.
        String vertexShaderCode = clockwiseShaderUriP + getVertexShaderCode();
        int mTransformProgram = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        if (mTransformProgram == 0) {
            debugError("loadShaderAndLinkProgram: invalid vertexShaders");
            return 0;
        }

        return mTransformProgram;
    }

    public abstract String getFragmentShaderCode();

    public String getVertexShaderCode() {
        final String vertexShaderCode =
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
        return vertexShaderCode;
    }

    @Override
    public void drawRenderObj(Map<String, Object> paramsMapP) {
        boolean renderToFBO = (Boolean) paramsMapP.get("renderToFBO");

        String[] oesNameList = (String[]) paramsMapP.get("oesNameList");
        int[] oesTexIDList = (int[]) paramsMapP.get("oesTexIDList");
        String[] fboNameList = (String[]) paramsMapP.get("fboNameList");
        int[] fboTexIDList = (int[]) paramsMapP.get("fboTexIDList");
        float[] projectionMatrix = (float[]) paramsMapP.get("projectionMatrix");
        float[] viewMatrix = (float[]) paramsMapP.get("viewMatrix");
        String renderMode = (String) paramsMapP.get("renderMode");

        // -1 means no program exists, so nothing is bound or drawn.
        if (mProgramObject == -1) {
            return;
        }

        int handle;
        // FBO mode clears the output to opaque black before drawing; a mode other than these two
        // draws into whatever framebuffer is already bound.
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
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // Parameter binders upload their uniforms first, on the program just made current.
        for (ParamBinder binder : mHandlerMap.keySet()) {
            binder.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        // Names and IDs pair by index; entries beyond the shorter array are ignored.
        for (int i = 0; i < oesNameList.length; ++i) {
            if (i >= oesTexIDList.length) {
                break;
            }
            int texId = oesTexIDList[i];
            String oesName = oesNameList[i];
            attachOESTex(mProgramObject, oesName, texId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
        }
        for (int i = 0; i < fboNameList.length; ++i) {
            if (i >= fboTexIDList.length) {
                break;
            }
            int texId = fboTexIDList[i];
            String oesName = fboNameList[i];
            attach2DTex(mProgramObject, oesName, texId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapMode);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapMode);
        }

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handle, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handle, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        handle = GLES20.glGetUniformLocation(mProgramObject, "fProgress");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(handle, m_fProgress);
        RenderThread.checkGlError("glUniform1f");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_sampleCount");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1i( handle, m_sampleCount );
        RenderThread.checkGlError("glUniform1i");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_X_Scale");
        RenderThread.checkGlError("glGetUniformLocation");
        // Only m_sampleCount entries of each array are sent, matching the count the shader loops
        // over.
        GLES20.glUniform1fv(handle, m_sampleCount, m_X_Scale, 0);
        RenderThread.checkGlError("glUniform1fv");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_X_Skew");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1fv(handle, m_sampleCount, m_X_Skew, 0);
        RenderThread.checkGlError("glUniform1fv");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_X_Translate");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1fv(handle, m_sampleCount, m_X_Translate, 0);
        RenderThread.checkGlError("glUniform1fv");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_Y_Skew");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1fv(handle, m_sampleCount, m_Y_Skew, 0);
        RenderThread.checkGlError("glUniform1fv");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_Y_Scale");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1fv(handle, m_sampleCount, m_Y_Scale, 0);
        RenderThread.checkGlError("glUniform1fv");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_Y_Translate");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1fv(handle, m_sampleCount, m_Y_Translate, 0);
        RenderThread.checkGlError("glUniform1fv");

        // Subclass uniforms go last, after the shared ones and before the draw.
        updateUniforms();

        for (GLShape quadShape : mGLShapeList) {
            quadShape.draw(mProgramObject, renderToFBO);
            RenderThread.checkGlError("draw shape:");
        }
    }
}

/*
 * Renders a video effect on a single quad by blending several time samples per frame. On each
 * frame, prepare() reads the times and the preview/production flag from the context map, caps the
 * sample budget, and has the subclass fill m_sampleCount and both progress arrays. drawRenderObj()
 * then binds the target, program and input textures and uploads those arrays before the subclass
 * sets its own uniforms. The subclass supplies the fragment shader body and can hook GL setup and
 * teardown.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

/**
 * Base class for single-quad video effects that average several samples over one frame, the
 * effect-side sibling of {@link DistortionTransition_SinglePlane}. prepare() hands the frame's
 * time to the subclass, which turns it into a progress span (getFrameProgress), fills the
 * per-sample arrays and sets its own uniforms in updateUniforms(); drawRenderObj() uploads them
 * with the shared matrices. Texture wrapping is set per axis.
 */
public abstract class DistortionEffect_SinglePlane extends EffectRenderer {

    private static final String TAG = DistortionEffect_SinglePlane.class.getSimpleName();

    /**
     * Shared vertex stage: positions pass through the model, view and projection matrices in that
     * order, and texture coordinates pass unchanged to the fragment shader.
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

    /**
     * Both arrays below are sized to the larger cap, so either sample count fits.
     */
    public static final int _MAX_SAMPLE_COUNT_FOR_PREVIEW = 10;
    public static final int _MAX_SAMPLE_COUNT_FOR_PRODUCTION = 30;

    /** One frame as a span of the effect's progress. */
    public static class FrameProgress {
        public float m_fStartProgress;
        public float m_fStopProgress;
        /** One frame's duration as a share of the whole effect. */
        public float m_fFrameDurationToProgressRatio;
    }

    public int mTextureWrapModeX;
    public int mTextureWrapModeY;
    private int mMaxSampleCount = _MAX_SAMPLE_COUNT_FOR_PREVIEW;

    /**
     * The subclass fills these in updateDistortionParameters(). Only the first m_sampleCount
     * entries are uploaded, so m_sampleCount must stay within the 30-entry arrays.
     */
    public int m_sampleCount;
    public float[] m_DistortionProgress = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];
    public float[] m_TotalProgress = new float[_MAX_SAMPLE_COUNT_FOR_PRODUCTION];

    public DistortionEffect_SinglePlane(Map<String, Object> globalContext) {
        super(globalContext);
        // The one shape drawn takes the effect's crop and x, y, z rotation parameters, so every
        // subclass draws one cropped and rotated quad.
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
        // As in the transition base, init() runs before the subclass field initializers.
        this.init();
    }

    public void init() {
        // Mirrored repeat is the default on both axes. drawRenderObj() applies whatever these
        // fields hold to every input texture.
        mTextureWrapModeX = GLES20.GL_MIRRORED_REPEAT;
        mTextureWrapModeY = GLES20.GL_MIRRORED_REPEAT;
    }

    /**
     * Fills m_sampleCount and the per-sample arrays for the frame at currentTime of the effect
     * running from startTime to endTime; progressStart and progressEnd are the context's window.
     */
    public abstract void updateDistortionParameters(long currentTime, long startTime, long endTime,
                                                    long frameDuration, float progressStart, float progressEnd);

    public void updateUniforms() {
    }

    public abstract String getFragmentShaderCode();

    public void initGLResources() {
    }

    public void releaseGLResources() {
    }

    public int getMaxSampleCount(boolean production) {
        return production ? _MAX_SAMPLE_COUNT_FOR_PRODUCTION : _MAX_SAMPLE_COUNT_FOR_PREVIEW;
    }

    /**
     * The frame ending at time, as progress of the effect: stop at time, start one frame before
     * (not below 0); both stay in 0..1.
     */
    public FrameProgress getFrameProgress(long time, long startTime, long endTime, long frameDuration, long duration) {
        FrameProgress progress = new FrameProgress();
        // Example: with startTime 0, duration 1,000,000 and frameDuration 33,333, the ratio is
        // about 0.0333. At time 500,000 the stop is 0.5 and the start is about 0.4667. A
        // non-positive duration makes one frame the whole effect, with both ends at 0.
        progress.m_fFrameDurationToProgressRatio = duration > 0 ? (float) frameDuration / duration : 1.0f;
        if (time <= startTime || duration <= 0) {
            progress.m_fStopProgress = 0.0f;
        } else if (time >= endTime) {
            progress.m_fStopProgress = 1.0f;
        } else {
            progress.m_fStopProgress = (float) (time - startTime) / duration;
        }
        // Near the start the span is cut off at 0, so early spans can be shorter than one frame's
        // ratio.
        progress.m_fStartProgress = Math.max(0.0f,
                progress.m_fStopProgress - progress.m_fFrameDurationToProgressRatio);
        return progress;
    }

    /** As many samples as the span's share of one frame, within 1..max. */
    public int getSampleCount(float startProgress, float stopProgress, float unit) {
        // Adding 0.5 before the int cast rounds to the nearest count. With a cap of 10, a span
        // equal to unit gives 10, half of it gives 5, and an empty span gives 0, which is raised
        // to 1.
        int sampleCount = (int) ((mMaxSampleCount * (stopProgress - startProgress) / unit) + 0.5f);
        if (sampleCount > mMaxSampleCount) {
            sampleCount = mMaxSampleCount;
        } else if (sampleCount < 1) {
            sampleCount = 1;
        }
        return sampleCount;
    }

    @Override
    public int loadFragmentShader(String fsUniform, String fsCode) {
        // The define sits between the common code and the subclass body, so the subclass shader
        // can test INPUT_IS_OES_TEXTURE when choosing its sampler.
        String code = mExternalOESTexure
                ? fsCode + "#define INPUT_IS_OES_TEXTURE \n" + getFragmentShaderCode()
                : fsCode + getFragmentShaderCode();
        int shader = loadShader(GLES20.GL_FRAGMENT_SHADER, code);
        if (shader == 0) {
            Log.e(TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
        }
        return shader;
    }

    @Override
    public int loadVertexShader(String vsUniform, String vsCode) {
        int shader = loadShader(GLES20.GL_VERTEX_SHADER, vsCode + COMMON_VERTEX);
        if (shader == 0) {
            Log.e(TAG, "loadShaderAndLinkProgram: invalid vertexShaders");
        }
        return shader;
    }

    @Override
    public void init(Map<String, Object> globalContext) {
        super.init(globalContext);
        initGLResources();
    }

    @Override
    public void prepare(Map<String, Object> globalContext) {
        super.prepare(globalContext);
        long startTime = (Long) globalContext.get("startTime");
        long endTime = (Long) globalContext.get("endTime");
        long timeUs = (Long) globalContext.get("timeUs");
        long frameDurationUs = (Long) globalContext.get("frameDurationUs");
        float progressStart = (Float) globalContext.get("progressStart");
        float progressEnd = (Float) globalContext.get("progressEnd");
        // Unboxing a missing Long or Float key throws NullPointerException, but a missing
        // isProduction counts as preview.
        Boolean production = (Boolean) globalContext.get("isProduction");
        // The min stops a getMaxSampleCount() override from going past the 30-entry arrays.
        mMaxSampleCount = Math.min(getMaxSampleCount(production != null && production),
                _MAX_SAMPLE_COUNT_FOR_PRODUCTION);
        updateDistortionParameters(timeUs, startTime, endTime, frameDurationUs, progressStart, progressEnd);
    }

    @Override
    public void release() {
        super.release();
        releaseGLResources();
    }

    @Override
    public void drawRenderObj(Map<String, Object> globalContext) {
        boolean renderToFbo = (Boolean) globalContext.get("renderToFBO");
        String[] oesNameList = (String[]) globalContext.get("oesNameList");
        int[] oesTexIDList = (int[]) globalContext.get("oesTexIDList");
        String[] fboNameList = (String[]) globalContext.get("fboNameList");
        int[] fboTexIDList = (int[]) globalContext.get("fboTexIDList");
        float[] projectionMatrix = (float[]) globalContext.get("projectionMatrix");
        float[] viewMatrix = (float[]) globalContext.get("viewMatrix");
        String renderMode = (String) globalContext.get("renderMode");

        // Without a program, nothing is bound or drawn for this frame.
        if (mProgramObject == -1) {
            return;
        }
        // FBO output is cleared to opaque black, so areas the quad does not cover come out black.
        // Screen output is not cleared.
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }
        RenderThread.setState(0);
        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
        // Binders set their values on the current program, so they must run after glUseProgram.
        for (ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }
        // Each loop stops at the shorter of its name and id lists. glTexParameteri acts on the
        // texture bound to GL_TEXTURE_2D at that moment, so the wrap modes are set right after
        // each attach.
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapModeX);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapModeY);
        }
        for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, mTextureWrapModeX);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, mTextureWrapModeY);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix"), 1, false, projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix"), 1, false, viewMatrix, 0);
        // If the subclass shader does not declare these names, glGetUniformLocation returns -1 and
        // GL ignores the upload.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramObject, "u_sampleCount"), m_sampleCount);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(mProgramObject, "u_totalProgress"), m_sampleCount, m_TotalProgress, 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(mProgramObject, "u_distortionProgress"), m_sampleCount, m_DistortionProgress, 0);
        RenderThread.checkGlError("sample uniforms");
        // This runs while the program is current, so a subclass's glUniform calls apply to it,
        // after the shared uniforms and before the draw.
        updateUniforms();
        for (GLShape shape : mGLShapeList) {
            shape.draw(mProgramObject, renderToFbo);
            RenderThread.checkGlError("draw shape:");
        }
    }
}

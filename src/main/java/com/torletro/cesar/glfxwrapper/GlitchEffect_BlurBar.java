/*
 * Draws a thin horizontal band in which each pixel is blended toward the texel in the band's
 * middle row, giving a streaked blur that slides over the picture. Each frame,
 * updateDistortionParameters places the band from the Shift, Range and Frequency parameters and a
 * cubic ease over a repeating jitter period. It stores the band edges in m_fBlurStart and
 * m_fBlurStop, and updateUniforms hands those two fields to the shader.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.FloatParam;
import gl.render.RenderThread;

import java.util.Map;

public class GlitchEffect_BlurBar extends DistortionEffect_SinglePlane {

    /**
     * Band edges in texture y coordinates; the stop edge sits at most 0.1 above the start.
     */
    public float m_fBlurStart, m_fBlurStop;
    /**
     * Jitter period in microseconds; -1 means it has not been derived yet.
     */
    public long m_lJitterDuration;
    public EaseFunction m_easeFunction;

    /**
     * Base jitter period in microseconds at Frequency 1; the Frequency value divides it.
     */
    public static long DEFAULT_SHIFT_DURATION = 1000000L;

	/**
	 * Inside the band the mix weight rises from 0.5 at u_barStart to 1.0 at u_barStop, so the
	 * lower edge is almost all middle-row color. The strict comparisons mean a zero-height band
	 * touches no pixel and never reaches the division.
	 */
	public final static String FRAGMENT_BLUR_BAR =
		"#ifndef HAS_OFFSCREEN_TEXTURE\n" +
		"    #ifdef INPUT_IS_OES_TEXTURE\n" +
		"    #extension GL_OES_EGL_image_external : require\n" +
		"        uniform samplerExternalOES u_texture0;\n" +
		"    #else\n" +
		"    uniform sampler2D u_texture0;\n" +
		"    #endif\n" +
		"#else\n" +
		"    uniform sampler2D u_texture0;\n" +
		"#endif\n" +
		"precision highp float;\n" +
		"varying vec2 v_texCoords;\n" +
		"uniform float u_barStart;\n" +
		"uniform float u_barStop;\n" +
		"uniform int u_sampleCount;\n" +
		"uniform float u_totalProgress[30];\n" +
        "uniform float u_distortionProgress[30];\n" +
		"\n" +
		"void main(){\n" +
		"    if (( v_texCoords.y > u_barStart ) && ( v_texCoords.y < u_barStop )) {\n" +
        "        vec4 srcColor = texture2D(u_texture0, v_texCoords);\n" +
		"        vec4 blurColor = texture2D(u_texture0, vec2(v_texCoords.x, (u_barStart + u_barStop) / 2.0));\n" +
		"        float ratio = ( v_texCoords.y - u_barStart ) / ( u_barStop - u_barStart );\n" +
		"        ratio = ratio * 0.5 + 0.5;\n" +
		"        gl_FragColor = mix(srcColor, blurColor, ratio);\n" +
		"    } else {\n" +
		"        gl_FragColor = texture2D(u_texture0, v_texCoords);\n" +
		"    }\n" +
		"}";

	public GlitchEffect_BlurBar(Map<String, Object> iParam) {
		super(iParam);
	}

	@Override
    public void init() {
        super.init();

        m_easeFunction = new EaseFunction.CubicEaseInOut();
        // Resetting to the sentinel makes the first updateDistortionParameters call after init
        // derive the period again.
        m_lJitterDuration = -1;
    }

    @Override
    public void updateDistortionParameters(
        long iCurrentTimeUs,
        long iBeginTimeUs,
        long iEndTimeUs,
        long iPreparedDurationUs,
        float iConfiguredMaxShift,
        float iConfiguredFrequency) {

        long theDurationUs= iEndTimeUs - iBeginTimeUs;

        FrameProgress frameProgress= getFrameProgress(
            iCurrentTimeUs,
            iBeginTimeUs,
            iEndTimeUs,
            iPreparedDurationUs,
            theDurationUs);

        float theStartProgress= frameProgress.m_fStartProgress;
        float theStopProgress= frameProgress.m_fStopProgress;
        float theFrameDurationToProgressRatio= frameProgress.m_fFrameDurationToProgressRatio;

        m_sampleCount= getSampleCount(
            theStartProgress,
            theStopProgress,
            theFrameDurationToProgressRatio);

        float theEffectShift= ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Glitch_Shift_Name")).getValue();
        float theEffectRange= ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Glitch_Range_Name")).getValue();

        // Scaling Shift by 1 - Range bounds the start position: Shift 0.5 and Range 0.4 give 0.3,
        // so m_fBlurStart moves between 0.3 and 0.7.
        theEffectShift*= 1.0f - theEffectRange;

        // The jitter period is computed once and then reused for later frames
        if (-1 == m_lJitterDuration) {
            float theFrequency = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Frequency_Name")).getValue();
            // The +0.001 avoids a division by zero at Frequency 0. Example: a 3,000,000 us clip at
            // Frequency 1 gives a period of about 999,000, and the floor yields 3 jitters of
            // 1,000,000 each. A count of 0 falls back to one jitter spanning the whole clip.
            long theJitterCount = (long) Math.floor((double) theDurationUs / (long) (DEFAULT_SHIFT_DURATION / (theFrequency + 0.001f)));
            m_lJitterDuration = theDurationUs / ((theJitterCount > 0) ? theJitterCount : 1);
        }
        long theTimeInJitter= iCurrentTimeUs - iBeginTimeUs;
        // Folds elapsed time into one period, keeping an exact multiple at the period's end:
        // 2,500,000 with a 1,000,000 period leaves 500,000, which eases from input 0.5.
        while (theTimeInJitter> m_lJitterDuration) { theTimeInJitter-= m_lJitterDuration; }
        float theEasedValue= m_easeFunction.getEasedValue((float)theTimeInJitter/m_lJitterDuration);
        m_fBlurStart= theEffectShift + theEasedValue * theEffectRange;
        // Height stays 0.1 while the eased value is between 0.2 and 0.8 and tapers linearly to 0
        // at either end, so an eased value of 0.1 gives 0.05 and the band grows in and shrinks
        // out.
        float theHeight= 0.1f;
        if (theEasedValue < 0.2) {
            theHeight= 0.1f * (theEasedValue / 0.2f);
        } else if (theEasedValue > 0.8) {
            theHeight= 0.1f * ((1-theEasedValue) / (1-0.8f));
        }
        m_fBlurStop= m_fBlurStart + theHeight;

        // Only slot 0 is written, holding the frame's start progress and the band's eased
        // position.
        m_TotalProgress[0]= theStartProgress;
        m_DistortionProgress[0]= theEasedValue;
    }

    @Override
    public void updateUniforms() {
        super.updateUniforms();

        int uLoc = GLES20.glGetUniformLocation(mProgramObject, "u_barStart");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(uLoc, m_fBlurStart);
        RenderThread.checkGlError("glUniform1f");

        uLoc = GLES20.glGetUniformLocation(mProgramObject, "u_barStop");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(uLoc, m_fBlurStop);
        RenderThread.checkGlError("glUniform1f");
    }

    @Override
	public String getFragmentShaderCode() { return FRAGMENT_BLUR_BAR; }

    @Override
    public int getMaxSampleCount(boolean iIsSaving) { return 1; }
}

/*
 * Tints a frame by pushing every RGB channel by the same signed amount, (u_solidColor - 0.5) * 2 *
 * distortion progress, and averaging the result over u_sampleCount passes. Timing and the progress
 * values come from the continuous base class. init picks surge timings and a bounce ease-in with
 * its reverse, and updateUniforms adds the one extra uniform this shader needs.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class GlitchEffect_BlackOut extends GlitchEffect_ContinuousBase {

    public float m_fSolidColor;

    /**
     * Each loop pass samples the same texel, so the average is that texel plus the mean offset.
     * With u_solidColor 0 and ratio 0.5, each channel drops by 0.5; a ratio of 1 drives it to
     * black.
     */
    public final static String FRAGMENT_BLACKOUT_FX =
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
        "uniform int u_sampleCount;\n" +
        "uniform float u_totalProgress[30];\n" +
        "uniform float u_distortionProgress[30];\n" +
        "uniform float u_solidColor;\n" +
        "\n" +
        "void main(){\n" +
        "    vec4 color = vec4(0.0);\n" +
        "\n" +
        "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
        "        vec4 frameColor = texture2D(u_texture0, v_texCoords);\n" +
        "        float ratio = u_distortionProgress[i];\n" +
        "        frameColor.r = frameColor.r + ( u_solidColor - 0.5 ) * ratio * 2.0;\n" +
        "        frameColor.g = frameColor.g + ( u_solidColor - 0.5 ) * ratio * 2.0;\n" +
        "        frameColor.b = frameColor.b + ( u_solidColor - 0.5 ) * ratio * 2.0;\n" +
        "        color += frameColor;\n" +
        "    }\n" +
        "\n" +
        "    color /= float(u_sampleCount);\n" +
        "    gl_FragColor = color;\n" +
        "}";

    public GlitchEffect_BlackOut(Map<String, Object> iParam) {
        super(iParam);
    }

    @Override
    public void init() {
        super.init();

        // Assigned after super.init(), so these are the values in effect when init returns.
        m_lSurgeBase= 1000000;
        m_lSurgeGap= 800000;
        m_fSurgeRatioBase= 0.0f;
        m_easeFunction1 = new EaseFunction.BounceEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.BounceEaseIn());
        // Zero selects black: (0 - 0.5) * 2 is -1, so at full progress 1.0 is subtracted from each
        // channel.
        m_fSolidColor= 0.0f;
    }

    @Override
    public void updateUniforms() {
        super.updateUniforms();

        // The location is looked up on every call rather than cached.
        int uLoc = GLES20.glGetUniformLocation(mProgramObject, "u_solidColor");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(uLoc, m_fSolidColor);
        RenderThread.checkGlError("glUniform2f");
    }

    @Override
    public String getFragmentShaderCode() { return FRAGMENT_BLACKOUT_FX; }

    @Override
    public int getMaxSampleCount(boolean iIsSaving) { return 1; }

}

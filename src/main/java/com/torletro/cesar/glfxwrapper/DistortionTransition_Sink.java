/*
 * Draws a sink transition between two textures around a centre point. updateDistortionParameters
 * spreads m_sampleCount samples across the frame's progress window and gives each sample an eased
 * distortion amount. The fragment shader does one lookup per sample and averages them, moving the
 * first texture's sample points toward the edge and the second texture's toward the centre, with a
 * crossfade in between. updateUniforms adds the centre coordinates.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class DistortionTransition_Sink extends DistortionTransition_SinglePlane {

    /**
     * For each fragment the shader finds baseVector, the point where the ray from u_centerCoords
     * through the fragment meets the unit square's edge, and baseRatio, the fragment's distance as
     * a fraction of that ray. Samples below 0.45 progress read u_texture0 at the ratio eased
     * toward 1, samples above 0.55 read u_texture1 at the ratio eased toward 0, and samples
     * between blend the two linearly: at 0.5 the blend is 0.5. The arrays hold 30 floats, so
     * u_sampleCount must not exceed that.
     */
    private static final String FRAGMENT_SINK =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying vec2 v_texCoords;\n" +
            "uniform sampler2D u_texture0;\n" +
            "uniform sampler2D u_texture1;\n" +
            "uniform int u_sampleCount;\n" +
            "uniform float u_totalProgress[" + _MAX_SAMPLE_COUNT_FOR_PRODUCTION + "];\n" +
            "uniform float u_distortionProgress[" + _MAX_SAMPLE_COUNT_FOR_PRODUCTION + "];\n" +
            "uniform vec2 u_centerCoords;\n" +
            "\n" +
            "float distRatioUpdate1(float distRatio, int step) {\n" +
            "    float newDistRatio = 1.0;\n" +
            "    return (distRatio + (newDistRatio - distRatio) * u_distortionProgress[step]);\n" +
            "}\n \n" +
            "float distRatioUpdate2(float distRatio, int step) {\n" +
            "    float newDistRatio = 0.0;\n" +
            "    return (distRatio + (newDistRatio - distRatio) * u_distortionProgress[step]);\n" +
            "}\n \n" +
            "void main(){\n" +
            "    vec4 color = vec4(0.0);\n" +
            "\n" +
            "    vec2 vecDiff = ( v_texCoords - u_centerCoords ); \n" +
            "    float xCenterDiff = (vecDiff.x > 0.0)? (1.0-u_centerCoords.x): (-u_centerCoords.x);\n" +
            "    float yCenterDiff = (vecDiff.y > 0.0)? (1.0-u_centerCoords.y): (-u_centerCoords.y);\n" +
            "    float xRatio = vecDiff.x / xCenterDiff;\n" +
            "    float yRatio = vecDiff.y / yCenterDiff;\n" +
            "    vec2 baseVector;\n" +
            "    float baseRatio;\n" +
            "    if (xRatio > yRatio) {\n" +
            "        float yBoundDiff = xCenterDiff * vecDiff.y / vecDiff.x;\n" +
            "        baseVector = vec2(xCenterDiff, yBoundDiff);\n" +
            "        baseRatio = length(vecDiff) / length (baseVector);\n" +
            "    } else if ( yRatio > 0.0 ) { \n" +
            "        float xBoundDiff = yCenterDiff * vecDiff.x / vecDiff.y;\n" +
            "        baseVector = vec2(xBoundDiff, yCenterDiff);\n" +
            "        baseRatio = length(vecDiff) / length (baseVector);\n" +
            "    } else {\n" +
            "        baseVector = vec2(0.0, 0.0);\n" +
            "        baseRatio = 0.0;\n" +
            "    }\n" +
            "\n" +
            "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
            "        if ( u_totalProgress[i] < 0.45 ) {\n" +
            "            float newRatio = distRatioUpdate1(baseRatio, i);\n" +
            "            vec2 texCoords1 = baseVector * newRatio + u_centerCoords;\n" +
            "            color += texture2D(u_texture0, texCoords1);\n" +
            "        } else if ( u_totalProgress[i] > 0.55 ) {\n" +
            "            float newRatio = distRatioUpdate2(baseRatio, i);\n" +
            "            vec2 texCoords2 = baseVector * newRatio + u_centerCoords;\n" +
            "            color += texture2D(u_texture1, texCoords2);\n" +
            "        } else {\n" +
            "            float newRatio1 = distRatioUpdate1(baseRatio, i);\n" +
            "            vec2 texCoords1 = baseVector * newRatio1 + u_centerCoords;\n" +
            "            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n" +
            "            float newRatio2 = distRatioUpdate2(baseRatio, i);\n" +
            "            vec2 texCoords2 = baseVector * newRatio2 + u_centerCoords;\n" +
            "            vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n" +
            "            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n" +
            "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
            "        }\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = color / float(u_sampleCount);\n" +
            "}";

    /**
     * Centre in texture coordinates, defaulting to the middle and uploaded by updateUniforms.
     */
    public float m_fCenterX = 0.5f;
    public float m_fCenterY = 0.5f;

    /**
     * Used by updateDistortionParameters, the first for progress below 0.5 and the second for the
     * rest.
     */
    public EaseFunction m_easeFunction1;
    public EaseFunction m_easeFunction2;

    public DistortionTransition_Sink(Map<String, Object> globalContext)
    {
        super(globalContext);
    }

    @Override
    public void init() {
        super.init();
        // Thumbnails use a 0.85 time scale, and the transition span is capped at 800,000 µs.
        m_ThumbTimeScale = 0.85f;
        m_lMaxTransitionDuration = 800000;
        m_easeFunction1 = new EaseFunction.CubicEaseIn();
        // Second half uses the cubic ease wrapped in ReversedEaseFunction.
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
    }

    @Override
    public void updateUniforms()
    {
        int cc_location = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform2f(cc_location, m_fCenterX, m_fCenterY);
        RenderThread.checkGlError("glUniform2f");
    }

    @Override
    public String getFragmentShaderCode() { return FRAGMENT_SINK; }

    @Override
    public void updateDistortionParameters(float fStartProgress, float fEndProgress, float fUnit)
    {
        m_sampleCount = getSampleCount( fStartProgress, fEndProgress, fUnit);

        // Samples sit at fractions 1/n through n/n of the window, so the last sample equals
        // fEndProgress: n = 4 over 0.2 to 0.6 gives 0.3, 0.4, 0.5 and 0.6.
        float progressUnit = 1.0f / m_sampleCount;
        float currentSampleStep = progressUnit;
        for ( int i = 0; i < m_sampleCount; i++ ) {

            m_TotalProgress[i] = fStartProgress + (fEndProgress - fStartProgress) * currentSampleStep;
            // Each half is rescaled to 0..1 before easing: 0.3 maps to 0.6 for the first ease, and
            // 0.7 maps to 0.4 for the second.
            if ( m_TotalProgress[i] < 0.5 )
                m_DistortionProgress[i] = m_easeFunction1.getEasedValue( m_TotalProgress[i] * 2.0f );
            else
                m_DistortionProgress[i] = m_easeFunction2.getEasedValue( ( m_TotalProgress[i] - 0.5f )* 2.0f );
            currentSampleStep += progressUnit;
        }
    }
}

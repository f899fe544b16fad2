/*
 * Builds an explode transition between two textures. The shader keeps each pixel's direction from
 * a center point and remaps only its distance. The outgoing image is pulled inward, the incoming
 * image is pushed outward, and a glow that fades from white at the center to orange further out is
 * laid on top. Each frame, updateDistortionParameters splits the span from the last to the current
 * progress into samples, and the shader averages those samples into one color. updateUniforms
 * supplies the center. init must run before updateDistortionParameters because it creates the ease
 * functions.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class DistortionTransition_Explode extends DistortionTransition_SinglePlane {

    /**
     * distUpdate1 and distUpdate2 both compute s*d^4 + s*d^3 + s*d^2 + (1-3s)*d, which fixes d = 0
     * and d = 1 and is the identity when progress is 0. At progress 1, d = 0.5 maps to 0 under the
     * first (s = 0.5, floored by max) and to 1.1375 under the second (s = -0.6). Samples with
     * total progress below 0.45 read texture0, samples above 0.55 read texture1, and samples in
     * between blend linearly. Defining _REVERS_UPDATE_FUNCTION swaps which body each name gets.
     * The glow strength uses only the first sample's distortion progress.
     */
    public static final String FRAGMENT_EXPLODE =
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "precision highp float;\n" +
                    "varying vec2 v_texCoords;\n" +
                    "uniform sampler2D u_texture0;\n" +
                    "uniform sampler2D u_texture1;\n" +
                    "uniform int u_sampleCount;\n" +
                    "uniform float u_totalProgress[30];\n" +
                    "uniform float u_distortionProgress[30];\n" +
                    "uniform vec2 u_centerCoords;\n" +
                    "\n" +
                    "#ifndef _REVERS_UPDATE_FUNCTION\n" +
                    "float distUpdate1(float dist, float progress) {\n" +
                    "#else\n" +
                    "float distUpdate2(float dist, float progress) {\n" +
                    "#endif\n" +
                    "    float scale = progress * 0.5;\n"+
                    "    float scale2 = 1.0 - scale - scale - scale;\n"+
                    "    float Dist1 = scale * dist;\n"+
                    "    float Dist2 = ( Dist1 + scale ) * dist;\n"+
                    "    float Dist3 = ( Dist2 + scale ) * dist;\n"+
                    "    return max((( Dist3 + scale2 ) * dist), 0.0);\n" +
                    "}\n " +
                    "\n" +
                    "#ifndef _REVERS_UPDATE_FUNCTION\n" +
                    "float distUpdate2(float dist, float progress) {\n" +
                    "#else\n" +
                    "float distUpdate1(float dist, float progress) {\n" +
                    "#endif\n" +
                    "    float scale = progress * -0.6;\n"+
                    "    float scale2 = 1.0 - scale - scale - scale;\n"+
                    "    float Dist1 = scale * dist;\n"+
                    "    float Dist2 = ( Dist1 + scale ) * dist;\n"+
                    "    float Dist3 = ( Dist2 + scale ) * dist;\n"+
                    "    return (( Dist3 + scale2 ) * dist);\n" +
                    "}\n " +
                    "\n" +
                    "void main(){\n" +
                    "    vec4 color = vec4(0.0);\n" +
                    "\n" +
                    "    vec2 vecDiff = ( v_texCoords - u_centerCoords ); \n" +
                    "    float distDiff = length(vecDiff);\n" +
                    "    vec2 baseVector;\n" +
                    "    if (distDiff > 0.0) {\n" +
                    "        baseVector = vecDiff / distDiff;\n" +
                    "    } else {\n" +
                    "        baseVector = vec2(0.0, 0.0);\n" +
                    "    }\n" +
                    "\n" +
                    "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
                    "        if ( u_totalProgress[i] < 0.45 ) {\n" +
                    "            float newDist = distUpdate1(distDiff, u_distortionProgress[i]);\n" +
                    "            vec2 texCoords1 = baseVector * newDist + u_centerCoords;\n" +
                    "            color += texture2D(u_texture0, texCoords1);\n" +
                    "        } else if ( u_totalProgress[i] > 0.55 ) {\n" +
                    "            float newDist = distUpdate2(distDiff, u_distortionProgress[i]);\n" +
                    "            vec2 texCoords2 = baseVector * newDist + u_centerCoords;\n" +
                    "            color += texture2D(u_texture1, texCoords2);\n" +
                    "        } else {\n" +
                    "            float newDist1 = distUpdate1(distDiff, u_distortionProgress[i]);\n" +
                    "            vec2 texCoords1 = baseVector * newDist1 + u_centerCoords;\n" +
                    "            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n" +
                    "            float newDist2 = distUpdate2(distDiff, u_distortionProgress[i]);\n" +
                    "            vec2 texCoords2 = baseVector * newDist2 + u_centerCoords;\n" +
                    "            vec4 fadeInColor = texture2D(u_texture1, texCoords2);\n" +
                    "            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n" +
                    "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
                    "        }\n" +
                    "\n" +
                    "    }\n" +
                    "\n" +
                    "    color /= float(u_sampleCount);\n" +
                    "    gl_FragColor.a = 1.0;\n" +
                    "    float distanceRatio = max(0.0,  (1.0 - distDiff) * 1.2);\n" +
                    "    float tempRatio = min(1.0, u_distortionProgress[0] * distanceRatio);\n" +
                    "    float colorR = min(1.0, 2.0*distanceRatio);\n" +
                    "    float colorG = min(1.0, 1.5*distanceRatio);\n" +
                    "    float colorB = min(1.0, 1.2*distanceRatio);\n" +
                    "    gl_FragColor.r = color.r + ( colorR - color.r ) * tempRatio;\n" +
                    "    gl_FragColor.g = color.g + ( colorG - color.g ) * tempRatio;\n" +
                    "    gl_FragColor.b = color.b + ( colorB - color.b ) * tempRatio;\n" +
            		"}";

    /**
     * The first curve shapes total progress below 0.5. The second, a cubic ease-in wrapped in
     * ReversedEaseFunction, shapes the rest. Both are null until init runs.
     */
    public EaseFunction m_easeFunction1;
    public EaseFunction m_easeFunction2;

    /**
     * Center in texture coordinates, where 0.5, 0.5 is the middle of the image; updateUniforms
     * sends these values as u_centerCoords on every call.
     */
    public float m_fCenterX = 0.5f;
    public float m_fCenterY = 0.5f;

    public DistortionTransition_Explode(Map<String, Object> effectOptions) {
        super(effectOptions);
    }

    /**
     * super.init() runs first, so the time scale, duration and ease functions set below are the
     * values left in place when init returns.
     */
    @Override
    public void init() {
        super.init();
        m_ThumbTimeScale = 0.85f;
        m_lMaxTransitionDuration = 800000;
        m_easeFunction1 = new EaseFunction.CubicEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
    }

    /**
     * Fills m_TotalProgress and m_DistortionProgress with one entry per sample. The shader
     * declares both arrays with 30 entries, so the sample count must stay at or below 30.
     */
    @Override
    public void updateDistortionParameters(float fLastProgress, float fCurrentProgress,
                                              float trackRatio) {
        float fTick;
        m_sampleCount = getSampleCount(fLastProgress, fCurrentProgress, trackRatio);
        // Spacing between samples as a fraction of the interval; for 4 samples it is 0.25.
        fTick = 1.0f/(float)m_sampleCount;

        // the step is accumulated tick by tick
        float fStep = fTick;
        // fStep starts at fTick, not 0, so sample i sits at fraction (i + 1) / n and the last
        // sample reaches fCurrentProgress, up to float rounding. With 4 samples from 0.2 to 0.6,
        // the totals are 0.3, 0.4, 0.5 and 0.6. If both progress values are equal, every sample
        // gets the same total.
        for(int i = 0; i < m_sampleCount; i++, fStep += fTick) {
            float fTotalProgress = (fCurrentProgress-fLastProgress)*fStep + fLastProgress;
            m_TotalProgress[i] = fTotalProgress;
            // The transition splits at 0.5 and each half is rescaled to an input from 0 to 1: a
            // total of 0.3 passes 0.6 to the first curve, and 0.75 passes 0.5 to the second. The
            // shader's crossfade window from 0.45 to 0.55 straddles this split.
            float fDistortionProgress = fTotalProgress < 0.5f?
                    m_easeFunction1.getEasedValue(fTotalProgress * 2.0f):
                    m_easeFunction2.getEasedValue((fTotalProgress - 0.5f) * 2.0f);

            m_DistortionProgress[i] = fDistortionProgress;
        }
    }

    /**
     * Only the center is uploaded here. Its location is looked up by name on each call, and
     * glUniform2f applies to the program currently in use, so mProgramObject must be active.
     */
    @Override
    public void updateUniforms() {
        int userCenter = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform2f(userCenter, m_fCenterX, m_fCenterY);
        RenderThread.checkGlError("glUniform2f");
    }

    /**
     * The uniform names in this shader text must match the one looked up in updateUniforms.
     */
    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_EXPLODE;
    }
}

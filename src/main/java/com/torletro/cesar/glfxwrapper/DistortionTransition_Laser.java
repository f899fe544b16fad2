/*
 * Builds a rotating zoom transition between two textures. For each pixel, the shader finds where
 * the ray from the center through that pixel meets the image border, and stores the pixel as a
 * fraction of that ray. With center 0.5, 0.5 and pixel 0.75, 0.6, the ray hits the right edge at
 * offset 0.5, 0.2 and the fraction is 0.5; a pixel exactly at the center gets a zero ray and
 * always reads the center. Each sample turns the ray by an angle scaled by its distortion progress
 * and moves along it. updateDistortionParameters fills the per-sample progress, and updateUniforms
 * sends the center, angles and aspect ratio.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class DistortionTransition_Laser extends DistortionTransition_SinglePlane {

    /**
     * distRatioUpdate1 multiplies the fraction by 1 + 4p and caps it at 0.99, so at p = 1 a
     * fraction of 0.1 becomes 0.5 and any fraction of 0.198 or more reads near the border.
     * distRatioUpdate2 multiplies by 1 - 0.9p but never returns less than p: at p = 0 it keeps the
     * fraction, and at p = 1 every pixel reads the border point of its ray. The rotation is the
     * standard 2D matrix, (c*x - s*y, s*x + c*y). Samples with total progress from 0.45 to 0.55
     * crossfade, and the sum is divided by the sample count.
     */
    private static final String FRAGMENT_LASER =
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "precision highp float;\n" +
                    "varying vec2 v_texCoords;\n" +
                    "uniform sampler2D u_texture0;\n" +
                    "uniform sampler2D u_texture1;\n" +
                    "uniform int u_sampleCount;\n" +
                    "uniform float u_totalProgress[30];\n" +
                    "uniform float u_distortionProgress[30];\n" +
                    "uniform vec2 u_centerCoords;\n" +
                    "uniform float u_angle1;\n" +
                    "uniform float u_angle2;\n" +
                    "uniform float u_aspectRatio;\n" +
                    "\n" +
                    "float distRatioUpdate1(float distRatio, int step) {\n" +
                    "    float newRatio = 5.0;\n" +
                    "    float ratio = (1.0 + (newRatio - 1.0) * u_distortionProgress[step]);\n" +
                    "    float result = distRatio * ratio;\n" +
                    "    return (( result < 0.99 )? result : 0.99);\n" +
                    "}\n " +
                    "\n" +
                    "float distRatioUpdate2(float distRatio, int step) {\n" +
                    "    float newRatio = 0.1;\n" +
                    "    float ratio = (1.0 + (newRatio - 1.0) * u_distortionProgress[step]);\n" +
                    "    float result =  distRatio * ratio;\n" +
                    "    return (( result > u_distortionProgress[step] )? result : u_distortionProgress[step]);\n" +
                    "}\n " +
                    "\n" +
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
                    "    float baseVectorLength;\n" +
                    "    if (xRatio > yRatio) {\n" +
                    "        float yBoundDiff = xCenterDiff * vecDiff.y / vecDiff.x;\n" +
                    "        baseVector = vec2(xCenterDiff, yBoundDiff);\n" +
                    "        baseVectorLength = length (baseVector);\n" +
                    "        baseRatio = length(vecDiff) / baseVectorLength;\n" +
                    "    } else if ( yRatio > 0.0 ) { \n" +
                    "        float xBoundDiff = yCenterDiff * vecDiff.x / vecDiff.y;\n" +
                    "        baseVector = vec2(xBoundDiff, yCenterDiff);\n" +
                    "        baseVectorLength = length (baseVector);\n" +
                    "        baseRatio = length(vecDiff) / baseVectorLength;\n" +
                    "    } else {\n" +
                    "        baseVector = vec2(0.0, 0.0);\n" +
                    "        baseRatio = 0.0;\n" +
                    "        baseVectorLength = 0.0;\n" +
                    "    }\n" +
                    "\n" +
                    "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
                    "        float theta = (u_totalProgress[i] < 0.5 ? u_angle1 : u_angle2) * u_distortionProgress[i];\n" +
                    "        float s = sin(theta);\n" +
                    "        float c = cos(theta);\n" +
                    "\n" +
                    "        if ( u_totalProgress[i] < 0.45 ) {\n" +
                    "            float newRatio = distRatioUpdate1(baseRatio, i);\n" +
                    "            vec2 texCoords1 = baseVector;\n" +
                    "            texCoords1.x *= u_aspectRatio;\n" +
                    "            texCoords1 = vec2(dot(texCoords1, vec2(c, -s)), dot(texCoords1, vec2(s, c)));\n" +
                    "            texCoords1.x /= u_aspectRatio;\n" +
                    "            texCoords1 = texCoords1 * newRatio + u_centerCoords;\n" +
                    "            color += texture2D(u_texture0, texCoords1);\n" +
                    "        } else if ( u_totalProgress[i] > 0.55 ) {\n" +
                    "            float newRatio = distRatioUpdate2(baseRatio, i);\n" +
                    "            vec2 texCoords2 = baseVector;\n" +
                    "            texCoords2.x *= u_aspectRatio;\n" +
                    "            texCoords2 = vec2(dot(texCoords2, vec2(c, -s)), dot(texCoords2, vec2(s, c)));\n" +
                    "            texCoords2.x /= u_aspectRatio;\n" +
                    "            texCoords2 = texCoords2 * newRatio + u_centerCoords;\n" +
                    "            color += texture2D(u_texture1, texCoords2);\n" +
                    "        } else {\n" +
                    "            float newRatio1 = distRatioUpdate1(baseRatio, i);\n" +
                    "            vec2 texCoords1 = baseVector;\n" +
                    "            texCoords1.x *= u_aspectRatio;\n" +
                    "            texCoords1 = vec2(dot(texCoords1, vec2(c, -s)), dot(texCoords1, vec2(s, c)));\n" +
                    "            texCoords1.x /= u_aspectRatio;\n" +
                    "            texCoords1 = texCoords1 * newRatio1 + u_centerCoords;\n" +
                    "            vec4 fadeOutColor = texture2D(u_texture0, texCoords1);\n" +
                    "            float newRatio2 = distRatioUpdate2(baseRatio, i);\n" +
                    "            vec2 texCoords2 = baseVector;\n" +
                    "            texCoords2.x *= u_aspectRatio;\n" +
                    "            texCoords2 = vec2(dot(texCoords2, vec2(c, -s)), dot(texCoords2, vec2(s, c)));\n" +
                    "            texCoords2.x /= u_aspectRatio;\n" +
                    "            texCoords2 = texCoords2 * newRatio2 + u_centerCoords;\n" +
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
     * The first curve shapes total progress below 0.5. The second, a cubic ease-in wrapped in
     * ReversedEaseFunction, shapes the rest. Both are created in init.
     */
    public EaseFunction m_easeFunction1;
    public EaseFunction m_easeFunction2;

    /**
     * Angles of the first and second half, in degrees. The shader picks each sample's angle from
     * its own half.
     */
    public float m_fRotationAngle1 = -180.0f;
    /**
     * The shader's angle is the chosen angle times distortion progress, so at progress 1 these
     * values turn the ray half a circle in opposite directions, and at progress 0 there is no
     * turn.
     */
    public float m_fRotationAngle2 = 180.0f;
    /**
     * Center in texture coordinates, where 0.5, 0.5 is the middle of the image; sent as
     * u_centerCoords by updateUniforms.
     */
    public float m_fCenterX = 0.5f;
    public float m_fCenterY = 0.5f;

    public DistortionTransition_Laser(Map<String, Object> effectOptions) {
        super(effectOptions);
    }

    /**
     * The duration is set after super.init(), so it is the value left in place. The ease functions
     * must exist before updateDistortionParameters is called.
     */
    @Override
    public void init() {
        super.init();
        m_lMaxTransitionDuration = 1200000;
        m_easeFunction1 = new EaseFunction.CubicEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
    }

    /**
     * Writes one total and one distortion progress per sample. The shader's arrays hold 30
     * entries, so the sample count must stay at or below 30.
     */
    @Override
    public void updateDistortionParameters(float fLastProgress,
                    float fCurrentProgress, float trackRatio) {
        float fTick;
        m_sampleCount = getSampleCount(fLastProgress, fCurrentProgress, trackRatio);
        // Spacing between samples as a fraction of the interval; 3 samples give 1/3.
        fTick = 1.0f/(float)m_sampleCount;

        // the step is accumulated tick by tick
        float fStep = fTick;
        // fStep starts at fTick, so sample i sits at fraction (i + 1) / n: 3 samples from 0.4 to
        // 0.7 give 0.5, 0.6 and 0.7, and the last reaches fCurrentProgress up to float rounding.
        for(int i = 0; i < m_sampleCount; i++, fStep += fTick) {
            float fTotalProgress = (fCurrentProgress-fLastProgress)*fStep + fLastProgress;
            m_TotalProgress[i] = fTotalProgress;
            float fDistortionProgress;
            // The 0.5 split matches the shader's choice between u_angle1 and u_angle2, so each
            // sample takes its ease curve and its angle from the same half. A total of exactly 0.5
            // goes to the second half with input 0.
            if (fTotalProgress < 0.5f) {
                fDistortionProgress = m_easeFunction1.getEasedValue(fTotalProgress * 2.0f);
            } else {
                fDistortionProgress = m_easeFunction2.getEasedValue((fTotalProgress - 0.5f) * 2.0f);
            }
            m_DistortionProgress[i] = fDistortionProgress;
        }
    }

    /**
     * Location lookups happen by name on every call, and glUniform calls apply to the program
     * currently in use, so mProgramObject must be active.
     */
    @Override
    public void updateUniforms() {
        int userCenter = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform2f(userCenter, m_fCenterX, m_fCenterY);
        RenderThread.checkGlError("glUniform2f");

        int rotationAngle = GLES20.glGetUniformLocation(mProgramObject, "u_angle1");
        RenderThread.checkGlError("glGetUniformLocation");
        // Degrees are converted here because the shader passes the angles straight to sin and cos.
        GLES20.glUniform1f(rotationAngle, (float) Math.toRadians(m_fRotationAngle1));
        RenderThread.checkGlError("glUniform1f");

        // The same conversion applies here: 180 degrees is sent as pi radians.
        rotationAngle = GLES20.glGetUniformLocation(mProgramObject, "u_angle2");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(rotationAngle, (float) Math.toRadians(m_fRotationAngle2));
        RenderThread.checkGlError("glUniform1f");

        // Width over height in pixels; for example 1920 / 1080 gives about 1.78, and the casts
        // keep the fraction. The shader multiplies x offsets by this value before rotating and
        // divides them after, so the turn stays circular on a non-square view rather than sweeping
        // an ellipse.
        int aspectRatio = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(aspectRatio, (float) mViewWidth / (float) mViewHeight);
        RenderThread.checkGlError("glUniform2f");
    }

    /**
     * The uniform names in this shader text must match those looked up in updateUniforms.
     */
    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_LASER;
    }
}

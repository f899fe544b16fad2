/*
 * Renders a swirl transition between two textures as a single-plane distortion pass.
 * updateDistortionParameters fills the per-sample progress arrays across the span from
 * fromProgress to toProgress. updateUniforms sends the center, both angles, the scale and the
 * aspect ratio to the program. The fragment shader then averages one swirled lookup per sample,
 * which blurs the motion over that span. Texture 0 shows early in the transition and texture 1
 * late, with a crossfade around the midpoint; updateUniforms reads the public fields on every
 * call, so changes to them take effect on the next call.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class DistortionTransition_Swirl extends DistortionTransition_SinglePlane 
{
    /**
     * Eases the first half of total progress, after rescaling it to 0..1 by x * 2, into distortion
     * progress.
     */
    public EaseFunction m_easeFunction1;
    /**
     * Eases the second half, after rescaling it to 0..1 by (x - 0.5) * 2, into distortion
     * progress.
     */
    public EaseFunction m_easeFunction2;
    /**
     * Twist in degrees for samples whose total progress is below 0.5; it is sent to the shader as
     * u_angle1, in radians.
     */
    public float m_fRotationAngle1;
    /**
     * Twist in degrees for samples at total progress 0.5 or above; it is sent as u_angle2, in
     * radians.
     */
    public float m_fRotationAngle2;
    private float m_fRotationAngle;
    /**
     * The swirl center is in texture coordinates, and 0.5, 0.5 is the middle of the frame.
     */
    public float m_fCenterX;
    public float m_fCenterY;
    /**
     * Offset multiplier reached at distortion progress 1; at that point the shader samples 1.3
     * times farther from the center.
     */
    public float m_fScaleTarget;
    
    /**
     * Per sample, the shader scales the pixel's offset from the center and rotates it by angle *
     * (1 - length / 0.8) * progress: a full twist at the center, none at length 0.8 and reversed
     * beyond that. x is stretched by the aspect ratio around the rotation so the swirl stays
     * circular on screen. Below total progress 0.45 it reads texture 0 and above 0.55 texture 1.
     * Between those it mixes by (t - 0.45) / 0.1, reading the other texture at progress 1 + |t -
     * 0.5| * 2, which is 1.1 at either edge. The 30-entry arrays cap the sample count at 30.
     */
    private static final String FRAGMENT_SWIRL = "#extension GL_OES_EGL_image_external : require\n" +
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
            "float g_angle;\n" +
            "uniform float u_scale;\n" +
            "uniform float u_aspectRatio;\n" +
            "\n" +
            "float distRatioUpdate(float progress) {\n" +
            "    float ratio = (1.0 + (u_scale - 1.0) * progress);\n" +
            "    return ratio;\n" +
            "}\n" + 
            " \n" +
            "vec2 getRotatedCoords (vec2 vecDiff, float progress) {\n" +
            "    vec2 texCoords = vecDiff * distRatioUpdate(progress);\n" +
            "    float lengthRatio = length(texCoords) / 0.8;\n" +
            "    lengthRatio = 1.0 - lengthRatio;\n" +
            "    float theta = g_angle * lengthRatio * progress;\n" +
            "    float s = sin(theta);\n" +
            "    float c = cos(theta);\n" +
            "    texCoords.x *= u_aspectRatio;\n" + 
            "    texCoords = vec2(dot(texCoords, vec2(c, -s)), dot(texCoords, vec2(s, c)));\n" +
            "    texCoords.x /= u_aspectRatio;\n" +
            "    texCoords = texCoords + u_centerCoords;\n" +
            "    return texCoords;\n" +
            "}\n" +
            "\n" +
            "void main(){\n" +
            "    vec4 color = vec4(0.0);\n" + 
            "\n" +
            "    vec2 vecDiff = v_texCoords - u_centerCoords;\n" + 
            "\n" +
            "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
            "        g_angle = u_totalProgress[i] < 0.5 ? u_angle1 : u_angle2;\n" +
            "        vec2 texCoords = getRotatedCoords(vecDiff, u_distortionProgress[i]);\n" + 
            "\n" +
            "        if ( u_totalProgress[i] < 0.45 ) {\n" +
            "            color += texture2D(u_texture0, texCoords);\n" +
            "        } else if ( u_totalProgress[i] > 0.55 ) {\n" +
            "            color += texture2D(u_texture1, texCoords);\n" +
            "        } else {\n" +
            "            vec4 fadeOutColor, fadeInColor;\n" +
            "            if(u_totalProgress[i] < 0.5) {\n" +
            "                fadeOutColor = texture2D(u_texture0, texCoords);\n" +
            "                vec2 texCoords2 = getRotatedCoords(vecDiff, 1.0 + (0.5-u_totalProgress[i])*2.0);\n" +
            "                fadeInColor = texture2D(u_texture1, texCoords2);\n" +
            "            } else {\n" +
            "                vec2 texCoords2 = getRotatedCoords(vecDiff, 1.0 + (u_totalProgress[i]-0.5)*2.0);\n" +
            "                fadeOutColor = texture2D(u_texture0, texCoords2);\n" +
            "                fadeInColor = texture2D(u_texture1, texCoords);\n" +
            "            }\n" +
            "            float ratio = ( u_totalProgress[i] - 0.45 ) / 0.1;\n" +
            "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
            "        }\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = color / float(u_sampleCount);\n" +
            "}";    
    
    public DistortionTransition_Swirl(Map<String, Object> configuration) 
    {
        super(configuration);
    }
    
    @Override
    public void init() 
    {
        super.init();
        
        // These are assigned after super.init(), so any value the base initialization gives these
        // fields is replaced.
        m_lMaxTransitionDuration = 1000000;
        m_easeFunction1 = new EaseFunction.QuadraticEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.QuadraticEaseIn());
        // The opposite signs make the swirl leaving texture 0 and the swirl arriving at texture 1
        // turn in opposite directions.
        m_fRotationAngle1 =  180.0f;
        m_fRotationAngle2 = -180.0f;
        m_fCenterX = 0.5f;
        m_fCenterY = 0.5f;
        m_fScaleTarget = 1.3f;
    }

    @Override
    public void updateDistortionParameters(float fromProgress, float toProgress, float strength) {
        // The samples cover the progress span passed in; the count must not exceed the 30 entries
        // the shader arrays hold.
        m_sampleCount = getSampleCount(fromProgress, toProgress, strength);
        float step = 1.0f / m_sampleCount;
        // Starting at one step rather than zero puts sample i at fraction (i + 1) / n, so the last
        // sample lands on toProgress. For example, 0.2 to 0.4 with n = 4 gives 0.25, 0.3, 0.35 and
        // 0.4.
        float progressStep = step;
        for (int i = 0; i < m_sampleCount; i++) {
            float x = fromProgress + (toProgress - fromProgress) * progressStep;
            m_TotalProgress[i] = x;
            // The shader uses the same 0.5 split to pick the angle. For example, x = 0.25 feeds
            // 0.5 to the first ease and x = 0.75 feeds 0.5 to the second.
            if (x < 0.5) {
                m_DistortionProgress[i] = m_easeFunction1.getEasedValue(x * 2.0f);
                // Overwritten on every sample; the shader picks each sample's angle from its own
                // half.
                m_fRotationAngle = m_fRotationAngle1;
            } else {
                m_DistortionProgress[i] = m_easeFunction2.getEasedValue((x-0.5f) * 2.0f);
                m_fRotationAngle = m_fRotationAngle2;
            }

            progressStep += step;
        }
    }
    
    @Override
    public void updateUniforms()
    {
        // Each location is looked up by name on every call, so these strings must match the
        // uniform names in the shader.
        int handle = GLES20.glGetUniformLocation(mProgramObject, "u_centerCoords");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform2f(handle, m_fCenterX, m_fCenterY);
        RenderThread.checkGlError("glUniform2f");
        
        handle = GLES20.glGetUniformLocation(mProgramObject, "u_angle1");
        RenderThread.checkGlError("glGetUniformLocation");
        // The shader passes these angles to sin and cos, so the degree fields are converted here;
        // 180 becomes about 3.1416.
        GLES20.glUniform1f(handle, (float)Math.toRadians(m_fRotationAngle1));
        RenderThread.checkGlError("glUniform1f");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_angle2");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(handle, (float)Math.toRadians(m_fRotationAngle2));
        RenderThread.checkGlError("glUniform1f");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_scale");
        RenderThread.checkGlError("glGetUniformLocation");
        // The shader interpolates from 1 at progress 0 to this value at progress 1, giving 1.15 at
        // progress 0.5.
        GLES20.glUniform1f(handle, m_fScaleTarget);
        RenderThread.checkGlError("glUniform1f");

        handle = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");
        RenderThread.checkGlError("glGetUniformLocation");
        // Casting before dividing avoids integer division: a 1920 by 1080 view gives about 1.778.
        GLES20.glUniform1f(handle, (float)mViewWidth/mViewHeight);
        RenderThread.checkGlError("glUniform2f");    
    }

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_SWIRL;
    }
}

/*
 * Vertical slide with motion blur, the same scheme as the horizontal slide but along y: each
 * sample's eased progress becomes a negative y translation of up to 1.2 per unit, so the outgoing
 * image shifts toward larger y and the incoming one follows from smaller y with a 0.2 black gap
 * between them. updateUniforms sends the slide factor the shader needs to undo the shift for the
 * incoming image.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class WhipTransition_Slide2 extends WhipTransition_SinglePlane {
    /**
     * Per sample, y of 0 or more reads the outgoing texture, y at or below 1 minus the slide
     * factor reads the incoming one shifted back, and the band between adds black. Example with
     * translation -0.6: fragments from y 0.6 read the outgoing image at 0 to 0.4, those up to 0.4
     * read the incoming at 0.6 to 1.0, and 0.4 to 0.6 stays black.
     */
    private static String FRAGMENT_SLIDE_DOWN =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision highp float;\n" +
                    "varying vec2 v_texCoords;\n" +
                    "uniform sampler2D u_texture0;\n" +
                    "uniform sampler2D u_texture1;\n" +
                    "uniform int u_sampleCount;\n" +
                    "uniform float u_X_Scale[30];\n" +
                    "uniform float u_X_Skew[30];\n" +
                    "uniform float u_X_Translate[30];\n" +
                    "uniform float u_Y_Skew[30];\n" +
                    "uniform float u_Y_Scale[30];\n" +
                    "uniform float u_Y_Translate[30];\n" +
                    "uniform float u_slideFactor;\n" +
                    "\n" +
                    "uniform float fProgress;\n" +
                    "\n" +
                    "void main(){\n" +
                    "\n"+
                    "    vec2 texCoords;\n" +
                    "    vec4 color = vec4(0.0);\n" +
                    "\n" +
                    "    float ratio = 0.1;\n" +
                    "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
                    "        texCoords.x = u_X_Scale[i] * v_texCoords.x + u_X_Skew[i]  * v_texCoords.y + u_X_Translate[i];\n" +
                    "        texCoords.y = u_Y_Skew[i]  * v_texCoords.x + u_Y_Scale[i] * v_texCoords.y + u_Y_Translate[i];\n" +
                    "\n" +
                    "        // optimized for slide-down case\n" +
                    "        if ( texCoords.y >= 0.0 ) {\n" +
                    "            color += texture2D(u_texture0, texCoords);\n" +
                    "        } else if ( texCoords.y <= ( 1.0 - u_slideFactor )) {\n" +
                    "            texCoords.y += u_slideFactor;\n" +
                    "            color += texture2D(u_texture1, texCoords);\n" +
                    "        } else {\n" +
                    "            color += vec4(0);\n" +
                    "        }\n" +
                    "    }\n" +
                    "\n" +
                    "    gl_FragColor = color / float(u_sampleCount);\n" +
                    "}";

    /**
     * Distance per unit of eased progress; updateUniforms sends the same value as u_slideFactor so
     * the shader's split matches the translation.
     */
    public final float m_fSlideFactor = 1.2f;
    public EaseFunction m_easeFunction;

    public WhipTransition_Slide2(Map<String, Object> paramsMapP) {
        super(paramsMapP);
    }

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_SLIDE_DOWN;
    }

    @Override
    public void init() {
        super.init();

        // Thumbnails run at about two-thirds speed, and prepare caps the stretched transition at
        // 400,000 time units.
        m_ThumbTimeScale = 0.667f;
        m_lMaxTransitionDuration = 400000;
        m_easeFunction = new EaseFunction.CubicEaseInOut();
    }

    @Override
    public void updateMotionParameters(float p_fInitP, float p_fEndP, float p_fFrameRatioP) {
        Matrix matrix = new Matrix();
        m_sampleCount = getSampleCount(p_fInitP, p_fEndP, p_fFrameRatioP);

        // Sample i sits at fraction (i+1)/n of the window, so the last sample lands on the end
        // progress; 4 samples over 0.4 to 0.5 use 0.425, 0.45, 0.475 and 0.5.
        float fIncreaseRatio = 1f / (float) (m_sampleCount);
        float fCurRatio = fIncreaseRatio;

        float[] matrixValue = new float[9];
        for (int i = 0; i < m_sampleCount; i++) {

            // samples are spread evenly between the start and end progress
            float fTranslateY = -m_easeFunction.getEasedValue((p_fEndP - p_fInitP) * fCurRatio + p_fInitP) * m_fSlideFactor;

            // Only Y_Translate differs between samples; scales stay 1 and skews 0.
            matrix.setTranslate(0, fTranslateY);
            matrix.getValues(matrixValue);

            m_X_Scale[i] = matrixValue[0];
            m_X_Skew[i] = matrixValue[1];
            m_X_Translate[i] = matrixValue[2];

            m_Y_Skew[i] = matrixValue[3];
            m_Y_Scale[i] = matrixValue[4];
            m_Y_Translate[i] = matrixValue[5];
            fCurRatio += fIncreaseRatio;

        }
    }

    @Override
    public void updateUniforms() {
        int handle;
        handle = GLES20.glGetUniformLocation(mProgramObject, "u_slideFactor");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(handle, m_fSlideFactor);
        RenderThread.checkGlError("glUniform1f");
    }
}

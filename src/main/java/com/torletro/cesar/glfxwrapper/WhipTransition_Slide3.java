/*
 * Renders a sliding transition with motion blur. The outgoing frame moves to the right and the
 * incoming frame follows it in from the left. updateMotionParameters puts one eased translation
 * per sample into the inherited affine arrays. The fragment shader averages one lookup per sample.
 * updateUniforms sends the slide distance that the shader needs to tell the two frames apart.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class WhipTransition_Slide3 extends WhipTransition_SinglePlane {

    /**
     * Maps a time inside the sampling window to slide progress; it is null until init assigns it.
     */
    public EaseFunction m_easeFunction;

    /**
     * How far, in texture widths, the outgoing frame travels at full progress; because it is above
     * 1, a black band 0.2 wide opens between the two frames.
     */
    public final float m_fSlideFactor = 1.2f;

    /**
     * For each sample, a coordinate inside 0..1 reads texture0, one at or left of 1 minus the
     * factor reads texture1 shifted right by the factor, and anything else is black. At progress
     * 0.5, x 0.5 becomes -0.1 and lands in the band, while x 0.1 becomes -0.5 and reads texture1
     * at 0.7.
     */
    private static final String FRAGMENT_SLIDE_RIGHT = "" +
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
            "\n" +
            "    vec2 texCoords;\n" +
            "    vec4 color = vec4(0.0);\n" +
            "\n" +
            "    float ratio = 0.1;\n" +
            "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
            "        texCoords.x = u_X_Scale[i] * v_texCoords.x + u_X_Skew[i]  * v_texCoords.y + u_X_Translate[i];\n" +
            "        texCoords.y = u_Y_Skew[i]  * v_texCoords.x + u_Y_Scale[i] * v_texCoords.y + u_Y_Translate[i];\n" +
            "\n" +
            "        // optimized for slide-right case\n" +
            "        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 )) {\n" +
            "            color += texture2D(u_texture0, texCoords);\n" +
            "        } else if ( texCoords.x <= ( 1.0 - u_slideFactor )) {\n" +
            "            texCoords.x += u_slideFactor;\n" +
            "            color += texture2D(u_texture1, texCoords);\n" +
            "        } else {\n" +
            "            color += vec4(0);\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = color / float(u_sampleCount);\n" +
            "}";

    public WhipTransition_Slide3(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public void init() {
        // super.init runs first so that the assignments below override anything it sets.
        super.init();
        m_ThumbTimeScale = 0.667f;
        m_lMaxTransitionDuration = 400000;
        m_easeFunction = new EaseFunction.CubicEaseInOut();
    }

    /**
     * Samples land at n even steps that end exactly at localTimeEnd and skip localTimeStart, so
     * n=4 over 0.2..0.4 gives 0.25, 0.3, 0.35 and 0.4. Each eased progress p becomes a pure
     * translation of -1.2p, so only the X translate entry changes.
     */
    @Override
    public void updateMotionParameters(float localTimeStart, float localTimeEnd, float fDuration) {
        Matrix matrix = new Matrix();

        // The shader's uniform arrays hold 30 entries, which limits how many samples it can read.
        m_sampleCount = getSampleCount(localTimeStart, localTimeEnd, fDuration);

        float invSampleCount = 1.0f / m_sampleCount;
        float fPosition = invSampleCount;

        float[] matrixValues = new float[9];
        float progress;

        for (int i =0; i < m_sampleCount; i++) {
            progress = m_easeFunction.getEasedValue(fPosition*(localTimeEnd - localTimeStart) + localTimeStart);
            matrix.setTranslate(-progress * m_fSlideFactor, 0);
            matrix.getValues(matrixValues);

            m_X_Scale[i]     = matrixValues[Matrix.MSCALE_X];
            m_X_Skew[i]      = matrixValues[Matrix.MSKEW_X];
            m_X_Translate[i] = matrixValues[Matrix.MTRANS_X];

            m_Y_Skew[i]      = matrixValues[Matrix.MSKEW_Y];
            m_Y_Scale[i]     = matrixValues[Matrix.MSCALE_Y];
            m_Y_Translate[i] = matrixValues[Matrix.MTRANS_Y];

            fPosition += invSampleCount;
        }
    }

    /**
     * The shader's shift back onto texture1 lines up only while this value matches the factor used
     * for the translations.
     */
    @Override
    public void updateUniforms() {

        // set slide factor
        int nHandle = GLES20.glGetUniformLocation(mProgramObject, "u_slideFactor");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(nHandle, m_fSlideFactor);
        RenderThread.checkGlError("glUniform1f");

    }

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_SLIDE_RIGHT;
    }
}

/*
 * Renders a zoom transition with motion blur that scales both frames about the centre and switches
 * from the outgoing to the incoming frame near the midpoint. updateMotionParameters turns each
 * eased sample time into a centre-anchored scale and stores it in the inherited per-sample affine
 * arrays. The shader applies each scale, blacks out coordinates that fall outside the texture and
 * averages the samples. m_bZoomIn, set in init, chooses the direction of the scale.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;

import java.util.Map;

public class WhipTransition_ZoomIn extends WhipTransition_SinglePlane {

    public EaseFunction m_easeFunction;

    /**
     * When true, the code divides by the factor, so coordinates spread out and the picture shrinks
     * toward the centre; when false, it multiplies, which enlarges the centre.
     */
    public boolean m_bZoomIn;

    /**
     * All samples share one fProgress uniform for the switch: below 0.45 they read texture0, above
     * 0.55 texture1, and in between a linear mix weighted by (fProgress - 0.45)/0.1, so 0.5 gives
     * an even blend.
     */
    private static final String FRAGMENT_ZOOM = "" +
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
            "        if (( texCoords.x < 0.0 ) || ( texCoords.x > 1.0 ) ||\n" +
            "            ( texCoords.y < 0.0 ) || ( texCoords.y > 1.0 )) {\n" +
            "            color += vec4(0);\n" +
            "        } else if ( fProgress < 0.45 ) {\n" +
            "            color += texture2D(u_texture0, texCoords);\n" +
            "        } else if ( fProgress > 0.55 ) {\n" +
            "            color += texture2D(u_texture1, texCoords);\n" +
            "        } else {\n" +
            "            float ratio = ( fProgress - 0.45 ) / 0.1;\n" +
            "            vec4 fadeOutColor = texture2D(u_texture0, texCoords);\n" +
            "            vec4 fadeInColor = texture2D(u_texture1, texCoords);\n" +
            "            color += fadeOutColor+(fadeInColor-fadeOutColor)*ratio;\n" +
            "        }\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = color / float(u_sampleCount);\n" +
            "}";

    public WhipTransition_ZoomIn(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public void init() {
        super.init();
        m_bZoomIn = true;
        m_lMaxTransitionDuration = 1000000;
        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }

    @Override
    public void updateMotionParameters(float localTimeStart, float localTimeEnd, float fDuration) {
        Matrix matrix = new Matrix();

        m_sampleCount = getSampleCount(localTimeStart, localTimeEnd, fDuration);

        float invSampleCount = 1.0f / m_sampleCount;
        float fPosition = invSampleCount;

        float[] matrixValues = new float[9];
        float fProgress;
        float fProgressRound;
        float fScale;

        for (int i =0; i < m_sampleCount; i++) {
            fProgress = m_easeFunction.getEasedValue(fPosition*(localTimeEnd - localTimeStart) + localTimeStart);
            // Folds progress into a triangle that peaks at the midpoint: 0.25 gives 0.5, 0.5 gives
            // 1 and 0.75 gives 0.5, so the scale returns to 1 at both ends.
            if (fProgress < 0.5f)
                fProgressRound = fProgress * 2.0f;
            else
                fProgressRound = (2.0f - fProgress * 2.0f);

            // At the peak, zooming in gives a scale of 10 and zooming out 0.1; for progress within
            // 0..1 the zoom-in denominator never drops below 0.1.
            if (m_bZoomIn)
                fScale = 1.0f / ( 1.0f - fProgressRound * 0.9f ); // effect of shrinking
            else
                fScale = 1.0f - fProgressRound * 0.9f; // anti-effect of "WhipZoomIn"

            // Scales about the centre, so x becomes s(x - 0.5) + 0.5; with s = 10, only screen x
            // from 0.45 to 0.55 maps inside the texture.
            matrix.setTranslate(-0.5f, -0.5f);
            matrix.postScale(fScale, fScale);
            matrix.postTranslate(0.5f, 0.5f);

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

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_ZOOM;
    }
}

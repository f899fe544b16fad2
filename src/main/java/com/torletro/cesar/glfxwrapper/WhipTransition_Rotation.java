/*
 * Renders the whip transition as a spin about the view centre by averaging several rotated texture
 * lookups in the fragment shader. updateMotionParameters() eases each sample time and turns the
 * eased value into a share of m_fRotationAngle. It stores one affine matrix per sample in the
 * inherited coefficient arrays. The shader applies each matrix to the texture coordinates and
 * crossfades from the first texture to the second between progress 0.45 and 0.55.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;

import java.util.Map;

public class WhipTransition_Rotation extends WhipTransition_SinglePlane {
    /**
     * Lookups that land outside the unit square add transparent black instead of clamping, and the
     * sum is divided by u_sampleCount. The uniform arrays hold 30 entries, so at most 30 samples
     * fit.
     */
    private static final String FRAGMENT_ROTATION_CENTER =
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

    public WhipTransition_Rotation(Map<String, Object> data) {
        super(data);
    }

    /**
     * Degrees for a full eased turn; for example, an eased value of 0.25 rotates that sample by
     * -90 degrees.
     */
    public float m_fRotationAngle = -360.0f;
    public EaseFunction m_easeFunction;

    @Override
    public void init() {
        super.init();

        // Replaces the inherited timing with this variant's thumbnail time scale and maximum
        // duration.
        m_ThumbTimeScale = 0.667f;
        m_lMaxTransitionDuration = 600000L;

        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }

    @Override
    public void updateMotionParameters(float startTime, float endTime, float connectionTime) {
        Matrix matrix = new Matrix();

        int sampleCount = getSampleCount(startTime, endTime, connectionTime);
        m_sampleCount = sampleCount;
        float currentTime = 0.0f;
        // Each sample sits at the end of an equal step. With 4 samples, currentTime runs 0.25,
        // 0.5, 0.75 and 1.0, so the last sample lands on endTime.
        float timeStep = 1.0f / sampleCount;

        float[] matrixValues = new float[9];

        for (int i = 0; i < sampleCount; i++) {
            currentTime += timeStep;

            float interpolation = m_easeFunction.getEasedValue(startTime + currentTime * (endTime - startTime));

            // Scaling x by width over height before rotating, and back afterwards, rotates in
            // pixel proportions, so a non-square frame turns without shearing. The translations
            // keep the centre at (0.5, 0.5) fixed.
            matrix.setTranslate(-0.5f, -0.5f);
            matrix.postScale((float) mViewWidth / (float) mViewHeight, 1.0f);
            matrix.postRotate(interpolation * m_fRotationAngle);
            matrix.postScale((float) mViewHeight / (float) mViewWidth, 1.0f);
            matrix.postTranslate(0.5f, 0.5f);

            matrix.getValues(matrixValues);

            // Only the six affine entries are kept, and the shader rebuilds x and y from them in
            // this layout.
            m_X_Scale[i] = matrixValues[Matrix.MSCALE_X];
            m_X_Skew[i] = matrixValues[Matrix.MSKEW_X];
            m_X_Translate[i] = matrixValues[Matrix.MTRANS_X];
            m_Y_Skew[i] = matrixValues[Matrix.MSKEW_Y];
            m_Y_Scale[i] = matrixValues[Matrix.MSCALE_Y];
            m_Y_Translate[i] = matrixValues[Matrix.MTRANS_Y];
        }
    }

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_ROTATION_CENTER;
    }
}

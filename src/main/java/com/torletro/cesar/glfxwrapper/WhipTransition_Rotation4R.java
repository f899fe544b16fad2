/*
 * Runs the same quarter-turn motion-blurred transition as its sibling, but rotates by -90 degrees,
 * and its shader maps overflow coordinates into the second image along the other axis. For each
 * frame, updateMotionParameters builds one eased rotation matrix per sample into the inherited
 * arrays, and updateUniforms sets the aspect ratio. The shader averages the sample colours. A
 * sample whose transformed coordinate lies in the unit square reads u_texture0. Otherwise it reads
 * u_texture1 through the overflow mapping, or contributes black when both miss.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class WhipTransition_Rotation4R extends WhipTransition_SinglePlane {

    public WhipTransition_Rotation4R(Map<String, Object> loadedTemplate) {super(loadedTemplate);}

    /**
     * Overflow example at aspect ratio 1: texCoords (0.5, 1.5) gives tempX 0.5 and tempY 0.5.
     * u_sampleCount must stay within the 30 array slots.
     */
    final private static String FRAGMENT_ROTATION_BR_CCW =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision highp float;\n"
                    + "varying vec2 v_texCoords;\n"
                    + "uniform sampler2D u_texture0;\n"
                    + "uniform sampler2D u_texture1;\n"
                    + "uniform float u_aspectRatio;\n"
                    + "uniform int u_sampleCount;\n"
                    + "uniform float u_X_Scale[30];\n"
                    + "uniform float u_X_Skew[30];\n"
                    + "uniform float u_X_Translate[30];\n"
                    + "uniform float u_Y_Skew[30];\n"
                    + "uniform float u_Y_Scale[30];\n"
                    + "uniform float u_Y_Translate[30];\n"
                    + "\n"
                    + "uniform float fProgress;\n"
                    + "\n"
                    + "void main(){\n"
                    + "\n"
                    + "    vec2 texCoords;\n"
                    + "    vec4 color = vec4(0.0);\n"
                    + "\n"
                    + "    float ratio = 0.1;\n"
                    + "    for ( int i = 0; i < u_sampleCount; i++ ) {\n"
                    + "        texCoords.x = u_X_Scale[i] * v_texCoords.x + u_X_Skew[i]  * v_texCoords.y + u_X_Translate[i];\n"
                    + "        texCoords.y = u_Y_Skew[i]  * v_texCoords.x + u_Y_Scale[i] * v_texCoords.y + u_Y_Translate[i];\n"
                    + "\n"
                    + "        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 ) && \n"
                    + "            ( texCoords.y >= 0.0 ) && ( texCoords.y <= 1.0 )) {\n"
                    + "            color += texture2D(u_texture0, texCoords);\n"
                    + "        } else {\n"
                    + "            float tempX = 1.0 - (texCoords.y-1.0) / u_aspectRatio;\n"
                    + "            float tempY = 1.0 + (texCoords.x-1.0) * u_aspectRatio;\n"
                    + "\n"
                    + "            if (( tempX >= 0.0 ) && ( tempX <= 1.0 ) && \n"
                    + "                ( tempY >= 0.0 ) && ( tempY <= 1.0 )) {\n"
                    + "                color += texture2D(u_texture1, vec2(tempX, tempY));\n"
                    + "            } else {\n"
                    + "                color += vec4(0);\n"
                    + "            }\n"
                    + "        }\n"
                    + "    }\n"
                    + "\n"
                    + "    gl_FragColor = color / float(u_sampleCount);\n"
                    + "}";

    public EaseFunction m_easeFunction;
    /**
     * The negative angle turns the image the opposite way to the 90-degree sibling.
     */
    public final float m_fRotationAngle = -90.0f;

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_ROTATION_BR_CCW;
    }

    @Override
    public void init() {
        // Called first, so the thumb scale, duration limit and ease set here override the base
        // values.
        super.init();
        m_ThumbTimeScale = 0.667f;
        m_lMaxTransitionDuration = 400000;
        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }

    @Override
    public void updateMotionParameters(float offset, float duration, float fProgress) {
        Matrix mMatrix = new Matrix();
        m_sampleCount = getSampleCount(offset, duration, fProgress);
        // t runs from delta to exactly 1. With 2 samples, offset 0 and duration 1, the ease
        // receives 0.5 and 1.0.
        float delta = 1.0f / m_sampleCount;
        float[] matrixValue = new float[9];
        float t = delta;
        for (int i = 0; i < m_sampleCount; t += delta, ++i) {
            float tt = m_easeFunction.getEasedValue(offset + (duration - offset) * t);
            // Each sample starts from a fresh translate that makes (1,1) the pivot. The aspect
            // scale before and after the rotation stops non-square views from shearing the turn.
            mMatrix.setTranslate(-1.0f, -1.0f);
            mMatrix.postScale(((float)mViewWidth / mViewHeight), 1.0f);
            mMatrix.postRotate(tt * m_fRotationAngle);
            mMatrix.postScale(((float)mViewHeight / mViewWidth), 1.0f);
            mMatrix.postTranslate(1.0f, 1.0f);
            // The six affine entries match the shader's per-row formula: scale, skew and translate
            // for x, then skew, scale and translate for y.
            mMatrix.getValues(matrixValue);
            m_X_Scale[i]     = matrixValue[Matrix.MSCALE_X];
            m_X_Skew[i]      = matrixValue[Matrix.MSKEW_X];
            m_X_Translate[i] = matrixValue[Matrix.MTRANS_X];
            m_Y_Skew[i]      = matrixValue[Matrix.MSKEW_Y];
            m_Y_Scale[i]     = matrixValue[Matrix.MSCALE_Y];
            m_Y_Translate[i] = matrixValue[Matrix.MTRANS_Y];
        }
    }

    @Override
    public void updateUniforms() {
        // The width/height ratio is the u_aspectRatio the shader needs to convert overflow
        // coordinates into the second texture. mProgramObject must be the bound program.
        int nTemp = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");  RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(nTemp, (float)mViewWidth / mViewHeight);                RenderThread.checkGlError("glUniform1f");
    }
}

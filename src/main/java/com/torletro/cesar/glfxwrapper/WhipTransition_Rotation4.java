/*
 * Renders a transition in which the outgoing image turns a quarter-turn about texture coordinate
 * (1,1) and the incoming image follows it into view. Each frame, updateMotionParameters fills the
 * inherited per-sample affine arrays with eased rotation matrices and updateUniforms supplies the
 * aspect ratio. The fragment shader runs each pixel through every sample matrix and averages the
 * results into a motion blur. A sample inside the unit square reads u_texture0. Outside it, the
 * sample is re-mapped into u_texture1, or adds black if it misses that too.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class WhipTransition_Rotation4 extends WhipTransition_SinglePlane {

    public WhipTransition_Rotation4(Map<String, Object> loadedTemplate) {super(loadedTemplate);}

    /**
     * The loop reads u_sampleCount entries, so the count must not exceed the 30 array slots.
     * Overflow example at aspect ratio 1: texCoords (1.5, 0.5) gives tempX 0.5 and tempY 0.5, the
     * centre of the second image.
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
                    + "            float tempX = (texCoords.y-1.0) / u_aspectRatio + 1.0;\n"
                    + "            float tempY = (-texCoords.x+1.0) * u_aspectRatio + 1.0;\n"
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
     * In degrees, multiplied by the eased value, so an eased value of 1 gives a full quarter turn.
     */
    public final float m_fRotationAngle = 90.0f;

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_ROTATION_BR_CCW;
    }

    @Override
    public void init() {
        // The base init runs first, so every value assigned below replaces the base setting.
        super.init();
        m_ThumbTimeScale = 1.5f;
        m_ThumbTimeScale = 0.667f;
        m_lMaxTransitionDuration = 400000;
        m_easeFunction = new EaseFunction.QuinticEaseInOut();
    }

    @Override
    public void updateMotionParameters(float offset, float duration, float fProgress) {
        Matrix mMatrix = new Matrix();
        m_sampleCount = getSampleCount(offset, duration, fProgress);
        // Samples are spaced evenly and end at t = 1. With 4 samples t is 0.25, 0.5, 0.75, 1.0, so
        // offset 0.2 and duration 0.6 feed the ease 0.3, 0.4, 0.5, 0.6, and duration acts as the
        // end position.
        float delta = 1.0f / m_sampleCount;
        float[] matrixValue = new float[9];
        float t = delta;
        for (int i = 0; i < m_sampleCount; t += delta, ++i) {
            float tt = m_easeFunction.getEasedValue(offset + (duration - offset) * t);
            // setTranslate resets the matrix, so no sample inherits the previous one. Moving (1,1)
            // to the origin makes it the pivot, and scaling x by width/height around the rotation
            // keeps the turn circular in pixels.
            mMatrix.setTranslate(-1.0f, -1.0f);
            mMatrix.postScale(((float)mViewWidth / mViewHeight), 1.0f);
            mMatrix.postRotate(tt * m_fRotationAngle);
            mMatrix.postScale(((float)mViewHeight / mViewWidth), 1.0f);
            mMatrix.postTranslate(1.0f, 1.0f);
            // Only the six affine entries are kept, in the layout the shader evaluates: x' =
            // scaleX*x + skewX*y + transX.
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
        // glUniform writes to the currently bound program, so mProgramObject must be in use when
        // this runs.
        int nTemp = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");  RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniform1f(nTemp, (float)mViewWidth / mViewHeight);                RenderThread.checkGlError("glUniform1f");
    }
}

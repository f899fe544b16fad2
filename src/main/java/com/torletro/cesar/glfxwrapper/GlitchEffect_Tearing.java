/*
 * Builds a coarse displacement texture for each surge and hands it, with the base class's
 * per-sample strengths, to a shader that averages a few shifted reads of the input. On a restart
 * the surge walk in GlitchEffect_ContinuousBase calls initParameters, which sizes the byte map. It
 * then calls initParametersForSurge, which refills the map from the seeded m_Random and uploads
 * it. updateUniforms binds that texture to u_broken at draw time. The texture name lives in
 * m_BrokenTexture, created in initGLResources and freed in releaseGLResources.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

/**
 * Tearing glitch: each surge tears the picture into horizontal bands that slide sideways. The
 * bands live in an RGBA displacement map (u_broken): r and g are the x and y offset around 128,
 * alpha a tag; generateBroken() draws a new map at every surge and subclasses draw other shapes.
 */
public class GlitchEffect_Tearing extends GlitchEffect_ContinuousBase {

    public byte[] m_BrokenData;
    public int m_nBrokenWidth;
    public int m_nBrokenHeight;
    /**
     * A one-element array because glGenTextures writes into an array; -1 while no name is held.
     */
    public int[] m_BrokenTexture = {-1};
    public int m_nPrevType = -1;

    public static final String FRAGMENT_TEARING =
        "#ifndef HAS_OFFSCREEN_TEXTURE\n" +
        "    #ifdef INPUT_IS_OES_TEXTURE\n" +
        "    #extension GL_OES_EGL_image_external : require\n" +
        "        uniform samplerExternalOES u_texture0;\n" +
        "    #else\n" +
        "    uniform sampler2D u_texture0;\n" +
        "    #endif\n" +
        "#else\n" +
        "    uniform sampler2D u_texture0;\n" +
        "#endif\n" +
        "precision highp float;\n" +
        "varying vec2 v_texCoords;\n" +
        "uniform sampler2D u_broken;\n" +
        "uniform int u_sampleCount;\n" +
        "uniform float u_totalProgress[30];\n" +
        "uniform float u_distortionProgress[30];\n" +
        "\n" +
        "void main(){\n" +
        "    vec4 broken = texture2D(u_broken, v_texCoords);\n" +
        "    vec4 color = vec4(0.0);\n" +
        "    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
        "        vec2 shift = vec2(broken.r - 0.50196, broken.g - 0.50196) * u_distortionProgress[i];\n" +
        "        color += texture2D(u_texture0, v_texCoords + shift);\n" +
        "    }\n" +
        "    gl_FragColor = color / float(u_sampleCount);\n" +
        "}";

    public GlitchEffect_Tearing(Map<String, Object> params) {
        super(params);
    }

    @Override
    public void init() {
        super.init();
        // Surges last 400000 time units with pauses of up to 600000. The ease bounds stay at the
        // base's 0.5 and 0.5, so each surge rises for half its length and falls for half, with no
        // plateau.
        m_lSurgeBase = 400000L;
        m_lSurgeGap = 600000L;
        m_fSurgeRatioBase = 0.0f;
        m_easeFunction1 = new EaseFunction.CubicEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction(new EaseFunction.CubicEaseIn());
        m_nSeed = 6100;
    }

    @Override
    public void initGLResources() {
        super.initGLResources();
        GLES20.glGenTextures(1, m_BrokenTexture, 0);
    }

    @Override
    public void releaseGLResources() {
        super.releaseGLResources();
        if (m_BrokenTexture[0] > 0) {
            GLES20.glDeleteTextures(1, m_BrokenTexture, 0);
            m_BrokenTexture[0] = -1;
        }
    }

    /** The map is a sixteenth of the view in each direction. */
    @Override
    public void initParameters() {
        super.initParameters();
        // At least 16 by 16 texels; a 1280×720 view gives 80×45.
        m_nBrokenWidth = Math.max(16, mViewWidth / 16);
        m_nBrokenHeight = Math.max(16, mViewHeight / 16);
        m_BrokenData = new byte[m_nBrokenWidth * m_nBrokenHeight * 4];
    }

    @Override
    public void initParametersForSurge() {
        super.initParametersForSurge();
        generateBroken();
    }

    /** Three to six bands, each shifted left or right by up to a tenth of the width. */
    public void generateBroken() {
        // 128 is neutral in every channel: the shader subtracts 0.50196 (128/255), so untouched
        // texels shift nothing.
        Arrays.fill(m_BrokenData, (byte) 128);
        int bands = 3 + m_Random.nextInt(4);
        for (int k = 0; k < bands; k++) {
            int top = m_Random.nextInt(m_nBrokenHeight);
            // Bands may overlap, and later ones overwrite earlier ones. A band running past the
            // bottom is cut off by the min below. With a map height of 45, each band is 1 to 7
            // rows.
            int height = 1 + m_Random.nextInt(Math.max(1, m_nBrokenHeight / 6));
            // The offset is 4..25 either way from 128, so the byte is 103..124 or 132..153. Values
            // above 127 wrap negative in Java, but GL reads the bytes as unsigned; 25/255 is just
            // under a tenth of the texture.
            byte shift = (byte) (128 + (m_Random.nextBoolean() ? 1 : -1) * (4 + m_Random.nextInt(22)));
            for (int j = top; j < Math.min(m_nBrokenHeight, top + height); j++) {
                for (int i = 0; i < m_nBrokenWidth; i++) {
                    // Only the red byte of each texel is written, so the bands slide horizontally.
                    m_BrokenData[(j * m_nBrokenWidth + i) * 4] = shift;
                }
            }
        }
        // The map is uploaded only once a texture name exists. Nearest filtering keeps band edges
        // hard instead of blending neighbouring offsets.
        if (m_BrokenTexture[0] > 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrokenTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, m_nBrokenWidth, m_nBrokenHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(m_BrokenData));
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        }
    }

    @Override
    public void updateUniforms() {
        super.updateUniforms();
        attach2DTex(mProgramObject, "u_broken", m_BrokenTexture[0]);
    }

    @Override
    public String getFragmentShaderCode() {
        return FRAGMENT_TEARING;
    }

    @Override
    public int getMaxSampleCount(boolean production) {
        // Caps the shifted reads the shader averages per pixel at 3.
        return 3;
    }
}

/*
 * Renders a horizontal smear whose sideways offset per row comes from a one-row wave texture that
 * scrolls over time. init sets the base-class timing fields and ease curves. initGLResources
 * creates the texture name, and initParameters sizes and fills the wave data, uploading it only if
 * that name exists. Each frame, updateParameters advances the scroll offset, and updateUniforms
 * then sends the texture, offset and strength to the shader. releaseGLResources deletes the
 * texture and resets its name to -1, which also stops later uploads.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.FloatParam;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.util.Map;

public class GlitchEffect_Disturbance extends GlitchEffect_ContinuousBase {

    /**
     * RGBA bytes, four per texel; only the red byte of each texel is written, so the other
     * channels keep the zero they get at allocation.
     */
    public byte[] m_DisturbanceData;
    /**
     * Texel count of the wave texture; initParameters replaces the 1024 default before any data is
     * made.
     */
    public int mDisturbanceDataSize = 1024;
    /**
     * One-element array because glGenTextures fills an array; -1 means no texture, and both the
     * upload and the delete check for a positive name.
     */
    public int[] m_DisturbanceTexture = new int[] {-1};

    /**
     * Added to the row coordinate before the wave lookup; because the texture repeats, values past
     * 1.0 wrap back to the start of the row.
     */
    public float m_fDisturbanceShift;
    public static float m_fDisturbanceShiftStep = 0.05f;

    /**
     * For each pixel, reads the red channel at its row plus the scroll offset, centres it on zero
     * and scales it by u_strength. It then averages u_sampleCount reads of the input, each shifted
     * sideways by that amount times one u_distortionProgress entry. With no samples the pixel is
     * copied unchanged.
     */
    public static final String FRAGMENT_DISTURBANCE =
            "" +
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

                    "uniform sampler2D u_disturbance;\n" +
                    "uniform float u_disturbanceShift;" +
                    "uniform int u_sampleCount;\n" +
                    "uniform float u_totalProgress[30];\n" +
                    "uniform float u_distortionProgress[30];\n" +
                    "uniform float u_strength;\n" +

                    "\n" +
                    "void main()" +
                    "{\n" +
                    "    vec2 texCoords = v_texCoords;\n" +
                    "    if ( u_sampleCount > 0 ) {\n" +
                    "        vec4 color = vec4(0.0);\n" +
                    "        vec4 disturbance = texture2D(u_disturbance, vec2(v_texCoords.y + u_disturbanceShift, 0.0));\n" +
                    "        float shift = (disturbance.r-0.5) * u_strength;\n" +
                    "        for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
                    "            float realShift = shift * u_distortionProgress[i];\n" +
                    "            vec2 texCoords1 = texCoords + vec2(realShift, 0);\n" +
                    "            color += texture2D(u_texture0, texCoords1);\n" +
                    "        }\n" +
                    "\n" +
                    "        color /= float(u_sampleCount);\n" +
                    "        gl_FragColor = color;\n" +
                    "    } else {\n" +
                    "        gl_FragColor = texture2D(u_texture0, texCoords);\n" +
                    "    }\n" +
                    "}";

    public GlitchEffect_Disturbance(Map<String, Object> eglFxContext)
    {
        super( eglFxContext );
    }

    @Override
    public void init() {
        super.init();

        m_lSurgeBase = 300000l;
        m_lSurgeGap = 400000l;
        m_fSurgeRatioBase = 0.2f;
        m_easeFunction1 = new EaseFunction.CubicEaseInOut();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction( m_easeFunction1 );
        m_nSeed = 2300;

    }

    @Override
    public void initGLResources() {
        super.initGLResources();

        GLES20.glGenTextures(1, m_DisturbanceTexture, 0);
    }

    @Override
    public void initParameters()
    {
        super.initParameters();

        // Half the view height, rounded down to a power of two so the repeat wrap works on every
        // device; a 1080-row view gives 512 texels, which is 2048 bytes.
        mDisturbanceDataSize = Integer.highestOneBit(mViewHeight / 2);

        m_DisturbanceData = new byte[mDisturbanceDataSize * 4];
        // Must follow the allocation above, since generateDisturbance writes into
        // m_DisturbanceData; its upload runs only if initGLResources already made the texture.
        generateDisturbance();

        m_fDisturbanceShift = 0;
    }

    @Override
    public void releaseGLResources() {
        super.releaseGLResources();

        if ( m_DisturbanceTexture[0] > 0 ) {
            GLES20.glDeleteTextures( 1, m_DisturbanceTexture, 0);
            m_DisturbanceTexture[0] = -1;
        }
    }

    // Fills the red channel of a one-row RGBA texture with a sum of randomly scaled waves
    public void generateDisturbance() {
        // Each amplitude is its base weight times a random factor in [0.8, 1.2), so the shape
        // differs on every fill while |y| stays at most about 3.5.
        double s1 = 1.0 * (m_Random.nextDouble()*0.4+0.8);
        double s2 = 0.8 * (m_Random.nextDouble()*0.4+0.8);
        double s3 = 0.6 * (m_Random.nextDouble()*0.4+0.8);
        double s4 = 0.5 * (m_Random.nextDouble()*0.4+0.8);

        for ( int i = 0; i < mDisturbanceDataSize; ++i ) {
            // x spans one full turn across the row, so frequencies 2, 4, 8 and 16 complete whole
            // cycles and the wave joins up at the repeat seam.
            double x = 2.0 * Math.PI * i / mDisturbanceDataSize;

            double y = 0;

            y += s1 * Math.sin(x*2+0.32);
            y += s2 * Math.cos(x*4+0.47);
            y -= s3 * Math.sin(x*8+0.71);
            y -= s4 * Math.cos(x*16-0.32);

            // Maps y to 255*(0.5 + y/32); with |y| up to about 3.5 the result stays near 99 to
            // 155, and values over 127 become negative Java bytes that GL still reads as unsigned.
            byte b = (byte)(255.0 * (y/32.0 + 0.5));
            m_DisturbanceData[i*4] = b;
        }

        if ( m_DisturbanceTexture[0] > 0 ) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_DisturbanceTexture[0]);
            GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    GLES20.GL_RGBA,
                    mDisturbanceDataSize,
                    1,
                    0,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    ByteBuffer.wrap(m_DisturbanceData));

            // Set the wrap and filtering modes
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
    }

    @Override
    public void updateParameters(long lFrameTime2, float fProgress2) {

        // The offset grows linearly with frame time: a frame time of 66666 gives 0.05 * 66666 /
        // 33333 = 0.1 of the row.
        m_fDisturbanceShift = m_fDisturbanceShiftStep * lFrameTime2 / 33333;
    }

    @Override
    public void updateUniforms() {
        super.updateUniforms();

        attach2DTex(mProgramObject, "u_disturbance", m_DisturbanceTexture[0]);

        int loc = GLES20.glGetUniformLocation( mProgramObject, "u_disturbanceShift" );
        RenderThread.checkGlError( "glGetUniformLocation" );
        GLES20.glUniform1f ( loc, m_fDisturbanceShift );
        RenderThread.checkGlError("glUniform1f");

        loc = GLES20.glGetUniformLocation( mProgramObject, "u_strength" );
        RenderThread.checkGlError( "glGetUniformLocation" );
        // Strength is read from the effect parameter every frame, so an edit takes effect at the
        // next draw.
        GLES20.glUniform1f ( loc, ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Strength_Name")).getValue() );
        RenderThread.checkGlError("glUniform1f");
    }

    @Override
    public String getFragmentShaderCode()
    {
        return FRAGMENT_DISTURBANCE;
    }

    @Override
    public int getMaxSampleCount( boolean bInitial  ) {
        // Caps the smear at five samples whatever bInitial is.
        return 5;
    }


}

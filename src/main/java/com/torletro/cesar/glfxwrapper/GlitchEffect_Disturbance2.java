/*
 * Shifts a narrow horizontal band of rows sideways, with the band moving along the frame height in
 * repeated cycles whose count comes from a frequency parameter. init clears the lazy-setup flags,
 * and initGLResources creates the texture name. The first updateDistortionParameters call sizes
 * and fills a fixed wave texture and fixes the cycle length. Every call then places the band and
 * fills the per-sample progress arrays. updateUniforms sends the wave texture, band limits and
 * strength to the shader. releaseGLResources deletes the texture and resets its name to -1.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.FloatParam;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;

public class GlitchEffect_Disturbance2 extends DistortionEffect_SinglePlane {

    /**
     * RGBA bytes with only the red byte of each texel set; allocated on the first
     * updateDistortionParameters call, not in init.
     */
    public byte[] m_DisturbanceData;
    public int mDisturbanceDataSize = 512;
    /**
     * One-element array for glGenTextures; -1 means no texture, and both the upload and the delete
     * check for a positive name.
     */
    public int[] m_DisturbanceTexture = new int[] {-1};

    /**
     * Band limits in texture-coordinate rows, recomputed every frame; the shader changes only rows
     * strictly between start and stop.
     */
    public float m_fDisturbanceStart;
    public float m_fDisturbanceStop;

    /**
     * Base cycle length, divided by the frequency parameter to get the length of one shift.
     */
    public static long DEFAULT_SHIFT_DURATION = 1000000;
    /**
     * Eases the cycle position into the band position, while m_easeFunction1 and m_easeFunction2
     * shape the first and second halves of each sample's shift weight.
     */
    public EaseFunction m_easeFunction;
    public EaseFunction m_easeFunction1;
    public EaseFunction m_easeFunction2;

    /**
     * -1 until the first frame computes the cycle length; only init resets it, so a later
     * frequency change applies only after init runs again.
     */
    public long m_lJitterDuration;
    /**
     * Gates the one-time texture sizing and fill inside updateDistortionParameters, which needs
     * mViewHeight.
     */
    public boolean m_bInitialized;

    /**
     * Inside the band, reads the red channel at the unscrolled row, centres it on zero and scales
     * it by u_strength. The shift then tapers linearly to zero at both band edges before the
     * averaged shifted reads. Outside the band the pixel is copied. Example: a row one quarter
     * into the band has ratio 0.25 and keeps half its shift.
     */
    public static final String FRAGMENT_DISTURBANCE_2 =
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
                    "uniform float u_disturbanceStart;\n" +
                    "uniform float u_disturbanceStop;\n" +
                    "uniform int u_sampleCount;\n" +
                    "uniform float u_totalProgress[30];\n" +
                    "uniform float u_distortionProgress[30];\n" +
                    "uniform float u_strength;\n" +

                    "\n" +
                    "void main()" +
                    "{\n" +
                    "    if (( v_texCoords.y > u_disturbanceStart ) && ( v_texCoords.y < u_disturbanceStop )) {\n" +
                    "        vec4 color = vec4(0.0);\n" +
                    "        vec4 disturbance = texture2D(u_disturbance, vec2(v_texCoords.y, 0.0));\n" +
                    "        float shift = (disturbance.r-0.5) * u_strength;\n" +
                    "        float ratio = ( v_texCoords.y - u_disturbanceStart ) / ( u_disturbanceStop - u_disturbanceStart );\n" +
                    "        if ( ratio < 0.5 ) {\n" +
                    "            shift *= ( ratio * 2.0 );\n" +
                    "        } else {\n" +
                    "            shift *= ((1.0 - ratio) * 2.0);\n" +
                    "        }\n" +
                    "        for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
                    "            float realShift = shift * u_distortionProgress[i];\n" +
                    "            vec2 texCoords1 = v_texCoords + vec2(realShift, 0);\n" +
                    "            color += texture2D(u_texture0, texCoords1);\n" +
                    "        }\n" +
                    "\n" +
                    "        color /= float(u_sampleCount);\n" +
                    "        gl_FragColor = color;\n" +
                    "    } else {\n" +
                    "        gl_FragColor = texture2D(u_texture0, v_texCoords);\n" +
                    "    }\n" +
                    "}";

    public GlitchEffect_Disturbance2(Map<String, Object> eglFxContext)
    {
        super( eglFxContext );
    }

    @Override
    public void init() {
        super.init();

        m_bInitialized = false;
        m_easeFunction = new EaseFunction.CubicEaseInOut();
        m_easeFunction1 = new EaseFunction.CubicEaseIn();
        m_easeFunction2 = new EaseFunction.ReversedEaseFunction( new EaseFunction.CubicEaseIn() );
        m_lJitterDuration = -1;
    }

    @Override
    public void initGLResources() {
        super.initGLResources();

        GLES20.glGenTextures(1, m_DisturbanceTexture, 0);
    }

    @Override
    public void releaseGLResources() {
        super.releaseGLResources();

        if ( m_DisturbanceTexture[0] > 0 ) {
            GLES20.glDeleteTextures( 1, m_DisturbanceTexture, 0);
            m_DisturbanceTexture[0] = -1;
        }
    }

    // Fills the red channel of a one-row RGBA texture with a sum of waves from a fixed seed
    public void generateDisturbance() {
        Random rand= new Random();
        // A fixed seed makes every fill draw the same amplitudes, so the wave shape is the same on
        // every run.
        rand.setSeed(1023);

        // Each amplitude is a [0.8, 1.2) factor plus an offset, so |y| can reach 2.0+1.6+1.5+1.4 =
        // 6.5 and the stored bytes stay about 75 to 179.
        double s1 = rand.nextDouble()*0.4 + 0.8 + 0.8;
        double s2 = rand.nextDouble()*0.4 + 0.8 + 0.4;
        double s3 = rand.nextDouble()*0.4 + 0.8 + 0.3;
        double s4 = rand.nextDouble()*0.4 + 0.8 + 0.2;

        for ( int i = 0; i < mDisturbanceDataSize; ++i ) {
            double x = 2.0 * Math.PI * i / mDisturbanceDataSize;

            double y = 0;

            y += s1 * Math.sin((x*2+0.3));
            y += s2 * Math.cos((x*4+0.45));
            y -= s3 * Math.sin((x*8+0.75));
            y -= s4 * Math.cos((x*16-0.2));

            byte b = (byte)(255.0 * (y/32.0 + 0.5));
            m_DisturbanceData[i*4] = b;
        }

        // The upload runs only if initGLResources has already created a texture name.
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
    public void updateDistortionParameters(long lFrameTime2, long lStartTime2, long lStopTime2, long lFrameDuration2, float fStartProgress2, float fStopProgress2)
    {
        long lTotalDuration2 = lStopTime2 - lStartTime2;

        // Turns the frame time into start and stop progress plus a frame-to-progress ratio, which
        // picks the sample count.
        FrameProgress frameProgress = getFrameProgress( lFrameTime2, lStartTime2, lStopTime2, lFrameDuration2, lTotalDuration2 );

        float fStartProgress = frameProgress.m_fStartProgress;
        float fStopProgress = frameProgress.m_fStopProgress;
        float fTotalProgress = fStopProgress - fStartProgress;

        m_sampleCount = getSampleCount( fStartProgress, fStopProgress, frameProgress.m_fFrameDurationToProgressRatio );

        if ( !m_bInitialized ) {
            // The power-of-two size lets the texture use repeat wrapping; a 720-row view gives
            // highestOneBit(360) = 256 texels.
            mDisturbanceDataSize = Integer.highestOneBit(mViewHeight / 2);

            m_DisturbanceData = new byte[mDisturbanceDataSize * 4];
            generateDisturbance();

            m_bInitialized = true;
        }

        FloatParam glitchShiftParameter = (FloatParam)mGLFX.getParameter("IDS_Vi_Param_Glitch_Shift_Name");
        float fDisturbanceSize = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Glitch_Range_Name")).getValue();
        // Base row of the band: the shift parameter scaled into the room left after the range.
        // Example: shift 0.5 and range 0.4 give a base of 0.3, so the band start moves from 0.3 to
        // 0.7.
        float fBaseShift = glitchShiftParameter.getValue() * ( 1.0f - fDisturbanceSize );

        if ( -1 == m_lJitterDuration ) {
            // Glitch Frequency
            final float FREQ_RANGE = 0.001f;
            float fParamFreq = ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Frequency_Name")).getValue();
            // Adding 0.001 keeps the division finite when the frequency parameter is zero.
            float fFreq = fParamFreq + FREQ_RANGE;
            long shiftDuration = (long)(DEFAULT_SHIFT_DURATION / fFreq);
            long count = (long)(Math.floor( (double) lTotalDuration2 / shiftDuration ));
            // At least one cycle, so a clip shorter than one shift duration is covered by a single
            // cycle over its whole length.
            if ( count <= 0 ) count = 1;
            // Divides the clip into whole cycles: a 3,000,000 clip with frequency 0.999 gives a
            // shift duration of 1,000,000, count 3 and a cycle of 1,000,000.
            m_lJitterDuration = lTotalDuration2 / count;
        }

        long modTime = lFrameTime2 - lStartTime2;

        // Folds elapsed time into the current cycle; the strict > keeps a time exactly at a cycle
        // end at progress 1.0 instead of 0. Example: 2,500,000 with a 1,000,000 cycle leaves
        // 500,000, which is progress 0.5.
        while ( modTime > m_lJitterDuration ) {
            modTime -= m_lJitterDuration;
        }

        float fJitterStartProgress = (float)(modTime) / m_lJitterDuration;

        float fJitterProgress = m_easeFunction.getEasedValue( fJitterStartProgress );

        m_fDisturbanceStart = fBaseShift + fDisturbanceSize * fJitterProgress;
        float fDisturbanceLength = 0.1f;

        // The band grows from zero over the first fifth of the eased cycle and shrinks back over
        // the last fifth; eased 0.1 or 0.9 each give a length of 0.05.
        if ( fJitterProgress < 0.2 ) {
            fDisturbanceLength *= ( fJitterProgress / 0.2f );
        } else if ( fJitterProgress > 0.8 ) {
            fDisturbanceLength *= ((1.0f-fJitterProgress) / (1.0f - 0.8f));
        }

        m_fDisturbanceStop = m_fDisturbanceStart + fDisturbanceLength;

        // Samples sit at 1/n, 2/n up to n/n of the frame's span, so the last one lands on its end.
        float fUnitProgress = 1.0f / m_sampleCount;

        // Cycle position one frame duration later, clamped to 1 so the samples never run into the
        // next cycle.
        float fPostProgress = (float)(modTime + lFrameDuration2) / m_lJitterDuration;

        float fRepeatEndJitterProgress;
        if ( fPostProgress > 1.0 ) {
            fRepeatEndJitterProgress = 1.0f;
        } else {
            fRepeatEndJitterProgress = fPostProgress;
        }

        float fCurrentUnitProgress = fUnitProgress;
        for ( int i = 0; i < m_sampleCount; ++i, fCurrentUnitProgress += fUnitProgress ) {

            m_TotalProgress[i] = fTotalProgress * fCurrentUnitProgress + fStartProgress;

            // Places this sample between the cycle position now and one frame later. Example: with
            // 5 samples, 0.40 now and 0.45 later give 0.41 to 0.45.
            float fDistortionProgress = ( fRepeatEndJitterProgress - fJitterStartProgress ) * fCurrentUnitProgress + fJitterStartProgress;
            float fDistortionProgress2;

            // Splits the cycle into halves: positions below 0.5 are stretched to [0, 1) through
            // m_easeFunction1 and the rest to [0, 1] through m_easeFunction2, so 0.25 and 0.75
            // both feed 0.5 to their curve.
            if ( fDistortionProgress < 0.5 ) {
                fDistortionProgress2 = m_easeFunction1.getEasedValue( fDistortionProgress / 0.5f );
            } else {
                fDistortionProgress2 = m_easeFunction2.getEasedValue( ( fDistortionProgress - 0.5f ) / 0.5f );
            }

            m_DistortionProgress[i] = fDistortionProgress2;
        }

    }

    @Override
    public void updateUniforms() {
        super.updateUniforms();

        // Sends the band limits and strength every frame; the strength parameter is read fresh, so
        // an edit applies at the next draw.
        attach2DTex(mProgramObject, "u_disturbance", m_DisturbanceTexture[0]);

        int loc = GLES20.glGetUniformLocation( mProgramObject, "u_disturbanceStart" );
        RenderThread.checkGlError( "glGetUniformLocation" );
        GLES20.glUniform1f ( loc, m_fDisturbanceStart );
        RenderThread.checkGlError("glUniform1f");

        loc = GLES20.glGetUniformLocation( mProgramObject, "u_disturbanceStop" );
        RenderThread.checkGlError( "glGetUniformLocation" );
        GLES20.glUniform1f ( loc, m_fDisturbanceStop );
        RenderThread.checkGlError("glUniform1f");

        loc = GLES20.glGetUniformLocation( mProgramObject, "u_strength" );
        RenderThread.checkGlError( "glGetUniformLocation" );
        GLES20.glUniform1f ( loc, ((FloatParam)mGLFX.getParameter("IDS_Vi_Param_Strength_Name")).getValue() );
        RenderThread.checkGlError("glUniform1f");
    }

    @Override
    public String getFragmentShaderCode()
    {
        return FRAGMENT_DISTURBANCE_2;
    }

    @Override
    public int getMaxSampleCount( boolean bInitial ) {
        // Five samples at most, well under the 30 entries the shader arrays hold.
        return 5;
    }

}

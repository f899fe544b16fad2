/*
 * Renders a glitch transition in which horizontal bands of the picture slide sideways by random
 * amounts. initGLResources builds a one-row texture of per-band shifts from a fixed-seed
 * generator. For this reason init must run first, because it creates mRandom.
 * updateDistortionParameters fills eased per-sample progress arrays matching the shader's progress
 * uniforms. The fragment shader shifts each band per sample, wraps overflow into the second
 * texture and averages the samples.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;

public class GlitchTransition_Noise2 extends DistortionTransition_SinglePlane {
	
	/**
	 * GL name of the shift texture; -1 means none is allocated, and only positive names are bound
	 * or deleted.
	 */
	public int[]			m_DisturbanceTexture = {-1};
	/**
	 * One RGBA texel per two view rows; only the red byte is set, the other bytes stay zero.
	 */
	public byte[]			m_DisturbanceData;
	public int				m_DisturbanceDataSize;


	
	/**
	 * Eases the first half of the transition, while the reversed bounce below eases the second
	 * half.
	 */
	public EaseFunction	m_easeFunction1;
	public EaseFunction	m_easeFunction2;
	
	
	public Random mRandom;

	/**
	 * Public Constructor
	 * 
	 * @param pParameters
	 *            custom parameters
	 */
	public GlitchTransition_Noise2(Map<String, Object> pParameters) {
		super(pParameters);
	}

	@Override
	public void init() {
		super.init();
		m_lMaxTransitionDuration = 800000;
		m_easeFunction1 = new EaseFunction.BounceEaseOut();
		m_easeFunction2 = new EaseFunction.ReversedEaseFunction( new EaseFunction.BounceEaseOut() );
		mRandom = new Random();
		// A constant seed makes the shift pattern repeat identically for the same view height.
		mRandom.setSeed(2000);
	}

	@Override
	public void initGLResources() {
		super.initGLResources();
		
		// Half the view height; the shader samples by vertical coordinate, so each texel covers a
		// two-row band.
		m_DisturbanceDataSize = mViewHeight / 2;
		m_DisturbanceData = new byte[ 4 * m_DisturbanceDataSize ];
		
		
		// Only the red channel of each RGBA texel carries the random row shift
		for ( int i = 0; i < m_DisturbanceDataSize; ++i ) {
			
			// nextInt(64) gives 0..63, so bytes are 96..159. Read as unsigned, these normalise to
			// about 0.376..0.624, which is a shift of roughly ±0.124 of the width once the shader
			// subtracts 0.5.
			byte randomValue = (byte)( 96 + mRandom.nextInt(64));
			
			m_DisturbanceData[4*i] = randomValue;
		}
		
		
		GLES20.glGenTextures( 1, m_DisturbanceTexture, 0 );

		// On failure the name stays non-positive, so nothing is uploaded or later deleted.
		if ( m_DisturbanceTexture[0] > 0 ) {
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_DisturbanceTexture[0] );
			GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, m_DisturbanceDataSize, 1, 0, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap( m_DisturbanceData ) );
			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
			// Nearest filtering keeps band edges hard instead of blending neighbouring shifts.
			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );
			GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
		}
		
	}

	@Override
	public void releaseGLResources() {
		super.releaseGLResources();
		if (m_DisturbanceTexture[0] > 0) {
			GLES20.glDeleteTextures(1, m_DisturbanceTexture, 0);
			// Reset so a second release skips deletion and initGLResources can allocate again.
			m_DisturbanceTexture[0]		= -1;
		}
	}

	
	@Override
	public void updateDistortionParameters( float pMinTimeStamp, float pMaxTimeStamp, float timeInterval ) {
		m_sampleCount = getSampleCount( pMinTimeStamp, pMaxTimeStamp, timeInterval );

		// Samples fall at k/n of the span for k=1..n, so the last lands on pMaxTimeStamp; min 0.4,
		// max 0.6, n 2 gives 0.5 and 0.6.
		float stepSize = 1.0f / (float)m_sampleCount;
		float currentTime = stepSize;
		for ( int i = 0; i < m_sampleCount; ++i ) {
			m_TotalProgress[i] = pMinTimeStamp + (( pMaxTimeStamp - pMinTimeStamp ) * currentTime);


			// Each half is rescaled to 0..1: total 0.25 eases 0.5 with the bounce, and 0.75 eases
			// 0.5 with the reversed bounce.
			if ( m_TotalProgress[i] < 0.5f ) {
				m_DistortionProgress[i] = m_easeFunction1.getEasedValue( m_TotalProgress[i] * 2.0f );
			} else {
				m_DistortionProgress[i] = m_easeFunction2.getEasedValue( (m_TotalProgress[i]-0.5f) * 2.0f );
			}
			
			currentTime += stepSize;
		}

	}
	
	@Override
	public void updateUniforms( ) {
		super.updateUniforms();
		attach2DTex( mProgramObject, "u_disturbance", m_DisturbanceTexture[0] );

	}
	
	@Override
	public String getFragmentShaderCode() {
		return FRAGMENT_NOISE_2;
	}
	
	@Override
	public int getMaxSampleCount( boolean pUseLocalSolution ) {
		// Five regardless of pUseLocalSolution.
		return 5;
	}
	
	/**
	 * First half moves each band from 0 toward its shift; second half from ±1 (the shift's sign,
	 * -1 at zero) toward it, so progress 0 shows u_texture1 unshifted. x outside 0..1 wraps into
	 * u_texture1. If the first sample's distortion exceeds 0.75, output turns grey with contrast
	 * 1.5, e.g. lightness 0.8 becomes 0.95.
	 */
	public static final String	FRAGMENT_NOISE_2 		=
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision highp float;\n" +
			"varying vec2 v_texCoords;\n" +
			"uniform sampler2D u_texture0;\n" +
			"uniform sampler2D u_texture1;\n" +
			"uniform sampler2D u_disturbance;\n" +
			"uniform int u_sampleCount;\n" +
			"uniform float u_totalProgress[30];\n" +
			"uniform float u_distortionProgress[30];\n" +
	"\n" +
			"void main(){\n" +
			"    vec4 color = vec4(0.0);\n" +
			"\n" +
			"    vec4 disturbance = texture2D(u_disturbance, vec2(v_texCoords.y, 0.0));\n" +
			"    float shift = disturbance.r - 0.5;\n" +
			"    float from = 0.0;\n" +
			"    float to = (shift > 0.0)? 1.0: -1.0;\n" +
			"    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
			"        float realShift;\n" +
			"        if ( u_totalProgress[i] < 0.5 ) {\n" +
			"            realShift = from + (shift - from) * u_distortionProgress[i];\n" +
			"        } else {\n" +
			"            realShift = to + (shift - to) * u_distortionProgress[i];\n" +
			"        }\n" +
			"        vec2 texCoords = v_texCoords;\n" +
			"        texCoords.x += realShift;\n" +
			"        {\n" +
			"            if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 )) {\n" +
			"                color += texture2D(u_texture0, texCoords);\n" +
			"            } else if ( texCoords.x < 0.0 ){\n" +
			"                texCoords.x += 1.0;\n" +
			"                color += texture2D(u_texture1, texCoords);\n" +
			"            } else if ( texCoords.x > 1.0 ){\n" +
			"                texCoords.x -= 1.0;\n" +
			"                color += texture2D(u_texture1, texCoords);\n" +
			"            }\n" +
			"        }\n" +
			"    }\n" +
			"\n" +
			"    color /= float(u_sampleCount);\n" +
			"\n" +
			"    if ( u_distortionProgress[0] > 0.75 ) {\n" +
			"        float lightness = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
			"        lightness = 0.5 + (lightness - 0.5) * 1.5;\n" +
			"        color = vec4(lightness, lightness, lightness, 1.0);\n" +
			"    }\n" +
			"\n" +
			"    gl_FragColor = color;\n" +
			"}";	
	
	
	

}

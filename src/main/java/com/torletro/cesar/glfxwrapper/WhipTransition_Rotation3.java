/*
 * Draws a motion-blurred half-turn transition between two textures. For each sample time in the
 * frame's normalized interval, updateMotionParameters eases the time and builds an
 * aspect-corrected rotation of up to -180 degrees about texture point (0.5, 1). It stores the six
 * coefficients in inherited arrays. In the shader, points with y in [0, 1] read texture0 and
 * points with y in (1, 2] read texture1 mirrored through (0.5, 1). Other points add black, and the
 * samples are averaged.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class WhipTransition_Rotation3 extends WhipTransition_SinglePlane {

	public EaseFunction m_easeFunction;
	
	/**
	 * At -180 degrees the shader's point reflection exactly undoes the turn; any other value
	 * leaves texture1 displaced at the end.
	 */
	public float m_fRotationAngle = -180.0f;
	
	/**
	 * Full-turn example: pixel (x, y) maps to (1 - x, 2 - y), which lies in the y > 1 band, and
	 * the reflection there returns (x, y). A half-turn matrix has no aspect term, so that branch
	 * needs none. A result with y exactly 1 reads texture0. Arrays hold at most 30 samples.
	 */
	private final static String FRAGMENT_ROTATION_BC = 
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision highp float;\n" +
			"varying vec2 v_texCoords;\n" +
			"uniform sampler2D u_texture0;\n" +
			"uniform sampler2D u_texture1;\n" +
			"uniform float u_aspectRatio;\n"  +
			"uniform int u_sampleCount;\n"    +
			"uniform float u_X_Scale[30];\n" + 
			"uniform float u_X_Skew[30];\n" + 
			"uniform float u_X_Translate[30];\n" + 
			"uniform float u_Y_Skew[30];\n" + 
			"uniform float u_Y_Scale[30];\n" + 
			"uniform float u_Y_Translate[30];\n\n" + 
			"uniform float fProgress;\n\n" +
			"void main(){\n\n"                +
			"    vec2 texCoords;\n"           +
			"    vec4 color = vec4(0.0);\n\n" +
			"    float ratio = 0.1;\n" +
			"    for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
			"        texCoords.x = u_X_Scale[i] * v_texCoords.x + u_X_Skew[i]  * v_texCoords.y + u_X_Translate[i];\n" +
			"        texCoords.y = u_Y_Skew[i]  * v_texCoords.x + u_Y_Scale[i] * v_texCoords.y + u_Y_Translate[i];\n\n" +
			"        if (( texCoords.x < 0.0 ) || ( texCoords.x > 1.0 ) ||\n" +
			"            ( texCoords.y < 0.0 ) || ( texCoords.y > 2.0)) {\n" +
			"            color += vec4(0);\n" + 
			"        } else if ( texCoords.y > 1.0 ) {\n" +
			"            float tempX = (1.0 - texCoords.x);\n" + 
			"            float tempY = -texCoords.y + 2.0;\n" + 
			"            color += texture2D(u_texture1, vec2(tempX, tempY));\n" +
			"        } else {\n" +
			"            color += texture2D(u_texture0, texCoords);\n" +
			"        }\n" +
			"    }\n\n" +
			"    gl_FragColor = color / float(u_sampleCount);\n"               +
			"}";
	
	public WhipTransition_Rotation3 (Map<String, Object> effectConfig) {
		super(effectConfig);
	}
	
	@Override
	public void init() {
		// Runs first so the values below stay in effect.
		super.init();

		m_ThumbTimeScale = 0.667f;

		m_lMaxTransitionDuration = 500000l;

		m_easeFunction = new EaseFunction.QuinticEaseInOut();
	}
	
	@Override
	public void updateMotionParameters(float fNormalizedTimeStart, float fNormalizedTimeEnd, float fNormalizedTimeStep) {
		m_sampleCount = getSampleCount(fNormalizedTimeStart, fNormalizedTimeEnd, fNormalizedTimeStep);

		// Samples are spread evenly over the interval, the first one a fraction past its start
		float fSampleFraction = 1.0f / m_sampleCount;
		float fSampleOffset = fSampleFraction;

		for ( int i = 0; i < m_sampleCount; i++ ) {
        	float  fTime;  //The normalized time expected
        	float fEasedTime;

        	// For two samples over 0.4 to 0.8, the times are 0.6 and 0.8.
        	fTime = (fNormalizedTimeEnd - fNormalizedTimeStart) * fSampleOffset + fNormalizedTimeStart;
        	fEasedTime = m_easeFunction.getEasedValue(fTime);
        	
        	Matrix m = new Matrix();
    		
    		//Processing matrix:
    		float fRotateAngle = m_fRotationAngle * fEasedTime;
    		
    		// Pivot (0.5, 1) goes to the origin and x is stretched by width/height so partial
    		// turns stay undistorted on screen. Both steps are then undone.
    		m.setTranslate(-0.5f, -1.0f);
    		m.postScale((float)mViewWidth/mViewHeight, 1.0f);
    		m.postRotate(fRotateAngle);
    		m.postScale((float)mViewHeight/mViewWidth, 1.0f);
    		m.postTranslate(0.5f, 1.0f);
    		
    		float matrix[] = new float[9];
    		// Android's row-major layout: the first row feeds texCoords.x and the second feeds
    		// texCoords.y.
    		m.getValues(matrix);

    		m_X_Scale[i]			= matrix[Matrix.MSCALE_X];
    		m_X_Skew[i]  			= matrix[Matrix.MSKEW_X];
    		m_X_Translate[i] 	    = matrix[Matrix.MTRANS_X];
    		
    		m_Y_Skew[i]         	= matrix[Matrix.MSKEW_Y];
    		m_Y_Scale[i]         	= matrix[Matrix.MSCALE_Y];
    		m_Y_Translate[i]     	= matrix[Matrix.MTRANS_Y];
        	fSampleOffset += fSampleFraction;
		}
	}
	
	@Override
	public void updateUniforms() {
		int iUniformLocation = GLES20.glGetUniformLocation(mProgramObject, "u_aspectRatio");
		RenderThread.checkGlError("glGetUniformLocation");
		GLES20.glUniform1f(iUniformLocation, (float)mViewWidth / (float)mViewHeight);
		RenderThread.checkGlError("glUniform1f");
	}

	@Override
	public String getFragmentShaderCode() {
		return FRAGMENT_ROTATION_BC;
	}
}

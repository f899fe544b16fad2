/*
 * Draws a motion-blurred rotation transition between two textures. updateMotionParameters eases
 * several sample times within the frame's normalized interval. It turns each one into an
 * aspect-corrected rotation of up to -90 degrees about texture point (0, 1) and stores six affine
 * coefficients per sample in inherited arrays. The shader maps each pixel through every sample,
 * reads texture0 inside the unit square, otherwise maps back onto texture1, and averages the
 * samples. updateUniforms supplies the aspect ratio that this mapping back needs.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;

import gl.render.RenderThread;

import java.util.Map;

public class WhipTransition_Rotation2 extends WhipTransition_SinglePlane {

	/**
	 * Null until init assigns it; updateMotionParameters calls it once per sample.
	 */
	public EaseFunction m_easeFunction;
	
	/**
	 * Angle reached at eased progress 1. The shader's texture1 mapping undoes exactly -90 degrees,
	 * so any other value leaves the incoming picture turned at the end.
	 */
	public float m_fRotationAngle = -90.0f;
	
	/**
	 * Each array holds 30 entries, so the sample count must stay at or below 30. With a full -90
	 * turn and aspect r, pixel (x, y) maps to ((y - 1)/r, 1 - r*x), and the else branch turns that
	 * back into (x, y), so texture1 ends upright. Samples that land off both textures add black.
	 */
	private final static String FRAGMENT_ROTATION_BL_CW = 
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
			"        if (( texCoords.x >= 0.0 ) && ( texCoords.x <= 1.0 ) && \n" +
			"            ( texCoords.y >= 0.0 ) && ( texCoords.y <= 1.0 )) {\n" +
			"            color += texture2D(u_texture0, texCoords);\n" +
			"        } else {\n" +
			"            float tempX = (1.0 - texCoords.y) / u_aspectRatio;\n" +
			"            float tempY = texCoords.x * u_aspectRatio + 1.0;\n\n" +
			"            if (( tempX >= 0.0 ) && ( tempX <= 1.0 ) && \n" +
			"                ( tempY >= 0.0 ) && ( tempY <= 1.0 )) {\n" +
			"                color += texture2D(u_texture1, vec2(tempX, tempY));\n" +
			"            } else {\n" +
			"                color += vec4(0);\n" +
			"            }\n" +
			"        }\n" +
			"    }\n\n" +
			"    gl_FragColor = color / float(u_sampleCount);\n"               +
			"}";
	
	
	public WhipTransition_Rotation2 (Map<String, Object> effectConfig) {
		super(effectConfig);
	}
	
	@Override
	public void init() {
		// Runs first so the assignments below are the ones left in place.
		super.init();

		m_ThumbTimeScale = 0.667f;

		m_lMaxTransitionDuration = 400000l;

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

        	// Example: start 0.2, end 0.6 and four samples give 0.3, 0.4, 0.5 and 0.6, so the last
        	// sample lands on the end.
        	fTime = (fNormalizedTimeEnd - fNormalizedTimeStart) * fSampleOffset + fNormalizedTimeStart;
        	fEasedTime = m_easeFunction.getEasedValue(fTime);
        	
        	Matrix m = new Matrix();
    		
    		//Processing matrix:
    		float fRotateAngle = m_fRotationAngle * fEasedTime;
    		
    		// Rotates about (0, 1): that point is shifted to the origin and x is stretched by
    		// width/height so the turn is undistorted on screen. The stretch and the shift are
    		// then undone in reverse order.
    		m.setTranslate(0.0f, -1.0f);
    		m.postScale((float)mViewWidth/mViewHeight, 1.0f);
    		m.postRotate(fRotateAngle);
    		m.postScale((float)mViewHeight/mViewWidth, 1.0f);
    		m.postTranslate(0.0f, 1.0f);
    		
    		float matrix[] = new float[9];
    		// Android's row-major layout puts texCoords.x's factors in the first row and
    		// texCoords.y's in the second, matching the shader's two lines.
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
		// Float casts keep the fractional ratio the shader uses to undo the stretch.
		GLES20.glUniform1f(iUniformLocation, (float)mViewWidth / (float)mViewHeight);
		RenderThread.checkGlError("glUniform1f");
	}

	@Override
	public String getFragmentShaderCode() {
		return FRAGMENT_ROTATION_BL_CW;
	}
}

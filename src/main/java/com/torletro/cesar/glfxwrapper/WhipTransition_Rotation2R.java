/*
 * Draws the mirrored counterpart of a motion-blurred rotation transition. Each sample eases its
 * time within the frame's normalized interval and rotates the outgoing texture by up to +90
 * degrees about texture point (0, 1), with x stretched by the aspect ratio so the turn is
 * undistorted. The six coefficients per sample go to inherited arrays. The shader applies each
 * sample, reads texture0 inside the unit square, maps other points back onto texture1, and
 * averages the results. updateUniforms sends the aspect ratio that mapping needs.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import gl.render.RenderThread;

import java.util.Map;

public class WhipTransition_Rotation2R extends WhipTransition_SinglePlane {

	/**
	 * Null until init assigns it; a subclass replaces it after this init runs.
	 */
	public EaseFunction m_easeFunction;
	
	/**
	 * Positive angle turns the opposite way from the -90 variant; the shader's texture1 mapping
	 * inverts exactly +90 degrees.
	 */
	public float m_fRotationAngle = 90.0f;
	
	/**
	 * With a full +90 turn and aspect r, pixel (x, y) maps to ((1 - y)/r, 1 + r*x). The else
	 * branch then gives tempX = x and tempY = y, so texture1 ends in place. Arrays hold at most 30
	 * samples.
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
			"            float tempX = (texCoords.y - 1.0) / u_aspectRatio;\n" +
			"            float tempY = 1.0 - texCoords.x * u_aspectRatio;\n\n" +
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
	
	public WhipTransition_Rotation2R (Map<String, Object> effectConfig) {
		super(effectConfig);
	}
	
	@Override
	public void init() {
		// Runs first so the values below stay in effect.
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
		// With three samples over 0 to 0.9, the sample times are 0.3, 0.6 and 0.9.
		float fSampleOffset = fSampleFraction;

		for ( int i = 0; i < m_sampleCount; i++ ) {
        	float  fTime;  //The normalized time expected
        	float fEasedTime;

        	fTime = (fNormalizedTimeEnd - fNormalizedTimeStart) * fSampleOffset + fNormalizedTimeStart;
        	fEasedTime = m_easeFunction.getEasedValue(fTime);
        	// Writes one error-level log line per sample on every call.
        	Log.e("Rotate2R", "updateMotionParameters, original progress " + fTime + ", eased progress " + fEasedTime);

        	Matrix m = new Matrix();
    		
    		//Processing matrix:
    		float fRotateAngle = m_fRotationAngle * fEasedTime;
    		
    		// Same pivot composition as the -90 variant: shift (0, 1) to the origin, stretch x by
    		// width/height, rotate, then undo both. At eased progress 0 the map is the identity,
    		// so only texture0 shows.
    		m.setTranslate(0.0f, -1.0f);
    		m.postScale((float)mViewWidth/mViewHeight, 1.0f);
    		m.postRotate(fRotateAngle);
    		m.postScale((float)mViewHeight/mViewWidth, 1.0f);
    		m.postTranslate(0.0f, 1.0f);
    		
    		float matrix[] = new float[9];
    		// Row-major Android layout: the first three values drive texCoords.x and the next
    		// three drive texCoords.y.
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
		// Casting before dividing keeps the fraction.
		GLES20.glUniform1f(iUniformLocation, (float)mViewWidth / (float)mViewHeight);
		RenderThread.checkGlError("glUniform1f");
	}

	@Override
	public String getFragmentShaderCode() {
		return FRAGMENT_ROTATION_BL_CW;
	}
}

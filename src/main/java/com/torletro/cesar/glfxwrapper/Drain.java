/*
 * Applies a swirl distortion around a chosen point, driven by a lookup texture of per-texel
 * displacements that is rebuilt on the CPU only when the inverse flag, degree or size changes.
 * initAllFBO sizes and creates that mask texture from the view size; prepare reads the parameters,
 * recomputes the scale and offset values when the position moves and regenerates the mask when
 * needed. drawRenderObj binds the mask as u_distortionMask alongside the input textures, uploads
 * the matrices, scales and offsets, and draws the cropped, rotated shape.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.BoolParam;
import app.effect2.FloatParam;
import app.effect2.PositionParam;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.util.Map;

public class Drain extends EffectRenderer{
	/* debug message */
	private static final String DEBUG_TAG = "Drain";
	private static final boolean ENABLE_DEBUG_LOG = false;

	/* parameter */
	private final int[] mDistortionFBTexID = new int[]{ -1 } ;
	private final int[] mDistortionFBObj = new int[] { -1 } ;

	/**
	 * Last values used to build the mask and offsets; prepare compares incoming parameters against
	 * them with equals, and the -1 values set in the constructor make the first comparison fail
	 * for any value other than -1.
	 */
	public Boolean mbInverse;
	public Float mfCurvature;
	public Float mfSize;
	public Float mfCenterX;
	public Float mfCenterY;

	/**
	 * Side length in texels of the square mask, set by initAllFBO; kept even so the sample grid
	 * runs symmetrically from -size/2 to size/2-1.
	 */
	public int mnMaskSize;
	/**
	 * Null until the first prepare computes them from the position; drawRenderObj unboxes them, so
	 * prepare must run before the first draw.
	 */
	public Float mfScaleX;
	public Float mfScaleY;
	public Float mfOffsetX;
	public Float mfOffsetY;

	public Drain(Map<String, Object> paramList) {
		super(paramList);

		// Set shape to for this effect
		mGLShapeList.add(new GLShape.ShapeBuilder()
				.setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
				.setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
				.build());

		mbInverse = false;
		mfCurvature = -1.f;
		mfSize = -1.f;
		mfCenterX = -1.f;
		mfCenterY = -1.f;
	} 

	/**
	 * Fills an RGBA byte image, one texel per grid sample, with the offset from each sample to
	 * where the swirl sends it, and uploads it into the mask texture; it issues GL calls, so it
	 * needs the GL context current and the texture and mnMaskSize set up by initAllFBO.
	 */
	private void updateDistortionmask() {

		byte[] MaskData = new byte[mnMaskSize*mnMaskSize*4];		

		// Swirl radius in texels: a 540 mask with size 0.5 gives 135.
		final float RMASK = mnMaskSize*mfSize/2.f;			
		final float RMASK_SQ = RMASK*RMASK;
		
		// The swirl is applied only when this exceeds 0.02, so a degree of 50 or above, or a
		// negative one, leaves every sample undisplaced.
		final float INV_DIST_CURVATURE = (float)1/mfCurvature;
		final float DOUBLE_DISTORTION = INV_DIST_CURVATURE*2.f;
		final float REV_DISTORTION = RMASK*DOUBLE_DISTORTION;
		final float IN_REV_DISTORTION = RMASK*INV_DIST_CURVATURE;

		final int imax = mnMaskSize/2;
		final int i0 = -imax;

		// Squared distance of the first sample (-imax, -imax) from the centre, the starting point
		// of the incremental update below.
		final float initval = 2*imax*imax;
		float val;
		float x, y;
		float r2, Angle, r_sq;	
		
		int posMask, xInt, yInt;
		int IndexOutX, IndexOutY;
		
		posMask = 0;
		val = initval;
	    for (int iy = i0; iy < imax; iy++) {
	        // squared distance of the row's first sample from the center
	        r_sq=val;
	        for (int ix = i0; ix < imax; ix++) {
		        // Samples outside the radius, and the centre where atan2 has no direction, get
		        // 32768 in both channels, the encoding of zero offset.
		        if (r_sq> RMASK_SQ|| (ix == 0 && iy == 0)) {
		        	IndexOutX = IndexOutY = 32768;
		        } else {

		        	Angle =(float)Math.atan2(iy, ix);
		       
		            r2 = (float)Math.sqrt(r_sq);
		            // Without inverse the angle grows by (2/c)(RMASK/r - 1), zero at the rim and
		            // increasing toward the centre; with inverse it changes by (1/c)(1 - RMASK/r),
		            // also zero at the rim but turning the other way.
		            if(INV_DIST_CURVATURE>0.02){
			             if(mbInverse)
			                 Angle += INV_DIST_CURVATURE - IN_REV_DISTORTION/r2;
			            else
			                Angle += REV_DISTORTION/r2 - DOUBLE_DISTORTION; // reverse distort
		            } 
			        x = r2*(float)Math.cos(Angle);
			        y = r2*(float)Math.sin(Angle);
			         
					// Offsets are stored biased around 32768 and scaled by 65536/mnMaskSize, so an
					// offset of ±mnMaskSize/2 texels spans the full 16-bit range; e.g. with mask
					// 540 an offset of 2.7 texels encodes as 32768 + 327 = 33095.
					IndexOutX = (int) ((((x - ix)*32768.0f/mnMaskSize*2.f+ 32768.0f)));
			        IndexOutY = (int) ((((y - iy)*32768.0f/mnMaskSize*2.f+ 32768.0f)));		                
		        }
													       
				// Return index to sampler indexMap;
				xInt= IndexOutX;
				yInt= IndexOutY;       
		    	// High byte then low byte of each 16-bit value: x in red and green, y in blue and
		    	// alpha; 32768 becomes 128 and 0.
		    	MaskData[posMask + 0] = (byte)(xInt / 256 );
				MaskData[posMask + 1] = (byte)(xInt % 256 );
				MaskData[posMask + 2] = (byte)(yInt / 256 );
				MaskData[posMask + 3] = (byte)(yInt % 256 );
				posMask+=4;
	            
	            // Uses (ix+1)^2 - ix^2 = 2ix+1 to step the squared distance across a row without
	            // multiplying; e.g. with imax 2, 8 becomes 5 moving from (-2,-2) to (-1,-2).
	            r_sq += ix+ix+1;
	        }

	        // Same identity in y: the next row starts from the previous row's start plus 2iy+1.
	        val += (iy+iy+1);
	        
	    }

	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDistortionFBTexID[0]);	
		// Rows go out from iy=-imax upward, so the first row of the texture holds the lowest y
		// samples; the call replaces the whole image and leaves the mask texture bound.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mnMaskSize, mnMaskSize, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(MaskData ));
									    		       		
	} // updateDistortionmask()

	@Override
	public void drawRenderObj(Map<String, Object> paramList) {
		boolean renderToFBO = (Boolean) paramList.get("renderToFBO");
		  
		String[] oesNameList = (String[])paramList.get("oesNameList");
		int[] oesTexIDList = (int[])paramList.get("oesTexIDList");
		String[] fboNameList = (String[])paramList.get("fboNameList");
		int[] fboTexIDList = (int[])paramList.get("fboTexIDList");
		float[] mProjectionMatrix = (float[])paramList.get("projectionMatrix");
		float[] mViewMatrix = (float[])paramList.get("viewMatrix");	
	
		String renderMode = (String) paramList.get("renderMode");
		// bind frame-buff and frame-buff texture according to the rendering mode.
			
		if (mProgramObject != -1){
			
			if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);	
			} else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())){
				// Screen output is not cleared here, unlike FBO output.
				bindPrimaryFramebuffer();
				RenderThread.checkGlError("glBindFramebuffer:0");
			}
		
			RenderThread.setState(0);			
 			    
			GLES20.glUseProgram(mProgramObject);
			  RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
		
			// The mask goes on before the input textures so it is attached alongside them for the
			// same draw.
			attach2DTex(mProgramObject, "u_distortionMask", mDistortionFBTexID[0]);

			/*****************************************************/
			/***  Upload the custom shader's uniform variables ***/
			/*****************************************************/

			/*
			 * Upload OES texture to be processed
			 */
			for (int ii=0; ii < oesNameList.length && ii < oesTexIDList.length; ii++)
				attachOESTex(mProgramObject, oesNameList[ii], oesTexIDList[ii]);
	
			/*
			 * Upload 2D texture to be processed
			 */
			for (int ii=0; ii < fboNameList.length && ii < fboTexIDList.length; ii++)
				attach2DTex(mProgramObject, fboNameList[ii], fboTexIDList[ii]);


			  int uniformProjectionMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
			  RenderThread.checkGlError("glGetUniformLocation");
			  // Projection and view come from paramList here, so the caller must supply both.
			  GLES20.glUniformMatrix4fv(uniformProjectionMatrix, 1, false, mProjectionMatrix, 0);
			  RenderThread.checkGlError("glUniformMatrix4fv");

			  int uniformViewMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
			  RenderThread.checkGlError("glGetUniformLocation");
			  GLES20.glUniformMatrix4fv(uniformViewMatrix, 1, false, mViewMatrix, 0);
			  RenderThread.checkGlError("glUniformMatrix4fv");

			  //Find the handles for uniform variables
				  int     mOffsetX = GLES20.glGetUniformLocation(mProgramObject, "u_OffsetX");
				  RenderThread.checkGlError("glGetUniformLocation");
				  // Offsets and scales computed in prepare position the mask over the chosen
				  // centre on a non-square view.
				  GLES20.glUniform1f(mOffsetX, mfOffsetX);
				  RenderThread.checkGlError("glUniform1f");  
				  
				  int     mOffsetY = GLES20.glGetUniformLocation(mProgramObject, "u_OffsetY");
				  RenderThread.checkGlError("glGetUniformLocation");
				  GLES20.glUniform1f(mOffsetY, mfOffsetY);
				  RenderThread.checkGlError("glUniform1f");  
				  
				  int     mScaleX = GLES20.glGetUniformLocation(mProgramObject, "u_ScaleX");
				  RenderThread.checkGlError("glGetUniformLocation");
				  GLES20.glUniform1f(mScaleX, mfScaleX);
				  RenderThread.checkGlError("glUniform1f"); 
				  
				  int      mScaleY = GLES20.glGetUniformLocation(mProgramObject, "u_ScaleY");
				  RenderThread.checkGlError("glGetUniformLocation");
				  GLES20.glUniform1f(mScaleY, mfScaleY);
				  RenderThread.checkGlError("glUniform1f"); 
 

		  // Blending is off while the shapes draw and is turned on afterwards regardless of its
		  // earlier state.
		  GLES20.glDisable(GLES20.GL_BLEND);
		  // Draw shapes
		  for (GLShape shape : mGLShapeList) {			  
			  // Every shape is drawn with the same program, mask and uniforms set above.
			  shape.draw(mProgramObject, renderToFBO);

			  RenderThread.checkGlError("draw shape:");
		  }
		  
		  // Re-enable blending
		  GLES20.glEnable(GLES20.GL_BLEND);
		}
	}

	@Override
	public void initAllFBO() {
		super.initAllFBO();
 
		// Mask size: half of the shorter view side, rounded down to an even number
		mnMaskSize = (mViewWidth<mViewHeight? mViewWidth/2: mViewHeight/2) ; 
		// Clears the low bit to keep the size even: a 1280x722 view gives 361, stored as 360.
		mnMaskSize = (mnMaskSize >>1)<<1;		
		initFBO(mDistortionFBObj, mDistortionFBTexID, mnMaskSize, mnMaskSize);
		// New FBOs and view size: let the next prepare rebuild the mask and recompute scale and offset
		mfSize = -1.f;
		mfCenterX = -1.f;
	}

	@Override
	public void releaseAllFBO() {
		super.releaseAllFBO();
		// Frees the mask's framebuffer and texture along with the base class's buffers.
		releaseFBOBuffer(mDistortionFBObj, mDistortionFBTexID);
	}

	@Override  
	public void prepare(Map<String, Object> paramList) { 
		super.prepare(paramList);

		BoolParam pInverse = (BoolParam)mGLFX.getParameter("IDS_Vi_Param_Inverse_Name");
		FloatParam pCurvature = (FloatParam)mGLFX.getParameter("IDS_Vi_Param_Degree_Name");
		FloatParam pSize = (FloatParam)mGLFX.getParameter("IDS_Vi_Param_Size_Name");
		PositionParam pPosition = (PositionParam)mGLFX.getParameter("IDS_Vi_Param_Position_Name");
		Boolean bInverse = pInverse.getValue();
		// It is reversed between UI panel and render engine,
		// restore reverse value for computation
		Float fCurvature = (pCurvature.getOffset()+pCurvature.getRange() - pCurvature.getValue())
				+ pCurvature.getOffset();
		Float fSize = pSize.getValue();
		
		Float fCenterX = pPosition.getX();
		Float fCenterY = pPosition.getY();

		// Center position should be calculated when parameter changed
		if((!mfCenterX.equals(fCenterX) || !mfCenterY.equals(fCenterY))) {

			mfCenterX = fCenterX;
			mfCenterY = fCenterY;
			// For 1920x1080 and centre x 0.5: scaleX 1.778, scaleY 1 and offsetX 0.5 - 0.5 -
			// 840/3840 = -0.219; portrait views apply the same correction in y.
			if(mViewWidth>mViewHeight) {	mfScaleX = mViewWidth/(float)mViewHeight; mfScaleY = 1.0f;
				mfOffsetX = 0.5f - mfCenterX - (mViewWidth-mViewHeight)/(float)(mViewWidth*2) ; mfOffsetY = 0.5f - mfCenterY ;	
			} else {
				mfScaleX = 1.0f; mfScaleY = mViewHeight/(float)mViewWidth; 
				mfOffsetX = 0.5f - mfCenterX ; mfOffsetY = 0.5f - mfCenterY  - (mViewHeight-mViewWidth)/(float)(mViewHeight*2) ;						
			}
		}

		if(!mbInverse.equals(bInverse) || !mfCurvature.equals(fCurvature)
			 || !mfSize.equals(fSize) ) { // rebuild the mask only when a parameter changed

			// All three are stored before the rebuild because updateDistortionmask reads these
			// fields, not the locals.
			mbInverse   = bInverse;
			mfCurvature = fCurvature;
			mfSize      = fSize;

			updateDistortionmask();		
		} 			

	}

	public static void debugLog(String tag, Object ... args) { 
	}

}

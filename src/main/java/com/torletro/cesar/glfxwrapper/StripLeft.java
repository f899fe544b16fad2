/*
 * Renders a transition that cuts the frame into sixteen vertical strips: strips drawn with texture
 * index 0 recede in depth one after another, then strips drawn with texture index 1 rise from
 * below in a staggered wave, each drawn as a thin box showing its front, top and right faces. init
 * sets up the camera and a frustum sized so that a quad two units high at z=0 exactly fills the
 * view. It also builds shared vertex, texture-coordinate and index buffers for one strip, plus
 * each strip's x offset. prepare turns the current time into a progress value and writes each
 * strip's z (out) or y (in) offset into the SpinInfo arrays, which drawRenderObj turns into
 * per-strip translation matrices. init must run before prepare and drawRenderObj, because they
 * read the arrays and buffers it fills.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class StripLeft extends EffectRenderer {
	/**
	 * Length of one strip's motion, in progress units; with the stagger below, the last Out strip
	 * finishes near 15*0.02777+0.35 ≈ 0.767.
	 */
	private final static float SPIN_DURATION_OUT = 0.35f;
	private final static float SPIN_DURATION_IN = 0.1666f;

	private final static int SPIN_COUNT = 16;

	/**
	 * Delay in progress units between the start of strip i and strip i+1.
	 */
	private final static float mSpinInterval_Out = 0.027773334f;
	private final static float mSpinInterval_In = 0.02778f;


	private ShortBuffer   mIndicesBuffer; // buffer holding the indices
	private FloatBuffer   mPositionBuffer; //buffer holding the vertex positions of one bead.
	private float mHalfWidth;
	private FloatBuffer mTxCoordBuffer;

	private float mRatio; 
	/**
	 * Per-strip translations, indexed left to right; filled in init and updated by prepare.
	 */
	private SpinInfo[] mSpinInfoOut = new SpinInfo[SPIN_COUNT];
	private SpinInfo[] mSpinInfoIn = new SpinInfo[SPIN_COUNT];

	private float[] mLocalProjectionMatrix = new float[16];
	public float[] localViewMatrix = new float[16];

		
	/**
	 * Translation applied to one strip as its model matrix; the three offsets start at zero.
	 */
	public class SpinInfo {
		public float offsetX = 0f;
		public float offsetY = 0f;
		public float offsetZ = 0f;
	}


	public StripLeft(Map<String, Object> handlerList) {
		super(handlerList);
		//Set up GLShapes
		GLShape glShape = new GLShape.ShapeBuilder()
		.setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), 
			mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).build();
		mGLShapeList.add(glShape);
		// A second shape is added with the same crop parameters as the first.
		glShape = new GLShape.ShapeBuilder()
		.setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), 
			mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).build();
		mGLShapeList.add(glShape);
	}

	@Override
	public void drawRenderObj(Map<String, Object> inData) {		

		boolean renderToFBO = (Boolean)inData.get("renderToFBO");
		String[] oesNameArray = (String[])inData.get("oesNameList");
		int[] oesTexIDArray = (int[])inData.get("oesTexIDList");

		String[] fboNameArray = (String[])inData.get("fboNameList");
		int[] fboTexIDArray = (int[])inData.get("fboTexIDList");
		String renderMode = (String)inData.get("renderMode");

		final float[] pm = this.mLocalProjectionMatrix;
		final float[] vm = this.localViewMatrix;	

		// Clear the rendering surface.
		if(mProgramObject == -1) return;

		// If renderMode matches neither mode, no framebuffer is bound and nothing is cleared.
		if(renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
			bindFrameBuffer(mOutFBObj, mOutFBTexID);
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}else if(renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())){
			bindPrimaryFramebuffer();
			RenderThread.checkGlError("glBindFramebuffer:" + 0);
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
		RenderThread.setState(0);

		// Set the program.
		GLES20.glUseProgram(mProgramObject);
		RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

		// do work for each sub handler.
		for(ParamBinder handler : mHandlerMap.keySet()){
			handler.bind(mProgramObject);
			RenderThread.checkGlError("Handler doWork");
		}

		// Prepare each texture avariable if needed.
		for(int i=0; i< oesNameArray.length && i<oesTexIDArray.length; i++){
			attachOESTex(mProgramObject, oesNameArray[i], oesTexIDArray[i]);
		}

		for(int i=0; i< fboNameArray.length && i<fboTexIDArray.length; i++){
			attach2DTex(mProgramObject, fboNameArray[i], fboTexIDArray[i]);
		}


		// Prepare the projection matrix.
		int pmhdl = GLES20.glGetUniformLocation ( mProgramObject, "u_PMatrix" );
		RenderThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(pmhdl, 1, false, pm, 0);
		RenderThread.checkGlError("glUniformMatrix4fv");

		// Prepare the view matrix.
		int vmhdl = GLES20.glGetUniformLocation ( mProgramObject, "u_VMatrix" );
		RenderThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(vmhdl, 1, false, vm, 0);
		RenderThread.checkGlError("glUniformMatrix4fv");


		int txhdl = GLES20.glGetUniformLocation( mProgramObject, "u_TxIndex" );
		int positionHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
		int textCordHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
		int mmhdl = GLES20.glGetUniformLocation  ( mProgramObject, "u_MMatrix" );
		int side = GLES20.glGetUniformLocation  ( mProgramObject, "u_Side" );

		// u_Flip flips the image when rendering to an FBO.
		int hFlip = GLES20.glGetUniformLocation( mProgramObject, "u_Flip");
		if(renderToFBO)
			GLES20.glUniform1f(hFlip, -1f);
		else
			GLES20.glUniform1f(hFlip, 1f);

		float[] mm = new float[16];

		//first draw OUT section
		final int VERTEX_NUM_PER_BEAD = 4;
		// Each strip has four vertices of two texture coordinates, so strip i's coordinates start
		// at float i*8.
		final int BEAD_COORD_STRIDE = 2 * VERTEX_NUM_PER_BEAD;
		//Get target surface ID.
		//img shader will get surface ID according side = 0 or 1.
		GLES20.glUniform1i(txhdl, 0);
		GLES20.glUniform1i(side, 0);
		for(int i=0; i< SPIN_COUNT; i++){
			Matrix.setIdentityM(mm, 0);

			Matrix.translateM(mm, 0, mSpinInfoOut[i].offsetX, mSpinInfoOut[i].offsetY, mSpinInfoOut[i].offsetZ);
			GLES20.glUniformMatrix4fv(mmhdl, 1, false, mm, 0);

			// The attribute pointer reads from the buffer's current position, so moving it selects
			// strip i's slice of the texture, e.g. i=2 starts at float 16, u from 0.125 to 0.1875.
			mTxCoordBuffer.position(i*BEAD_COORD_STRIDE);
			GLES20.glVertexAttribPointer(textCordHandle,  2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
			GLES20.glEnableVertexAttribArray(textCordHandle);

			mPositionBuffer.position(0);  //for Out position 0
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			mIndicesBuffer.position(0);  //for Out position 0
			// Six indices draw the front quad as two triangles from vertices 0 to 3.
			GLES20.glDrawElements (  GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
		}

		//then draw IN section
		GLES20.glUniform1i(txhdl, 1);
		// In strips use texture index 1 and are drawn with their front and side faces.
		for(int i=0; i< SPIN_COUNT; i++){
			Matrix.setIdentityM(mm, 0);
			Matrix.translateM(mm, 0, mSpinInfoIn[i].offsetX, mSpinInfoIn[i].offsetY, mSpinInfoIn[i].offsetZ);
			GLES20.glUniformMatrix4fv(mmhdl, 1, false, mm, 0);

			//draw Front side image
			GLES20.glUniform1i(side, 0);

			mTxCoordBuffer.position(i*BEAD_COORD_STRIDE);
			GLES20.glVertexAttribPointer(textCordHandle,  2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
			GLES20.glEnableVertexAttribArray(textCordHandle);


			mPositionBuffer.position(0);  //for Front Pos
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			mIndicesBuffer.position(0);  //for Front Pos.
			GLES20.glDrawElements (  GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

			//draw the rest side images.
			GLES20.glUniform1i(side, 1);

			// The side faces take eight coordinates from the start of the buffer, which are those
			// of the first two strips.
			mTxCoordBuffer.position(0); //TxCor for other side
			GLES20.glVertexAttribPointer(textCordHandle,  2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
			GLES20.glEnableVertexAttribArray(textCordHandle);

			// Skipping 4 vertices of 3 floats makes index 0 refer to vertex 4, so the twelve
			// indices below draw vertices 4 to 11: the top face and the right face, which reach
			// back to z=-0.1.
			mPositionBuffer.position(VERTEX_NUM_PER_BEAD * 3); 
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			mIndicesBuffer.position(0); 
			GLES20.glDrawElements (  GLES20.GL_TRIANGLES, 12, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
		}		
	}

	@Override
	public void init(Map<String, Object> initData) {
		super.init(initData);

		int w = this.mViewWidth;
		int h = this.mViewHeight;

		final float[] vm = this.localViewMatrix;
		// Set the camera position (View matrix)
		// Position the eye in front of the origin.
		final float eyeX = 0.0f;
		final float eyeY = 0.0f;
		final float eyeZ = 5f;

		// We are looking toward the distance
		final float lookX = 0.0f;
		final float lookY = 0.0f;
		final float lookZ = 0.0f;

		// Set our up vector. This is where our head would be pointing were we holding the camera.
		final float upX = 0.0f;
		final float upY = 1.0f;
		final float upZ = 0.0f;
		// The eye sits 5 units in front of the z=0 plane where the strips lie.
		Matrix.setLookAtM(vm, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

		// Assign the projection matrix (Camera matrix)

		mRatio = (float) w/h;
		final float zFar = 8f;
		final float zNear = 4f;
		final float ratio = mRatio * 0.8f;
		final float h2 = 1f * 0.8f;
		final float ZOOM = 1f;
		
		final float[] pm = this.mLocalProjectionMatrix;
		// At distance 5 with near 4, the visible half-height is 0.8*5/4 = 1 and the half-width is
		// mRatio*0.8*5/4 = mRatio, so a 2 by 2*mRatio quad at z=0 fills the view; far 8 keeps
		// strips pushed back to z=-1.6 inside the frustum.
		Matrix.frustumM(pm, 0, -ratio/ZOOM, ratio/ZOOM, -h2/ZOOM, h2/ZOOM, zNear, zFar);

		if(mPositionBuffer!=null)
			mPositionBuffer = null;

		// Sixteen strips share the width 2*mRatio, e.g. mRatio 1.778 gives a half-width of about
		// 0.111.
		mHalfWidth = mRatio/SPIN_COUNT;
		//build vertex positions of a single bead.
		float[] beadPositionTempArray =	{
			-mHalfWidth, 1, 0, //0
			-mHalfWidth, -1, 0,
			mHalfWidth, -1, 0,
			mHalfWidth, 1, 0, //3
			-mHalfWidth, 1, -0.1f,
			-mHalfWidth, 1, 0,
			mHalfWidth, 1, 0,
			mHalfWidth, 1, -0.1f, //7
			mHalfWidth, 1, -0.1f, //8
			mHalfWidth, 1, 0,
			mHalfWidth, -1, 0,
			mHalfWidth, -1, -0.1f //11
		};

		mPositionBuffer = ByteBuffer.allocateDirect(beadPositionTempArray.length
				* 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mPositionBuffer.position(0);
		mPositionBuffer.put(beadPositionTempArray, 0, beadPositionTempArray.length);


		if(mTxCoordBuffer!=null)
			mTxCoordBuffer = null;


		// Four (u,v) pairs per strip, each strip covering 1/16 = 0.0625 of the texture width, left
		// to right.
		float[] textCoordsArray =	{
			0f, 0f, 0f, 1f, 0.0625f, 1f, 0.0625f, 0f,
			0.0625f, 0f, 0.0625f, 1f, 0.125f, 1f, 0.125f, 0f,
			0.125f, 0f, 0.125f, 1f, 0.1875f, 1f, 0.1875f, 0f,
			0.1875f, 0f, 0.1875f, 1f, 0.25f, 1f, 0.25f, 0f,
			0.25f, 0f, 0.25f, 1f, 0.3125f, 1f, 0.3125f, 0f,
			0.3125f, 0f, 0.3125f, 1f, 0.375f, 1f, 0.375f, 0f,
			0.375f, 0f, 0.375f, 1f, 0.4375f, 1f, 0.4375f, 0f,
			0.4375f, 0f, 0.4375f, 1f, 0.5f, 1f, 0.5f, 0f,
			0.5f, 0f, 0.5f, 1f, 0.5625f, 1f, 0.5625f, 0f,
			0.5625f, 0f, 0.5625f, 1f, 0.625f, 1f, 0.625f, 0f,
			0.625f, 0f, 0.625f, 1f, 0.6875f, 1f, 0.6875f, 0f,
			0.6875f, 0f, 0.6875f, 1f, 0.75f, 1f, 0.75f, 0f,
			0.75f, 0f, 0.75f, 1f, 0.8125f, 1f, 0.8125f, 0f,
			0.8125f, 0f, 0.8125f, 1f, 0.875f, 1f, 0.875f, 0f,
			0.875f, 0f, 0.875f, 1f, 0.9375f, 1f, 0.9375f, 0f,
			0.9375f, 0f, 0.9375f, 1f, 1f, 1f, 1f, 0f
	};

		mTxCoordBuffer = ByteBuffer.allocateDirect(textCoordsArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTxCoordBuffer.position(0);
		mTxCoordBuffer.put(textCoordsArray, 0, textCoordsArray.length);


		if(mIndicesBuffer!=null)
			mIndicesBuffer = null;

		// Two quads of two triangles each; the second is only used when the position buffer is
		// offset to vertex 4.
		short indicesArray[] = {0,1,2,2,3,0,  //first quad
			4,5,6,6,7,4,   //second quad
		};

		mIndicesBuffer = ByteBuffer.allocateDirect(2 * indicesArray.length).order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndicesBuffer.position(0);
		mIndicesBuffer.put(indicesArray, 0, indicesArray.length);

		for(int i=0; i<SPIN_COUNT; i++){
			mSpinInfoOut[i] = new SpinInfo();
			// Centers strips across [-mRatio, mRatio]: with half-width 0.111 and mRatio 1.778,
			// strip 0 sits at -1.667 and strip 15 at 1.667.
			mSpinInfoOut[i].offsetX = -mRatio + mHalfWidth + 2*mHalfWidth*i;
			mSpinInfoIn[i] = new SpinInfo();
			mSpinInfoIn[i].offsetX = -mRatio + mHalfWidth + 2*mHalfWidth*i;
		}
	}	

	@Override
	public void prepare(Map<String, Object> initData) {
		super.prepare(initData);

		float percent = 0;
		long startTime = (Long)initData.get("startTime");
		long endTime = (Long)initData.get("endTime");		
		long timeUs = (Long)initData.get("timeUs");

		float progressStart = (Float)initData.get("progressStart");
		float progressEnd = (Float)initData.get("progressEnd");

		//Get time progress of this effect.
		percent = ((float)(timeUs - startTime) / (float)(endTime - startTime)) * (progressEnd - progressStart) + progressStart;

		//Get prameter if neccessary.
		FloatParam param = (FloatParam)mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");

		// Offsets change only when this parameter exists; otherwise they keep their previous
		// values.
		if(param!=null){
			//Tune percent with parameter and offset if there is some parameter.
			percent = param.getRange()*percent + param.getOffset();
			//For separated Out, and In.
			for(int i=0; i<SPIN_COUNT; i++){
				// Each strip's progress starts after its stagger and is clamped to [0,1], e.g.
				// percent 0.2, i=3 gives (0.2-0.0833)/0.35 ≈ 0.333, so offsetZ ≈ -0.667.
				float percentNormalized = Math.min(1f, Math.max(0f, (percent-(mSpinInterval_Out*i))/SPIN_DURATION_OUT));
				//Out section's offsetZ moves back to -1.6 till percentNormalized <0.8f, then eases forward by 0.1.
				if(percentNormalized<0.8f){
					mSpinInfoOut[i].offsetZ = -(percentNormalized/0.8f*1.6f);
				}else{
					// From 0.8 to 1 the strip moves from z=-1.6 forward to z=-1.5.
					mSpinInfoOut[i].offsetZ = -1.6f + ((percentNormalized-0.8f)/0.2f*0.1f);
				}


				// In strips start about when the last Out strip starts; the last In strip ends
				// near 0.4167+15*0.02778+0.1666 ≈ 1.0.
				float start = 0.4167f;
				//IN section slides along Y from -2 up to 0.1, then settles at 0.
				float percentInNormalized = Math.min(1f, Math.max(0f, (percent-start-mSpinInterval_In*i)/SPIN_DURATION_IN));
				if(percentInNormalized<0.8f){
					// Up to 0.8 the strip rises from y=-2, just below the view, to y=0.1, slightly
					// past center.
					mSpinInfoIn[i].offsetY = -2f + 2.1f * (percentInNormalized/0.8f);
				} else{
					// Over the last 0.2 it settles back from 0.1 to 0.
					mSpinInfoIn[i].offsetY = 0.1f - ((percentInNormalized- 0.8f)/0.2f * 0.1f);
				}
				// Only the key's presence matters; the strips then enter from above (y from +2 to
				// -0.1, then to 0).
				if(initData.containsKey("thumbnailMode")){
					mSpinInfoIn[i].offsetY *= -1;
				}
			}
		}
	}
}

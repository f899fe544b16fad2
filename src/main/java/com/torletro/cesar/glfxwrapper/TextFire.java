/*
 * Draws animated flame strips along the outline of a text path and composites them with a filled
 * copy of the text. init must run first: it builds the shader programs, the shared strip texture
 * coordinates and indices, the brush texture loaded from fireframe.png, and the offscreen stroke
 * and face textures. prepare runs each frame before drawing; it computes the fade, brightness,
 * flame size and rotation, the face colour and the target hue and chroma. It rebuilds
 * FireFrameInfoList through constructFireFrame when the path, size or rotation changes, and
 * redraws the face texture when colour, opacity or path changes. drawRenderObj then may recolour
 * the brush, draws every strip into m_StrokeTx, and adds the stroke and face textures onto the
 * chosen output.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.Log;

import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;
import app.audio.recorder.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TextFire extends EffectRenderer
{
	/**
	 * Matrices used only by the stroke pass. init makes z=0 map about one unit per pixel, with the
	 * origin at the view centre and y pointing up.
	 */
	private float[] mLocalProjectionMatrix = new float[16];
	private float[] mlocalViewMatrix = new float[16];

	/**
	 * -1 means not built; release only deletes handles greater than zero.
	 */
	public int mStrokeProgramObject = -1;
	public int mBrushProgramObject = -1;

	/**
	 * One-element arrays, because the GL gen calls write handles into arrays; -1 means not
	 * allocated.
	 */
	public int[] m_LocalFBO = new int[]{-1};
	public int[] m_StrokeTx = new int[]{-1};
	public int[] m_FaceTx = new int[]{-1};
	public int[] m_BrushTxSrc = new int[]{-1};
	public int[] m_BrushTexture = new int[]{-1};

	/**
	 * Fraction in [0,1) of the motion cycle computed in prepare, sent to the stroke shader as
	 * u_GlobalOffsetY.
	 */
	public float mMotionProgress;

	/**
	 * Fade factor is the minimum of 1, the ramp since start and the ramp to end; brightness is 0.5
	 * plus 0.01 times the parameter.
	 */
	public float     mFade;
	public float     mBrightness;
	/**
	 * Face colour channels are in 0..1 and opacity is the alpha parameter times 2.55;
	 * updateFaceTexture multiplies them to get 0..255 channel values.
	 */
	public float     mFaceRed;
	public float     mFaceGreen;
	public float     mFaceBlue;
	public float     mFaceOpacity;
	/**
	 * Flame strip width and height in view pixels and flame direction in degrees, as last used by
	 * constructFireFrame; prepare compares against them to detect changes.
	 */
	public float     mFireFrameWidth;
	public float     mFireFrameHeight;
	public float     mFireRotate;
	public int       mBrushTxWidth;
	public int       mBrushTxHeight;
	public FloatBuffer mTxCoordBuffer;
	public ShortBuffer mIndicesBuffer;
	/**
	 * Segments per strip, so each strip has 11 columns, 22 vertices and 60 indices. It sizes the
	 * buffers in init and constructFireFrame and the draw count.
	 */
	public int       mFireDividX = 10;
	public Path      mTextPath;
	/**
	 * Set by prepare only on frames where the target hue or chroma changed, so the brush recolour
	 * pass runs only on those frames.
	 */
	public boolean   mUpdateBrushTexture;

	/**
	 * Start at -1. Chroma is never negative, so the first prepare always differs and schedules a
	 * brush recolour.
	 */
	public float    mDstHue  = -1;
	public float    mDstChroma = -1;

	/**
	 * init sets this to identity with the y scale negated; it is used only by the stroke pass.
	 */
	public float[] mModelMatrix = new float[16];
	/**
	 * Seeded from the clock, so the strip layout differs between runs and between rebuilds.
	 */
	public Random mRandom = new Random(System.currentTimeMillis());
	/**
	 * Vertex data for one flame strip. The first half of each buffer is the displaced row and the
	 * second half is the row lying on the path; txOffsetX/Y shift the brush lookup.
	 */
	public static class FireFrameInfo{
		public FloatBuffer positionBuffer;
		public FloatBuffer offsetBuffer;
		public float       fWidth;
		public float       fHeight;
		public float       txOffsetX;
		public float       txOffsetY;
	}
	/**
	 * Cleared and refilled by constructFireFrame, and drawn in order by the stroke pass.
	 */
	public List<FireFrameInfo> FireFrameInfoList=new ArrayList<FireFrameInfo>();

	/**
	 * Texture the face pass last drew into in FBO mode. It stays 0 until such a pass runs.
	 */
	private int mOutputFBTexID;
	/**
	 * Registers one shape with crop and rotation parameters. The brush pass and the face pass both
	 * draw it.
	 */
	public TextFire( Map<String, Object> glfx)
	{
		super(glfx);
		mGLShapeList.add(new GLShape.ShapeBuilder()
				.setCrop(mGLFX.getParameter("cropLeft"),
						mGLFX.getParameter("cropTop"),
						mGLFX.getParameter("cropWidth"),
						mGLFX.getParameter("cropHeight"))
				.setRotation(
						mGLFX.getParameter("rotateAngleX"),
						mGLFX.getParameter("rotateAngleY"),
						mGLFX.getParameter("rotateAngleZ"))
				.build());
	}

	/**
	 * Rasterises the filled mTextPath into a view-sized bitmap, transparent outside the glyphs,
	 * and uploads it to m_FaceTx. It needs a current GL context and the texture created in init.
	 */
	private void updateFaceTexture(){
		Bitmap    _inBitmap = Bitmap.createBitmap(mViewWidth,mViewHeight,Bitmap.Config.ARGB_8888);
		Canvas    _canvas = new Canvas(_inBitmap);
		_canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

		Paint _paintObject = new Paint();
		// Colour is premultiplied by opacity with paint alpha 255. For example, red 1.0 with alpha
		// parameter 50 gives 1.0*127.5, which is 127.
		_paintObject.setARGB(255,(int)(mFaceRed*mFaceOpacity),(int)(mFaceGreen*mFaceOpacity),(int)(mFaceBlue*mFaceOpacity));
		_paintObject.setStyle( Paint.Style.FILL );
		_paintObject.setAntiAlias( true );

		_canvas.drawPath(mTextPath,_paintObject);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_FaceTx[0] );
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _inBitmap, 0 );
	}

	/**
	 * For each contour, lays floor(length*2.5/width) strips along the path, each sampling 11
	 * points spaced fw/10 apart. For example, a 400 px contour with 80 px width gives 12 strips
	 * starting about 33 px apart, so neighbours overlap.
	 */
	public void constructFireFrame()
	{
		// Returns before clearing, so a null or empty path leaves the previous strips in place.
		if( mTextPath==null || mTextPath.isEmpty() ) return;
		FireFrameInfoList.clear();

		PathMeasure _pathMeasure = new PathMeasure();
		_pathMeasure.setPath( mTextPath, false );

		float  _pos[] = new float[2];
		float  _dir[] = new float[2];
		// Unit vector the flames point along: (0,1), straight up in y-up coordinates, at 0°,
		// rotated by mFireRotate degrees converted to radians.
		float  _normalVector[] = new float[]{-(float)Math.sin(mFireRotate*0.017453292f),(float)Math.cos(mFireRotate*0.017453292f)};

		// Two rows of 11 vertices, two floats each, gives 44 floats. These arrays are reused for
		// every strip.
		int _bufLen = 2*2*(mFireDividX+1);
		float[] _posValue = new float[_bufLen];
		float[] _offsetValue = new float[_bufLen];


		// setPath leaves the measure on the first contour, and nextContour advances until none
		// remain, so every contour gets strips.
		do {
			float _pathLength = _pathMeasure.getLength();
			// A contour shorter than 0.4 times the width gets zero strips.
			int frameNum = (int)(_pathLength*2.5f/mFireFrameWidth);
			for( int i=0;i<frameNum;i++ ){
				FireFrameInfo _fireFrameInfo = new FireFrameInfo();
				// Width varies between 0.6 and 1.4 times mFireFrameWidth. Height varies by ±0.5
				// px, and (vx, vy) is that height along the rotated normal.
				float fw = mFireFrameWidth*(1f+0.8f*(mRandom.nextFloat()-0.5f));
				float fh = mRandom.nextFloat()-0.5f+mFireFrameHeight*1.0f;
				float vx = -(float)Math.sin(mFireRotate*0.017453292f)*fh;
				float vy = (float)Math.cos(mFireRotate*0.017453292f)*fh;

				_fireFrameInfo.fWidth = fw;
				_fireFrameInfo.fHeight = fh;
				float _dx = fw/(float)mFireDividX;
				int _dataIndex = 0;
				// Strips start at evenly spaced arc lengths plus a random shift of up to 1.5
				// widths, so they do not line up.
				float _curLength = _pathLength/frameNum*i+mRandom.nextFloat()*mFireFrameWidth*1.5f;

				// The path-row vertices start at float 22, right after the 11 displaced-row
				// vertices.
				int _tempBottomIdx = (mFireDividX+1)*2;
				float _randomOffset = 0.0f;
				for( int x=0;x<=mFireDividX;x++ ){
					_pathMeasure.getPosTan( _curLength, _pos, _dir );
					// Converts canvas pixels (origin top-left, y down) to the centred, y-up space
					// of the local projection.
					_pos[0] = _pos[0]-mViewWidth*0.5f;
					_pos[1] = mViewHeight*0.5f-_pos[1];

					// Flips the tangent into the same y-up space before comparing it with the
					// normal.
					_dir[1] *= -1f;
					// Where the path runs within about 26° of the flame direction (|cos| > 0.9),
					// the offset random-walks by up to ±0.1*fh per sample; elsewhere it decays by
					// 0.8 per sample. With fh=50, each step adds at most ±5.
					float dot = Math.abs(_dir[0]*_normalVector[0]+_dir[1]*_normalVector[1]);
					if( dot>0.9f )
					{
						_randomOffset += (mRandom.nextFloat()-0.5f)*fh*0.2f;
					}else{
						_randomOffset *= 0.8f;
					}

					_posValue[_dataIndex] = _pos[0];
					_posValue[_dataIndex+1] = _pos[1];
					_posValue[_tempBottomIdx] = _pos[0];
					_posValue[_tempBottomIdx+1] = _pos[1];

					_offsetValue[_dataIndex] = vx+_randomOffset;
					_offsetValue[_dataIndex+1] = vy+_randomOffset;
					_offsetValue[_tempBottomIdx] = 0;
					_offsetValue[_tempBottomIdx+1] = 0;


					// Wraps past the contour end back to its start, so strips near the end
					// continue onto the beginning of closed outlines.
					_curLength += _dx;
					if( _curLength>_pathLength ){
						_curLength -= _pathLength;
					}
					_dataIndex += 2;
					_tempBottomIdx += 2;
				}
				// Each strip gets its own native-order direct buffers, because the staging arrays
				// are overwritten by the next strip. put leaves the position at the end, so the
				// draw loop rewinds it.
				ByteBuffer ppbb = ByteBuffer.allocateDirect(_bufLen*4);
				ppbb.order(ByteOrder.nativeOrder());
				_fireFrameInfo.positionBuffer = ppbb.asFloatBuffer();
				_fireFrameInfo.positionBuffer.position(0);
				_fireFrameInfo.positionBuffer.put(_posValue, 0, _bufLen);

				ByteBuffer ppbb2 = ByteBuffer.allocateDirect(_bufLen*4);
				ppbb2.order(ByteOrder.nativeOrder());
				_fireFrameInfo.offsetBuffer = ppbb2.asFloatBuffer();
				_fireFrameInfo.offsetBuffer.position(0);
				_fireFrameInfo.offsetBuffer.put(_offsetValue, 0, _bufLen);

				// nextInt()%6 ranges from -5 to 5, so txOffsetX is a multiple of 1/6 between -5/6
				// and 5/6. The brush texture uses REPEAT wrapping, so negative values wrap.
				_fireFrameInfo.txOffsetX = (float)(mRandom.nextInt()%6)*0.1666667f;
				_fireFrameInfo.txOffsetY = mRandom.nextFloat();
				FireFrameInfoList.add(_fireFrameInfo);
 			}

		} while (_pathMeasure.nextContour());
	}
	/**
	 * Runs up to three passes: brush recolour, strokes into m_StrokeTx, then the face composite.
	 * The first two run only when the text path is non-empty, and the viewport is saved and
	 * restored around them.
	 */
	@Override
	public void drawRenderObj (Map<String, Object> glfx) {

		// These keys must be present; unboxing a missing Boolean throws NullPointerException.
		boolean renderToFBO = (Boolean) glfx.get("renderToFBO");
		String[] inputFBNameList = (String[]) glfx.get("oesNameList");
		int[] inputFBTexID = (int[]) glfx.get("oesTexIDList");
		String[] inputFBNameList2 = (String[]) glfx.get("fboNameList");
		int[] inputFBTexID2 = (int[]) glfx.get("fboTexIDList");

		if( mProgramObject!=-1 ) {
			if( mTextPath!=null && !mTextPath.isEmpty() ) {
				int[] _currentViewport = new int[4];
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, _currentViewport, 0);

				// Recolours the source brush towards u_DstHCL into m_BrushTexture through the
				// local FBO, at the brush image size.
				if( mUpdateBrushTexture )
				{
					bindFrameBuffer( m_LocalFBO, m_BrushTexture);
					GLES20.glViewport(0, 0, mBrushTxWidth, mBrushTxHeight);
					GLES20.glClearColor(0f, 0f, 0f, 1.0f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

					RenderThread.setState(0);

					//Transfer global parameter to shader
					GLES20.glUseProgram(mBrushProgramObject);
					attach2DTex(mBrushProgramObject, "u_texture0", m_BrushTxSrc[0]);
					int pMatrixHandle = GLES20.glGetUniformLocation(mBrushProgramObject, "u_PMatrix");
					GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, (float[]) glfx.get("projectionMatrix"), 0);
					int vMatrixHandle = GLES20.glGetUniformLocation(mBrushProgramObject, "u_VMatrix");
					GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, (float[]) glfx.get("viewMatrix"), 0);
					int dstHCL = GLES20.glGetUniformLocation( mBrushProgramObject, "u_DstHCL");
					GLES20.glUniform3f(dstHCL, mDstHue, mDstChroma, 1.0f);

					// Blending is off, so the recoloured result replaces the old brush texture
					// contents instead of mixing with them.
					GLES20.glDisable(GLES20.GL_BLEND);
					//Draw shapes
					for (GLShape shape : mGLShapeList) {
						shape.draw(mBrushProgramObject, true);
						RenderThread.checkGlError("draw shape:");
					}
					GLES20.glFlush();
					GLES20.glEnable(GLES20.GL_BLEND);
				}
				/////////////////////////////////////////////////////////////////////////////////////////////////////////
				//
				// Draw fire strokes with the brush texture
				//
				/////////////////////////////////////////////////////////////////////////////////////////////////////////
				GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
				bindFrameBuffer( m_LocalFBO, m_StrokeTx);
				GLES20.glClearColor(0f, 0f, 0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

				RenderThread.setState(0);

				//Transfer global parameter to shader
				GLES20.glUseProgram(mStrokeProgramObject);

				RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);

				//Pass parameters to shader
				for (ParamBinder handler : mHandlerMap.keySet()) {
					handler.bind(mStrokeProgramObject);
					RenderThread.checkGlError("Handler doWork");
				}

				// Uses the recoloured brush, not the source brush, so the stroke colour follows
				// Color1.
				attach2DTex(mStrokeProgramObject, "u_txBrush",m_BrushTexture[0] );

				//Transfer local parameters to shader
				int pMatrixHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
				RenderThread.checkGlError("glGetUniformLocation");
				GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, mLocalProjectionMatrix, 0);
				RenderThread.checkGlError("glUniformMatrix4fv");

				int vMatrixHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
				RenderThread.checkGlError("glGetUniformLocation");
				GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, mlocalViewMatrix, 0);
				RenderThread.checkGlError("glUniformMatrix4fv");

				int globalOffsetY = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_GlobalOffsetY");
				GLES20.glUniform1f(globalOffsetY, mMotionProgress);

				int mMatrixHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
				RenderThread.checkGlError("glGetUniformLocation");
				GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mModelMatrix, 0);
				RenderThread.checkGlError("glUniformMatrix4fv");

				// Every strip shares these texture coordinates, so they are bound once outside the
				// loop.
				int a_TexCoor = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
				mTxCoordBuffer.position(0);
				GLES20.glVertexAttribPointer(a_TexCoor, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
				GLES20.glEnableVertexAttribArray(a_TexCoor);

				// With GL_MAX the blend factors are ignored, and each pixel keeps the channel-wise
				// maximum of overlapping strips, so overlaps do not brighten. This needs an OpenGL
				// ES 3.0 context.
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
				GLES30.glBlendEquation(GLES30.GL_MAX);

				int a_Position = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
				int a_Offset = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_offset");
				int u_TxOffset = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_TxOffset");
				// Per strip, sets the brush offset and points both attributes at that strip's
				// buffers. The index buffer and texture coordinates are shared.
				for( int i=0;i<FireFrameInfoList.size();i++ ){
					FireFrameInfo _frameInfo = FireFrameInfoList.get(i);
					GLES20.glUniform2f(u_TxOffset, _frameInfo.txOffsetX, _frameInfo.txOffsetY);

					_frameInfo.positionBuffer.position(0);
					GLES20.glVertexAttribPointer(a_Position, 2, GLES20.GL_FLOAT, false, 0, _frameInfo.positionBuffer);
					GLES20.glEnableVertexAttribArray(a_Position);

					_frameInfo.offsetBuffer.position(0);
					GLES20.glVertexAttribPointer(a_Offset, 2, GLES20.GL_FLOAT, false, 0, _frameInfo.offsetBuffer);
					GLES20.glEnableVertexAttribArray(a_Offset);

					mIndicesBuffer.position(0);
					// 6 indices per segment times 10 segments gives 60 indices, forming two
					// triangles for each quad between neighbouring columns.
					GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6 * mFireDividX, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
				}
				GLES20.glFlush();

				// Restores the viewport captured before the brush pass.
				GLES20.glViewport(_currentViewport[0], _currentViewport[1], _currentViewport[2], _currentViewport[3]);
			}


			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			//
			// Draw Face
			//
			/////////////////////////////////////////////////////////////////////////////////////////////////////////
			{
				String _renderMode = (String)glfx.get("renderMode");

				// In FBO mode, output goes onto the texture named u_background0, searched first in
				// the OES list and then in the FBO list. A match in the second list rebinds and
				// overrides a match in the first.
				if (_renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString()))
				{
					boolean _isFBO = false;
					for (int fbIdx = 0; fbIdx < inputFBNameList.length && fbIdx < inputFBTexID.length; ++fbIdx) {
						if (inputFBNameList[fbIdx].equalsIgnoreCase("u_background0")) {
							int[] _fboID = new int[]{inputFBTexID[fbIdx]};
							bindFrameBuffer(mOutFBObj, _fboID );
							mOutputFBTexID = inputFBTexID[fbIdx];

							_isFBO = true;
							break;
						}
					}

					for (int fbIdx = 0; fbIdx < inputFBNameList2.length && fbIdx < inputFBTexID2.length; ++fbIdx) {
						if (inputFBNameList2[fbIdx].equalsIgnoreCase("u_background0")) {
							int[] _fboID = new int[]{inputFBTexID2[fbIdx]};
							bindFrameBuffer(mOutFBObj, _fboID );
							mOutputFBTexID = inputFBTexID2[fbIdx];

							_isFBO = true;
							break;
						}
					}

					// No input background texture, need to clear buffer
					if( !_isFBO ) {

						// Without a background, the effect's own output texture is used and
						// cleared to opaque black.
						bindFrameBuffer(mOutFBObj, mOutFBTexID);
						mOutputFBTexID = mOutFBTexID[0];

						GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
						GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					}
				}
				else if (_renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString()))
				{
					bindPrimaryFramebuffer();
					RenderThread.checkGlError("glBindFramebuffer:0");
				}


				RenderThread.setState(0);

				//Transfer global parameter to shader
				GLES20.glUseProgram(mProgramObject);

				RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

				//Pass parameters to shader
				for (ParamBinder handler : mHandlerMap.keySet()) {
					handler.bind(mProgramObject);
					RenderThread.checkGlError("Handler doWork");
				}

				// The face shader reads the stroke result and the filled text, plus fade and
				// brightness.
				attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);
				attach2DTex(mProgramObject, "u_txFace", m_FaceTx[0]);

				//Transfer local parameters to shader
				int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
				RenderThread.checkGlError("glGetUniformLocation");
				GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, (float[]) glfx.get("projectionMatrix"), 0);
				RenderThread.checkGlError("glUniformMatrix4fv");

				int vMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
				RenderThread.checkGlError("glGetUniformLocation");
				GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, (float[]) glfx.get("viewMatrix"), 0);
				RenderThread.checkGlError("glUniformMatrix4fv");

				int fadeValue = GLES20.glGetUniformLocation(mProgramObject, "u_Fade");
				GLES20.glUniform1f(fadeValue, mFade);
				int brightnessValue = GLES20.glGetUniformLocation(mProgramObject, "u_Brightness");
				GLES20.glUniform1f(brightnessValue, mBrightness);

				// Additive blending adds the stroke and face colours onto whatever the target
				// already holds.
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
				GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);

				//Draw shapes
				for (GLShape shape : mGLShapeList) {
					shape.draw(mProgramObject, renderToFBO);
					RenderThread.checkGlError("draw shape:");
				}
				GLES20.glFlush();

				// Puts back ordinary alpha blending for later renderers.
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
		}
	}

	/**
	 * Returns the target chosen by the last FBO-mode face pass.
	 */
	@Override
	public int getOutFBTexID() {
		return mOutputFBTexID;
	}

	/**
	 * Needs mViewWidth and mViewHeight, which are set by super.init, and a current GL context.
	 */
	@Override
	public void init (Map<String, Object> glfx) {

		super.init(glfx);

		mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
		mBrushProgramObject = buildProgram("vertex", "fragmentBrush");

		// The near plane sits just in front of z=0, which the eye at z=h/2 views at distance h/2.
		// The visible region of z=0 is therefore about ±w/2 by ±h/2, matching the centred pixel
		// coordinates of the strips.
		Matrix.frustumM(mLocalProjectionMatrix, 0, -mViewWidth*0.5f, mViewWidth*0.5f, -mViewHeight*0.5f, mViewHeight*0.5f, mViewHeight*0.5f-0.001f, mViewHeight*0.5f+1.0f);
		Matrix.setLookAtM(mlocalViewMatrix, 0, 0, 0, mViewHeight*0.5f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

		// Column x gets u = x/10, for example 0.3 at x=3. The displaced row gets v=0 and the path
		// row gets v=1.
		int _bufLen = 2*2*(mFireDividX+1);
		float[] _texCoorValue = new float[_bufLen];
		short[] _indices = new short[mFireDividX*6];

		int _tempBottomIdx = (mFireDividX+1)*2;
		int _dataIndex=0;
		for( int x=0;x<=mFireDividX;x++ )
		{

			_texCoorValue[_dataIndex] = 1.0f/mFireDividX*x;
			_texCoorValue[_dataIndex+1] = 0;

			_texCoorValue[_tempBottomIdx] = 1.0f/mFireDividX*x;
			_texCoorValue[_tempBottomIdx+1] = 1.0f;

			_tempBottomIdx += 2;
			_dataIndex += 2;
		}
		// Segment x forms triangles (x, 11+x, 12+x) and (12+x, x+1, x). For x=0 these are
		// (0,11,12) and (12,1,0).
		int _topIdx = 0;
		int _bottomIdx = (mFireDividX+1);
		for( int x=0;x<mFireDividX;x++ )
		{
			_indices[x*6] = (short)(_topIdx);
			_indices[x*6+1] = (short)(_bottomIdx);_bottomIdx++;
			_indices[x*6+2] = (short)(_bottomIdx);
			_indices[x*6+3] =  (short)(_bottomIdx);
			_topIdx++;
			_indices[x*6+4] =  (short)(_topIdx);
			_indices[x*6+5] = (short)(_topIdx-1);
		}


		ByteBuffer ppbb = ByteBuffer.allocateDirect(_bufLen*4);
		ppbb.order(ByteOrder.nativeOrder());
		mTxCoordBuffer = ppbb.asFloatBuffer();
		mTxCoordBuffer.position(0);
		mTxCoordBuffer.put(_texCoorValue, 0, _bufLen);

		// Each short index takes 2 bytes.
		ByteBuffer dlb = ByteBuffer.allocateDirect(mFireDividX * 6* 2);
		dlb.order(ByteOrder.nativeOrder());
		mIndicesBuffer = dlb.asShortBuffer();
		mIndicesBuffer.position(0);
		mIndicesBuffer.put(_indices, 0, mFireDividX * 6);

		//--------------------------------------------------------------------------------
		// Init Brush Texture
		//--------------------------------------------------------------------------------
		String fullFileName = mGLFX.getFilePath() + "/" + "fireframe.png";
		InputStream pngHandler=null;
		try {
			pngHandler = mGLFX.getResources().getAssets().open(fullFileName);
			byte[] _data = null;
			// Reads the asset into an array sized by available() before decoding.
			int size = pngHandler.available();
			_data = new byte[size];
			pngHandler.read(_data, 0, size);
			pngHandler.close();
			pngHandler = null;

			Bitmap _bmLoad = BitmapFactory.decodeByteArray(_data, 0, size);
			_data = null;

			// The brush texture size comes from the image. Raw pixel bytes are uploaded as RGBA,
			// and the buffer is rewound after copyPixelsToBuffer advanced it.
			mBrushTxWidth = _bmLoad.getWidth();
			mBrushTxHeight = _bmLoad.getHeight();
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(_bmLoad.getByteCount());
			byteBuffer.position(0);
			_bmLoad.copyPixelsToBuffer(byteBuffer);
			byteBuffer.position(0);


			// The recolour target starts as a copy of the image, and the brush pass overwrites it
			// later.
			GLES20.glGenTextures(1, m_BrushTexture, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

			//Brush Source
			GLES20.glGenTextures(1, m_BrushTxSrc, 0);
			// Keeps the unmodified image as the input to the recolour pass.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTxSrc[0]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBrushTxWidth, mBrushTxHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		} catch (IOException e) {
			// On an I/O failure the error is logged and init continues, leaving both brush handles
			// at -1 and the size at 0.
			Log.e("TextFire", e.toString());
		}finally {
			IoUtils.closeStream( pngHandler );
		}

		// One framebuffer serves both offscreen passes; bindFrameBuffer is given a different
		// target texture each time.
		GLES20.glGenFramebuffers( 1, m_LocalFBO, 0 );

		// Stroke output texture
		GLES20.glGenTextures(1, m_StrokeTx, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_StrokeTx[0]);
		// Passing null allocates view-sized storage without contents.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		// Face texture
		GLES20.glGenTextures(1, m_FaceTx, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_FaceTx[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		// The face texture uses mirrored-repeat wrapping, unlike the stroke texture.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		// An identity matrix with the y scale at index 5 negated, used as u_MMatrix in the stroke
		// pass.
		Matrix.setIdentityM(mModelMatrix, 0);
		mModelMatrix[5] = -1.0f;
	}

	/**
	 * Must run before each drawRenderObj; it resets mUpdateBrushTexture every frame.
	 */
	@Override
	public void prepare(Map<String, Object> glfx) {
		super.prepare(glfx);

		// Motion progress is elapsed time modulo 1,500,000 divided by 1,500,000. For example, an
		// elapsed 2,250,000 gives 0.5.
		long startTime = (Long) glfx.get("startTime");
		long endTime = (Long) glfx.get("endTime");
		long timeUs = (Long) glfx.get("timeUs");
		//------------------------------------------------------------------------
		// Calculate common paramters
		//------------------------------------------------------------------------
		mMotionProgress = ((timeUs - startTime) % 1500000) / 1500000f;

		// A still preview or a disabled fade parameter forces a full fade value of 1.
		boolean stillPreview = false;
		if (glfx.containsKey("stillPreview"))
			stillPreview = (Boolean) glfx.get("stillPreview");

		boolean isFadeInOut = ( (BoolParam) mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name") ).getValue();
		if( true==stillPreview || false==isFadeInOut )
		{
			mFade = 1.0f;
		}
		else
		{
			// The ramp length is 500,000, scaled down for clips shorter than 3,000,000. A clip of
			// 1,500,000 gets 250,000, and then an elapsed 100,000 gives a fade of 0.4.
			float duration = 500000.0f;
			if( endTime-startTime<3000000L )
			{
				duration = 500000.0f*((float)(endTime-startTime)/3000000.0f);
			}
			mFade = Math.min((float)(endTime-timeUs)/duration,1.0f);
			mFade = Math.min(Math.min((float)(timeUs-startTime)/duration,1.0f),mFade);
		}


		///////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		// Update Stroke Effect Parameters
		//
		///////////////////////////////////////////////////////////////////////////////////////////////////////////
		mBrightness = 0.5f+0.01f*((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Brightness_Name")).getValue();
		// Width and height parameters are clamped to 20..100, scaled by 0.8 and then by
		// min(view)/1080. A parameter of 50 gives 40 px on a 1080-high view. Rotation maps 0..100
		// to -45..45°, with 50 giving 0°. Brightness maps a parameter of 50 to 1.0.
		float fireFrameWidth =( Math.min( Math.max(20.0f,((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Width_Name")).getValue()),100.0f)*0.8f )*(float)Math.min(mViewWidth,mViewHeight)/1080.0f;
		float fireFrameHeight =( Math.min( Math.max(20.0f,((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Height_Name")).getValue()),100.0f)*0.8f )*(float)Math.min(mViewWidth,mViewHeight)/1080.0f;
		float fireFrameRotate =( ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Rotate_Name")).getValue()-50.0f )*0.9f;

		ColorParam colorParam;
		colorParam = (ColorParam) mGLFX.getParameter("IDS_Vi_Param_FaceColor_Name");
		// Records whether the face texture must be redrawn because colour, opacity or path
		// changed.
		boolean needUpdate = false;
		if( mFaceRed   !=  colorParam.getRed()/255.0f ||
				mFaceGreen !=  colorParam.getGreen()/255.0f ||
				mFaceBlue  !=  colorParam.getBlue()/255.0f )
		{
			mFaceRed   = colorParam.getRed()/255.0f;
			mFaceGreen = colorParam.getGreen()/255.0f;
			mFaceBlue  = colorParam.getBlue()/255.0f;
			needUpdate = true;
		}
		// Opacity is the parameter times 2.55, so 100 gives 255.
		if( mFaceOpacity != ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Alpha_Name")).getValue()*2.55f )
		{
			mFaceOpacity = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Alpha_Name")).getValue()*2.55f;
			needUpdate = true;
		}

		{
			// Converts Color1 to a hue in sextants (0..6) and a chroma (max minus min). Orange (1,
			// 0.5, 0) gives h=0.5 and chroma 1; blue gives h=4.
			colorParam = (ColorParam) mGLFX.getParameter("IDS_Vi_Param_Color1_Name");

			float red = colorParam.getRed()/255f;
			float green = colorParam.getGreen()/255f;
			float blue = colorParam.getBlue()/255f;
			float maxh = Math.max(Math.max(red, green), blue);
			float mini = Math.min(Math.min(red, green), blue);
			float chroma = maxh-mini;
			float h = -1f;
			// Near-grey colours (chroma ≤ 0.001) keep h=-1.
			if( chroma>0.001f ) {
				if( maxh==red ){
					h = (green-blue)/chroma;
					if( h<0f )
						h += 6f;
				}
				else if( maxh==green ){
					h = +2f+(blue-red)/chroma;
				}
				else
				{
					h = +4f+(red-green)/chroma;
				}
			}
			// The flag is reset each frame and set only when hue or chroma changed.
			mUpdateBrushTexture = false;
			if( mDstHue!=h || mDstChroma!=chroma ){
				mUpdateBrushTexture = true;
				mDstHue = h;
				mDstChroma = chroma;
			}
		}

		{
			Path titlePath = (Path)glfx.get("titlePath");
			// A supplied title path, or a change in width, height or rotation, re-randomises the
			// strips. On a first call without a path, constructFireFrame returns early and the
			// fallback below builds the path and strips.
			if( titlePath!=null || mFireFrameWidth!=fireFrameWidth || mFireFrameHeight!=fireFrameHeight || mFireRotate!=fireFrameRotate )
			{
				if( titlePath!=null ){
					Integer pathWidth = (Integer)glfx.get("titlePathWidth");
					Integer pathHeight = (Integer)glfx.get("titlePathHeight");

					mTextPath = new Path();
					android.graphics.Matrix scaleTransform = new android.graphics.Matrix();

					// Scales the path from its reference size to the view, with each axis scaled
					// separately. A 1920×1080 path on a 1280×720 view scales both axes by 0.667.
					float scaleWidth = (float)mViewWidth/(float)pathWidth;
					float scaleHeight = (float)mViewHeight/(float)pathHeight;

					scaleTransform.reset();
					scaleTransform.postScale(scaleWidth, scaleHeight);

					titlePath.transform(scaleTransform, mTextPath);
					needUpdate = true;
				}
				mFireFrameWidth = fireFrameWidth;
				mFireFrameHeight = fireFrameHeight;
				mFireRotate = fireFrameRotate;
				constructFireFrame();
			}
		}

		// Only while no path exists: builds placeholder text, fits it, positions it, adds a
		// half-size copy, then builds strips and redraws the face.
		if( mTextPath==null ){
			mTextPath = new Path();

			TextPaint textPaint = new TextPaint();
			textPaint.setDither( true );
			textPaint.setStyle( Paint.Style.FILL );
			textPaint.setStrokeJoin( Paint.Join.ROUND );
			textPaint.setStrokeCap( Paint.Cap.ROUND );
			textPaint.setStrokeWidth( 3.0f );
			textPaint.setTextSize( 0.35f * mViewHeight );
			Typeface tf = Typeface.DEFAULT;
			textPaint.setTypeface( tf );
			textPaint.setAntiAlias( true );

			String textPathString = "Demo Text";
			textPaint.getTextPath( textPathString, 0, textPathString.length(), 0, 0, mTextPath );

			//--------------------------------------------------------------------------------------
			//
			// Scale text path to fit into safe region
			//
			//--------------------------------------------------------------------------------------
			RectF fontBounds = new RectF();
			mTextPath.computeBounds(	fontBounds, false );
			// Calculate scale factor
			float scaleWidth = (mViewWidth-100.0f)/(fontBounds.right-fontBounds.left);
			// Fits the text inside the view minus 100 px, keeping its aspect ratio. Text 1500×300
			// on a 1920×1080 view gives min(1820/1500, 980/300), which is about 1.21.
			float scaleHeight = (mViewHeight-100.0f)/(fontBounds.bottom-fontBounds.top);
			float scale = Math.min(scaleHeight, scaleWidth);

			// Scale the path
			android.graphics.Matrix scaleTransform = new android.graphics.Matrix();
			scaleTransform.reset();
			scaleTransform.postScale(scale, scale);
			mTextPath.transform(scaleTransform, mTextPath);

			//--------------------------------------------------------------------------------------
			//
			// Calculate text positioning
			//
			//--------------------------------------------------------------------------------------
			mTextPath.computeBounds(	fontBounds, false );

			// Translate the path: centered horizontally, at 65% of the view height vertically
			scaleTransform.reset();
			// Moves the bounds centre to x = w/2 and y = 0.65h.
			float offsetX = (mViewWidth-fontBounds.left-fontBounds.right)*0.5f;
			float offsetY = (mViewHeight*0.65f-(fontBounds.top+fontBounds.bottom)*0.5f);

			scaleTransform.postTranslate(offsetX, offsetY);
			mTextPath.transform(scaleTransform);

			////////////////////////////////////////////////////////////////////////////////////////////////////
			//
			// Add a half-size copy of the text
			//
			////////////////////////////////////////////////////////////////////////////////////////////////////
			scaleTransform.reset();
			// The copy is scaled about the origin, so its centre lands at (w/4, 0.325h).
			scaleTransform.postScale(0.5f,0.5f);
			mTextPath.addPath(mTextPath, scaleTransform);

			constructFireFrame();
			needUpdate = true;
		}

		// The face texture is redrawn only after a colour, opacity or path change, not after a
		// size change.
		if( true==needUpdate )
		{
			updateFaceTexture();
		}
	}

	/**
	 * Deletes only the GL objects this class created and resets each handle to -1, so a second
	 * call deletes nothing.
	 */
	@Override
	public void release () {
		super.release();

		if (m_BrushTexture[0] > 0) {
			GLES20.glDeleteTextures(1, m_BrushTexture, 0);
			m_BrushTexture[0] = -1;
		}

		if (m_BrushTxSrc[0] > 0) {
			GLES20.glDeleteTextures(1, m_BrushTxSrc, 0);
			m_BrushTxSrc[0] = -1;
		}

		if (mBrushProgramObject > 0) {
			GLES20.glDeleteProgram(mBrushProgramObject);
			mBrushProgramObject = -1;
		}
		if (mStrokeProgramObject > 0) {
			GLES20.glDeleteProgram(mStrokeProgramObject);
			mStrokeProgramObject = -1;
		}

		if (m_LocalFBO[0] > 0) {
			GLES20.glDeleteFramebuffers(1, m_LocalFBO, 0);
			m_LocalFBO[0] = -1;
		}

		if( m_StrokeTx[0]>0 )
		{
			GLES20.glDeleteTextures( 1, m_StrokeTx, 0 );
			m_StrokeTx[0] = -1;
		}

		if( m_FaceTx[0]>0 )
		{
			GLES20.glDeleteTextures( 1, m_FaceTx, 0 );
			m_FaceTx[0] = -1;
		}
	}
}

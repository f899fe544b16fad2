/*
 * Draws a text outline as a trail of animated sparkle sprites in two GPU passes. prepare sets
 * progress, fade, looping phase and thickness from time and effect parameters. When given a new
 * title path or a new density, it hands the path to constructPathInfo, which samples every contour
 * into quad buffers. drawRenderObj first stamps one brush quad per sample into a private stroke
 * framebuffer, then draws the effect shape with the main program, sampling that stroke texture
 * into the output target. It relies on the programs, brush texture and stroke framebuffer made in
 * init, which release deletes.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.Log;

import app.effect2.BoolParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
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

public class TextSpark extends EffectRenderer {
	public Path mTextPath;
	/**
	 * Camera used only for the stroke pass, built in init so that one unit on the z=0 plane equals
	 * one view pixel.
	 */
	private float[] mLocalProjectionMatrix = new float[16];
	private float[] mlocalViewMatrix = new float[16];
	public int mStrokeProgramObject = -1;
	/**
	 * One-element arrays so the glGen calls can write the id; -1 means not created, and release
	 * deletes only ids above zero.
	 */
	public int[] m_StrokeFBO = new int[] { -1 };
	public int[] m_StrokeTx = new int[] { -1 };
	public int[] m_BrushTexture = new int[] { -1 };

	/**
	 * Texture the last draw rendered into, chosen in drawRenderObj and returned by getOutFBTexID.
	 */
	private int mOutputFBTexID;

	/**
	 * Sample count of the longest contour; it sizes the quad buffers that every contour shares.
	 */
	public int mMaxPathLength = 0;
	public FloatBuffer mVertexBuffer;
	public FloatBuffer mTxCoordBuffer;
	public FloatBuffer mSparkInfoBuffer;
	public ShortBuffer mIndicesBuffer;
	/**
	 * Samples of one contour, each point stored four times so all four corners of its quad get the
	 * same a_Offset; count is the number of samples.
	 */
	public static class PathInfo {
		public FloatBuffer positionBuffer;
		public int count = 0;
	}
	public List<PathInfo> PathInfoList = new ArrayList<PathInfo>();
	public float[] mModelMatrix = new float[16];
	public float mThickness = 1.0f;
	/**
	 * Fraction of each contour's samples drawn, from 0 to 1.
	 */
	public float mPathProgress = 0.0f;
	/**
	 * Advanced on each prepare call and kept within [0,7).
	 */
	public float mLoopingProgress = 0.0f;
	public float mFade = 0.0f;
	/**
	 * Samples per unit of path length, set from the density parameter.
	 */
	public float mDensity = 1.0f;

	/**
	 * Builds the single shape, with crop and rotation from the effect parameters, that the second
	 * pass draws.
	 */
	public TextSpark(Map<String, Object> params) {
		super(params);
		GLShape.ShapeBuilder builder=new GLShape.ShapeBuilder();
		builder.setCrop(mGLFX.getParameter("cropLeft"),
				mGLFX.getParameter("cropTop"),
				mGLFX.getParameter("cropWidth"),
				mGLFX.getParameter("cropHeight")
		);
		builder.setRotation(mGLFX.getParameter("rotateAngleX"),
				mGLFX.getParameter("rotateAngleY"),
				mGLFX.getParameter("rotateAngleZ"));
		mGLShapeList.add(builder.build());
	}
	/**
	 * Returns early on a null or empty path and keeps the old buffers. Otherwise it samples each
	 * contour evenly: length 500 at density 0.4 gives 200 samples at distances 0, 2.5, … 497.5.
	 * Each point is moved from top-left, y-down canvas space to a centred, y-up space: x 100 in a
	 * 1080-wide view becomes -440.
	 */
	public void constructPathInfo() {
		if (mTextPath == null || mTextPath.isEmpty())
			return;
		PathInfoList.clear();
		PathMeasure pathMeasure = new PathMeasure();
		pathMeasure.setPath(mTextPath, false);
		boolean forceClosed = false;
		mMaxPathLength = 0;
		// do-while so the first contour is measured before nextContour is called; the loop ends
		// when nextContour reports no further contour.
		do
		{
			final float length = pathMeasure.getLength();
			// Truncated, so a contour shorter than 1/mDensity gets zero samples and an empty
			// buffer.
			final int pathLength = (int)(length * mDensity);
			mMaxPathLength = Math.max(mMaxPathLength, pathLength);
			float[] pos = new float[2];

			PathInfo pathInfo = new PathInfo();
			pathInfo.count = pathLength;

			float[] positions = new float[pathLength * 4 * 2];
			for (int i = 0; i < pathLength; ++i) {
				pathMeasure.getPosTan(length * i / pathLength,
					pos, null);
				pos[0] -= mViewWidth * 0.5f;
				pos[1] = mViewHeight * 0.5f - pos[1];
				positions[i * 8 + 0] = pos[0];
				positions[i * 8 + 1] = pos[1];
				positions[i * 8 + 2] = pos[0];
				positions[i * 8 + 3] = pos[1];
				positions[i * 8 + 4] = pos[0];
				positions[i * 8 + 5] = pos[1];
				positions[i * 8 + 6] = pos[0];
				positions[i * 8 + 7] = pos[1];
			}

			pathInfo.positionBuffer = ByteBuffer.allocateDirect(positions.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			pathInfo.positionBuffer.position(0);
			pathInfo.positionBuffer.put(positions,0,positions.length);

			PathInfoList.add(pathInfo);

			forceClosed = pathMeasure.nextContour();
		}
		while (forceClosed);

		// vertexCount is floats per vertex (x, y, z), not vertices per quad. Only the first four
		// corners of the array are copied per quad.
		final int vertexCount = 3;
		final float[] GLVertices2dArray =
			{
				-1.f, 1.f, 0.0f,
				-1.f, -1.f, 0.0f,
				1.f, -1.f, 0.0f,
				1.f, 1.f, 0.0f
			};
		int posStride = 0;
		int texStride = 0;
		int trigStride = 0;
		// Shared buffers hold mMaxPathLength quads: 12 position floats, 8 texcoord floats, 16
		// spark floats and 6 indices each.
		float[] vertex = new float[mMaxPathLength * vertexCount * 4];
		float[] texCoord = new float[mMaxPathLength * 8];
		float[] sparkInfo = new float[mMaxPathLength * 16];
		short[] indices = new short[mMaxPathLength * 6];
		// Each quad's u coordinate spans one seventh of the brush texture.
		final float ratioAngle = 0.142857f;
		// Seeded from the clock, so each rebuild gives new sparkle attributes.
		Random random = new Random(System.currentTimeMillis());
		for(int i=0;i<mMaxPathLength;++i){
			// flavor lies in [0,2), angle is an integer 0–6 (r·6.99 truncated), jitter is an
			// integer 1–6, and size lies in [1,1.4). All four corners get the same values, so each
			// is constant across its quad.
			float flavor = random.nextFloat() * 2.f;
			float angle  = (int)(random.nextFloat() * 699.f / 100.f);
			float jitter = (int)(random.nextFloat() * 599.f / 100.f) + 1.f;
			float size   = random.nextFloat() * 0.4f + 1.f;
			sparkInfo[i * 16 + 0] = flavor;
			sparkInfo[i * 16 + 1] = angle;
			sparkInfo[i * 16 + 2] = jitter;
			sparkInfo[i * 16 + 3] = size;
			sparkInfo[i * 16 + 4] = flavor;
			sparkInfo[i * 16 + 5] = angle;
			sparkInfo[i * 16 + 6] = jitter;
			sparkInfo[i * 16 + 7] = size;
			sparkInfo[i * 16 + 8] = flavor;
			sparkInfo[i * 16 + 9] = angle;
			sparkInfo[i * 16 +10] = jitter;
			sparkInfo[i * 16 +11] = size;
			sparkInfo[i * 16 +12] = flavor;
			sparkInfo[i * 16 +13] = angle;
			sparkInfo[i * 16 +14] = jitter;
			sparkInfo[i * 16 +15] = size;

			vertex[posStride + 0] = GLVertices2dArray[0];
			vertex[posStride + 1] = GLVertices2dArray[1];
			vertex[posStride + 2] = GLVertices2dArray[2];
			vertex[posStride + 3] = GLVertices2dArray[3];
			vertex[posStride + 4] = GLVertices2dArray[4];
			vertex[posStride + 5] = GLVertices2dArray[5];
			vertex[posStride + 6] = GLVertices2dArray[6];
			vertex[posStride + 7] = GLVertices2dArray[7];
			vertex[posStride + 8] = GLVertices2dArray[8];
			vertex[posStride + 9] = GLVertices2dArray[9];
			vertex[posStride + 10] = GLVertices2dArray[10];
			vertex[posStride + 11] = GLVertices2dArray[11];
			posStride += vertexCount * 4;

			texCoord[texStride + 0] = 0.f;
			texCoord[texStride + 1] = 0.f;
			texCoord[texStride + 2] = 0.f;
			texCoord[texStride + 3] = 1.f;
			texCoord[texStride + 4] = ratioAngle;
			texCoord[texStride + 5] = 1.f;
			texCoord[texStride + 6] = ratioAngle;
			texCoord[texStride + 7] = 0.f;
			texStride += 8;

			// Two triangles per quad, corners 0-1-2 and 2-3-0. Indices are shorts, so they stay
			// valid only while mMaxPathLength is at most 8192.
			indices[trigStride + 0] = (short)(i * 4 + 0);
			indices[trigStride + 1] = (short)(i * 4 + 1);
			indices[trigStride + 2] = (short)(i * 4 + 2);
			indices[trigStride + 3] = (short)(i * 4 + 2);
			indices[trigStride + 4] = (short)(i * 4 + 3);
			indices[trigStride + 5] = (short)(i * 4 + 0);
			trigStride += 6;
		}

		// GL client-side arrays need direct, native-order buffers.
		mVertexBuffer = ByteBuffer.allocateDirect(vertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertexBuffer.position(0);
		mVertexBuffer.put(vertex, 0, vertex.length);
		mTxCoordBuffer = ByteBuffer.allocateDirect(texCoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTxCoordBuffer.position(0);
		mTxCoordBuffer.put(texCoord, 0, texCoord.length);
		mSparkInfoBuffer = ByteBuffer.allocateDirect(sparkInfo.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mSparkInfoBuffer.position(0);
		mSparkInfoBuffer.put(sparkInfo, 0, sparkInfo.length);
		mIndicesBuffer =ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndicesBuffer.position(0);
		mIndicesBuffer.put(indices, 0, indices.length);
	}

	@Override
	public void drawRenderObj(Map<String, Object> param) {
		// Unboxing and casts require every key to be present with these types.
		boolean renderToFBO = (Boolean) param.get("renderToFBO");
		String [] oesNameList = (String[]) param.get("oesNameList");
		int[] oesTexIDList = (int[]) param.get("oesTexIDList");
		String [] fboNameList = (String[]) param.get("fboNameList");
		int[] fboTexIDList = (int[]) param.get("fboTexIDList");
		float [] projectionMatrix = (float[]) param.get("projectionMatrix");
		float [] viewMatrix = (float[]) param.get("viewMatrix");
		String renderMode = (String) param.get("renderMode");
		int surfaceWidth=mViewWidth;
		int surfaceHeight=mViewHeight;
		// Nothing is drawn until the main program exists.
		if (mProgramObject == -1)
			return;
		if (mTextPath != null && !mTextPath.isEmpty()){
			// The viewport is saved and set to the view size to match the stroke texture, then
			// restored after the stroke pass.
			int[] iViewport = new int[4];
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, iViewport, 0);
			GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

			// Pass one renders into the stroke texture, cleared to opaque black.
			bindFrameBuffer(m_StrokeFBO, m_StrokeTx);
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			RenderThread.setState(0);
			GLES20.glUseProgram(mStrokeProgramObject);
			RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mStrokeProgramObject);
			for(ParamBinder handler:mHandlerMap.keySet()){
				handler.bind(mStrokeProgramObject);
				RenderThread.checkGlError("Handler doWork");
			}
			attach2DTex(mStrokeProgramObject, "u_txBrush", m_BrushTexture[0]);
			int uPMatrixId = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_PMatrix");
			RenderThread.checkGlError("glGetUniformLocation");
			// The stroke pass uses the local pixel-space camera, not the caller's matrices.
			GLES20.glUniformMatrix4fv(uPMatrixId, 1, false, mLocalProjectionMatrix, 0);
			RenderThread.checkGlError("glUniformMatrix4fv");

			int uVMatrixId = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_VMatrix");
			RenderThread.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(uVMatrixId, 1, false, mlocalViewMatrix, 0);
			RenderThread.checkGlError("glUniformMatrix4fv");

			int thicknessHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_Thickness");
			GLES20.glUniform1f(thicknessHandle, mThickness);

			int loopingProgressHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_LoopingProgress");
			GLES20.glUniform1f(loopingProgressHandle, mLoopingProgress);

			int modelMatrixHandle = GLES20.glGetUniformLocation(mStrokeProgramObject, "u_MMatrix");
			RenderThread.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(modelMatrixHandle, 1, false, mModelMatrix, 0);
			RenderThread.checkGlError("glUniformMatrix4fv");

			int positionHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_position");
			mVertexBuffer.position(0);
			GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
			GLES20.glEnableVertexAttribArray(positionHandle);

			int texCoordsHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_texCoords");
			mTxCoordBuffer.position(0);
			GLES20.glVertexAttribPointer(texCoordsHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
			GLES20.glEnableVertexAttribArray(texCoordsHandle);

			int sparkInfoHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_SparkInfo");
			mSparkInfoBuffer.position(0);
			GLES20.glVertexAttribPointer(sparkInfoHandle, 4, GLES20.GL_FLOAT, false, 0, mSparkInfoBuffer);
			GLES20.glEnableVertexAttribArray(sparkInfoHandle);

			// a_Offset is rebound per contour below, while quad geometry, texcoords and spark info
			// stay shared.
			int posOffsetHandle = GLES20.glGetAttribLocation(mStrokeProgramObject, "a_Offset");
			// Blending with ONE, ONE under the MAX equation keeps the brightest value per channel
			// where sparkles overlap, instead of summing them; GL_MAX needs GLES 3.0.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			GLES30.glBlendEquation(GLES30.GL_MAX);
			for (int i = 0; i < PathInfoList.size(); ++i)
			{
				PathInfo info = PathInfoList.get(i);
				info.positionBuffer.position(0);
				GLES20.glVertexAttribPointer(posOffsetHandle, 2, GLES20.GL_FLOAT, false, 0, info.positionBuffer);
				GLES20.glEnableVertexAttribArray(posOffsetHandle);

				mIndicesBuffer.position(0);
				// Draws only the first (int)(count·progress) quads of this contour. With count 200
				// and progress 0.5, that is 100 quads and 600 indices.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, (int)(info.count * mPathProgress) * 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
			}
			GLES20.glFlush();
			GLES20.glViewport(iViewport[0], iViewport[1], iViewport[2], iViewport[3]);
		}

		// Looks for a "u_background0" input, first among the OES textures and then among the FBO
		// textures, and renders into it in place. If both match, the FBO one is bound last and
		// wins. Each loop stops at the shorter of its name and id lists.
		if(renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
			boolean findOESTex =false;
			boolean findFBOTex =false;
			for(int i=0;i<oesNameList.length;i++){
				if(i>=oesTexIDList.length){
					break;
				}
				if(oesNameList[i].equalsIgnoreCase("u_background0")){
					int outfTex=oesTexIDList[i];
					int []texID=new int[1];
					texID[0]=outfTex;
					bindFrameBuffer(mOutFBObj,texID);
					findOESTex =true;
					mOutputFBTexID = oesTexIDList[i];
					break;
				}
			}

			for(int i=0;i<fboNameList.length;i++){
				if(i>=fboTexIDList.length){
					break;
				}
				if(fboNameList[i].equalsIgnoreCase("u_background0")){
					int outfTex=fboTexIDList[i];

					int []texID=new int[1];
					texID[0]=outfTex;
					bindFrameBuffer(mOutFBObj,texID);
					findFBOTex =true;
					mOutputFBTexID = fboTexIDList[i];
					break;
				}
			}
			// With no matching input, the effect renders into its own output texture, cleared
			// first.
			if(findOESTex ==false&& findFBOTex ==false){
				bindFrameBuffer(mOutFBObj,mOutFBTexID);
				mOutputFBTexID = mOutFBTexID[0];
				GLES20.glClearColor(0, 0, 0, 1);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
		} else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
			bindPrimaryFramebuffer();
			RenderThread.checkGlError("glBindFramebuffer:0");
		}

		RenderThread.setState(0);
		GLES20.glUseProgram(mProgramObject);
		RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d",
			mProgramObject);
		for (ParamBinder handler : mHandlerMap.keySet()) {
			handler.bind(mProgramObject);
			RenderThread.checkGlError("Handler doWork");
		}
		// Pass two samples the sparkle image from pass one.
		attach2DTex(mProgramObject, "u_txStroke", m_StrokeTx[0]);

		int uPMatrixId = GLES20.glGetUniformLocation(mProgramObject,
			"u_PMatrix");
		RenderThread.checkGlError("glGetUniformLocation");
		// The shape pass uses the caller's matrices.
		GLES20.glUniformMatrix4fv(uPMatrixId, 1, false, projectionMatrix, 0);
		RenderThread.checkGlError("glUniformMatrix4fv");

		int uVMatrixId = GLES20.glGetUniformLocation(mProgramObject,
			"u_VMatrix");
		RenderThread.checkGlError("glGetUniformLocation");
		GLES20.glUniformMatrix4fv(uVMatrixId, 1, false, viewMatrix, 0);
		RenderThread.checkGlError("glUniformMatrix4fv");

		int fadeHandle = GLES20.glGetUniformLocation(mProgramObject, "u_Fade");
		GLES20.glUniform1f(fadeHandle, mFade);
		// Shapes are blended additively. On exit, blending is left at ordinary source-alpha
		// blending.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glBlendEquation(GLES30.GL_FUNC_ADD);
		for (GLShape shape : mGLShapeList) {
			shape.draw(mProgramObject,renderToFBO);
			RenderThread.checkGlError("draw shape:");
		}
		GLES20.glFlush();
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public int getOutFBTexID() {
		return mOutputFBTexID;
	}
	@Override
	public void init(Map<String, Object> params) {
		super.init(params);
		// Builds the second program used for the stroke pass.
		mStrokeProgramObject = buildProgram("vertexStroke", "fragmentStroke");
		// The camera sits at z = h/2 and looks at the origin. The near plane is just short of that
		// distance, so ±w/2 and ±h/2 map to the view edges at z=0, and the far plane lies just
		// past z=0.
		Matrix.frustumM(mLocalProjectionMatrix, 0, -mViewWidth * 0.5f, mViewWidth * 0.5f, -mViewHeight * 0.5f, mViewHeight * 0.5f,
			mViewHeight * 0.5f - 0.001f, mViewHeight * 0.5f + 1.f);
		Matrix.setLookAtM(mlocalViewMatrix, 0, 0f, 0f, mViewHeight*0.5f,0f, 0f, 0f, 0f, 1.0f, 0.0f);
		InputStream in=null;
		// The brush image is read from the effect's asset folder in one read sized by available().
		String brush = mGLFX.getFilePath()+"/spark.png";
		try{
			in= mGLFX.getResources().getAssets().open(brush);
			int size=in.available();
			byte[] buffer=new byte[size];
			in.read(buffer,0,size);
			in.close();
			in=null;
			Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			int w = bm.getWidth();
			int h = bm.getHeight();

			ByteBuffer imageData = ByteBuffer.allocateDirect(bm.getByteCount());
			imageData.position(0);
			bm.copyPixelsToBuffer(imageData);
			//restore position of the buffer
			imageData.position(0);
			GLES20.glGenTextures(1, m_BrushTexture, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrushTexture[0]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, imageData);

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		}
		catch(IOException e) {
			Log.e("TextSpark", e.toString());
		}finally {
			IoUtils.closeQuietly(in);
		}
		// The stroke texture is view-sized with no initial data; bindFrameBuffer attaches it when
		// pass one runs.
		GLES20.glGenFramebuffers(1, m_StrokeFBO, 0);
		GLES20.glGenTextures(1, m_StrokeTx, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_StrokeTx[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		Matrix.setIdentityM(mModelMatrix, 0);
		// flip Y
		mModelMatrix[5] = -1.f;
	}

	@Override
	public void prepare(Map<String, Object> params) {
		super.prepare(params);
		long startTime=(long)params.get("startTime");
		long endTime=(long)params.get("endTime");
		long ptsTime=(long)params.get("timeUs");

		// In still preview, or with fade off, the whole path shows at full strength.
		boolean stillPreview = params.containsKey("stillPreview")?(boolean)params.get("stillPreview"):false;
		boolean fadeInOut=((BoolParam)mGLFX.getParameter("IDS_Vi_Param_FadeInOut_Name")).getValue();
		if (stillPreview || fadeInOut == false) {
			mPathProgress = mFade = 1.0f;
		}
		else {
			// Times are in microseconds. The path draws over 2 s and fades over the last 0.5 s,
			// both scaled down for effects shorter than 3 s. For a 1.5 s effect the ratio is 0.5,
			// giving 1 s and 0.25 s, so 0.5 s after start the progress is 0.5.
			float pathDuration = 2000000.f;
			float fadeDuration = 500000.f;
			long effectTime = endTime-startTime;
			if (effectTime < 3000000) {
				float ratio = effectTime / 3000000.f;
				pathDuration *= ratio;
				fadeDuration *= ratio;
			}
			mPathProgress = Math.min((ptsTime - startTime) / pathDuration, 1.f);
			mFade = Math.min((endTime - ptsTime) / fadeDuration, 1.f);
		}

		final float speed = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Speed_Name")).getValue();
		// The step is per call, not per elapsed time. Speed 50 gives 0.066666 and speed 100 gives
		// 0.116666; the value wraps back into [0,7).
		mLoopingProgress += (0.066666f + 0.001f * (speed - 50.f));
		if (mLoopingProgress >= 7.f)
			mLoopingProgress -= 7.f;
		// Size is scaled by the shorter view side relative to 1080: size 50 on a 720-pixel side
		// gives 30·0.667 = 20.
		mThickness = 0.6f * ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue();
		mThickness =  mThickness * Math.min(mViewWidth, mViewHeight) / 1080.0f;
		int density = ((IntParam) mGLFX.getParameter("IDS_Vi_Param_Density_Name")).getValue();
		// Up to 50, density rises 0.008 per step from a floor of 1, giving 0.008–0.4. Above 50 it
		// rises 0.01 per step, so 100 gives 0.9. Both branches give 0.4 at 50.
		final float densityRate = (density <= 50 ? 0.008f * Math.max(density, 1) : (0.4f + 0.01f * (density - 50)));

		Path path = (Path) params.get("titlePath");
		// Rebuilds whenever a title path arrives or density changes. A path given on every call
		// therefore re-samples and re-rolls the sparkle attributes every frame.
		if (path != null || mDensity != densityRate)
		{
			if (path != null)
			{
				int width = (Integer) params.get("titlePathWidth");
				int height = (Integer) params.get("titlePathHeight");
				// scale path to canvas dimension
				mTextPath = new Path();
				android.graphics.Matrix mat = new android.graphics.Matrix();
				// Non-uniform scale from the title path's canvas size to the view size.
				float scaleFactor_X = (float)mViewWidth / (float)width;
				float scaleFactor_Y = (float)mViewHeight / (float)height;
				mat.reset();
				mat.postScale(scaleFactor_X, scaleFactor_Y);
				path.transform(mat, mTextPath);
			}
			mDensity = densityRate;
			constructPathInfo();
		}

		// Fallback sample text, built only while no title path has ever been set.
		if (mTextPath == null)
		{
			mTextPath = new Path();

			// no title path given: build one from a sample text
			String sampleText = "Sparkling";
			TextPaint textPaint = new TextPaint();
			textPaint.setDither(true); // set the dither to true
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setStrokeJoin(Paint.Join.ROUND);
			textPaint.setStrokeCap(Paint.Cap.ROUND);
			textPaint.setStrokeWidth(3.0f);
			textPaint.setTextSize(0.35f*mViewHeight);
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setAntiAlias(true);

			textPaint.getTextPath(sampleText, 0, sampleText.length(), 0.0f, 0.0f,
				mTextPath);
			RectF rect = new RectF();
			mTextPath.computeBounds(rect, false);
			int margins = 50;
			// Uniform scale so the text fits inside the view with a 50-pixel margin on every side.
			float adjustSize = 1.f * Math.min((mViewWidth - 2.f*margins) / (rect.right - rect.left),
				(mViewHeight - 2.f*margins) / (rect.bottom - rect.top));
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			matrix.reset();
			matrix.postScale(adjustSize, adjustSize);
			mTextPath.transform(matrix, mTextPath);
			mTextPath.computeBounds(rect, false);
			matrix.reset();
			// shift to central
			matrix.postTranslate(0.5f * (mViewWidth - rect.left - rect.right), 0.65f * mViewHeight -
				0.5f * (rect.bottom + rect.top));
			mTextPath.transform(matrix);
			matrix.reset();
			// Appends a half-size copy of the text, scaled about the top-left origin, so the path
			// gains a second set of contours.
			matrix.postScale(0.5f, 0.5f);
			mTextPath.addPath(mTextPath, matrix);
			constructPathInfo();
		}
	}

	@Override
	public void release(){
		super.release();
		if(m_BrushTexture[0]>0){
			GLES20.glDeleteTextures(1, m_BrushTexture, 0);
			m_BrushTexture[0]=-1;
		}
		if(mStrokeProgramObject>0){
			GLES20.glDeleteProgram(mStrokeProgramObject);
			mStrokeProgramObject=-1;
		}
		if(m_StrokeTx[0]>0){
			GLES20.glDeleteTextures(1, m_StrokeTx, 0);
			m_StrokeTx[0]=-1;
		}
		if(m_StrokeFBO[0]>0){
			GLES20.glDeleteFramebuffers(1, m_StrokeFBO, 0);
			m_StrokeFBO[0] = -1;
		}
	}
}

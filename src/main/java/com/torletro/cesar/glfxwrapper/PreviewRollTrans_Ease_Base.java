/*
 * Renders an OpenGL ES 2.0 roll transition between clips. init loads a frame-mask texture from
 * assets and sets the model and perspective matrices. prepare turns the clip time into an eased
 * progress value and derives offsets, scale, blur, frame colour and a rotating view matrix.
 * drawRenderObj binds the target framebuffer, uploads those fields as uniforms and draws the
 * single shape. The fields are state shared between these calls: init must run before prepare,
 * because it allocates the direction, offset and blur arrays, and prepare must run before each
 * draw. Shader sources for every subclass are read from the same PreviewRollTrans_Ease_Base asset
 * folder.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import app.audio.recorder.IoUtils;
import app.effect2.AssetCodeCache;
import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLShape;
import gl.render.GLRenderObj;
import gl.render.RenderThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public class PreviewRollTrans_Ease_Base extends EffectRenderer
{
    private static final String DEBUG_TAG = "PreviewRollEaseBase";

    /**
     * GL handle of the frame-mask texture; -1 means none was created, and release only deletes
     * handles above zero.
     */
    public int[] m_FrameTexture = {-1};

    /**
     * The view matrix is rebuilt by prepare on every frame; the projection matrix is set once in
     * init.
     */
    public float[] mViewMatrix;
    public float[] mProjectionMatrix;
    /**
     * The eye starts at distance 2.5 on Z; init derives the field of view from mEyeZ, and prepare
     * scales the X/Y offsets by the zoom curve.
     */
    public float mEyeX, mEyeY, mEyeZ ;
    public float mScale;
    /**
     * Per-axis blur step in texture units, nonzero only along the axis chosen by mDirection.
     */
    public float[] mBlurDistance;
    /**
     * Unit axis of the roll: (1,0) when the Direction parameter is 0, otherwise (0,1).
     */
    public float[] mDirection;
    /**
     * Three ±1 signs, sent to the shader as a 3-element float array.
     */
    public float[] mSubDirection;
    /**
     * Three staggered eased values, each in [0, 5], computed in prepare.
     */
    public float[] mOffset;
    /**
     * Count of half turns applied to the view up-vector; an odd count sets u_FlipSrc2.
     */
    public int mRotate_Pi;

    /**
     * Placeholder size; init resets it to 0.07 and prepare replaces it from FrameSize with aspect
     * correction.
     */
    public float   mFrameSizeX = 0.1f;
    public float   mFrameSizeY = 0.1f;
    public float[] mFrameColor = new float[4];

    // Things that will be staying unchanged in init
    public final float mFrameInOutProgress = 0.15f;
    /**
     * progressMod ramps from 0 at progress 0.3 to 1 at 0.7, so the rotation eases only inside that
     * window.
     */
    public final float mRotateBeginProgress = 0.3f;
    /**
     * Shifts the start of mOffset[0] and mOffset[2] by 0.1 and 0.2 of progress relative to
     * mOffset[1].
     */
    public final float mDelayProgress = 0.1f;

    public PreviewRollTrans_Ease_Base(final Map<String, Object> initObjMap)
    {
        super(initObjMap);

        mScale = 1.0f;

        mViewMatrix = new float[16];
        mProjectionMatrix = new float[16];
        mEyeX = 0.0f;
        mEyeY = 0.0f;
        mEyeZ = 2.5f;

        // Exactly one cropped shape is added; init and drawRenderObj always address it as index 0.
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"),
                   mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());
    }

    @Override
    public void drawRenderObj(final Map<String, Object> drawObjMap)
    {
        // Each key must be present: unboxing a missing renderToFBO throws NullPointerException,
        // and a missing renderMode fails at equals below.
        boolean flipVTex = (Boolean) drawObjMap.get("renderToFBO");
        String[] oesTexNameList = (String[]) drawObjMap.get("oesNameList");
        int[] oesTexIDList = (int[]) drawObjMap.get("oesTexIDList");
        String[] fboTexNameList = (String[]) drawObjMap.get("fboNameList");
        int[] fboTexIDList = (int[]) drawObjMap.get("fboTexIDList");
        final float[] projectionMatrix = (float[]) drawObjMap.get("projectionMatrix");
        final float[] viewMatrix = (float[]) drawObjMap.get("viewMatrix");
        final  String renderToDstMode = (String) drawObjMap.get("renderMode");

        // Without a linked program, nothing is bound or drawn.
        if (mProgramObject == -1) {
            return;
        }
        
        // FBO output is cleared to opaque black first; screen output binds the primary
        // framebuffer; any other mode draws into whatever framebuffer is already bound.
        if (renderToDstMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            debugLog("drawRenderObj %s, RENDER_TO_FBO, bindFrameBuffer(%d, %d)",
                    this, mOutFBObj[0], mOutFBTexID[0]);
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderToDstMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            debugLog("drawRenderObj %s, RENDER_TO_SCREEN, bindPrimaryFramebuffer(%d)",
                    this, mPrimaryFramebuffer[0]);
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        } else {
            debugLog("drawRenderObj %s, RENDER_TO_PARENT(?)", this);
        }
        RenderThread.setState(0);

        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // Parameter uniforms are bound after glUseProgram because glUniform calls apply to the
        // current program.
        for(ParamBinder paramHandler : mHandlerMap.keySet()) {
            paramHandler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        attach2DTex(mProgramObject, "u_textureFrameMask", m_FrameTexture[0]);

        // Names and ids are paired by index up to the shorter array's length; surplus entries are
        // ignored.
        for(int index = 0; index < oesTexNameList.length && index < oesTexIDList.length; index++) {
            debugLog("drawRenderObj %s, attachOESTex %d, name %s, id %d",
                    this, index, oesTexNameList[index], oesTexIDList[index]);
            attachOESTex(mProgramObject, oesTexNameList[index], oesTexIDList[index]);
        } 

        for(int index = 0; index < fboTexNameList.length && index < fboTexIDList.length; index++) {
            debugLog("drawRenderObj %s, attach2DTex %d, name %s, id %d",
                    this, index, fboTexNameList[index], fboTexIDList[index]);
            attach2DTex(mProgramObject, fboTexNameList[index], fboTexIDList[index]);
        }

        {
            // The matrices uploaded are the fields built in init and prepare, not the
            // projectionMatrix and viewMatrix read from the map.
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(Loc, 1, false, mProjectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
        }
        {
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(Loc, 1, false, mViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
        }
        {
            // u_Offset and u_SubDirection are uploaded as arrays of three floats.
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_Offset");
            GLES20.glUniform1fv(Loc, 3, mOffset, 0);
        }
        {
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_Direction");
            GLES20.glUniform2fv(Loc, 1, mDirection, 0);
        }
        {
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_SubDirection");
            GLES20.glUniform1fv(Loc, 3, mSubDirection, 0);
        }
        {
            int Flip = GLES20.glGetUniformLocation(mProgramObject, "u_FlipSrc2");
            // Java's % keeps the sign, so -1 % 2 is -1, which is nonzero; any odd count, negative
            // or positive, therefore sets the flag to 1.
            if( (mRotate_Pi % 2) == 0 ) {
                GLES20.glUniform1i(Flip, 0);
            } else {
                GLES20.glUniform1i(Flip, 1);
            }
        }
        {
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_BlurDistance");
            GLES20.glUniform2fv(Loc, 1, mBlurDistance, 0);
        }
        {
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_Scale");
            GLES20.glUniform1f(Loc, mScale);
        }
        {
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_FrameSize");
            GLES20.glUniform2f(Loc, mFrameSizeX, mFrameSizeY);
        }
        {
            int Loc = GLES20.glGetUniformLocation(mProgramObject, "u_FrameColor");
            GLES20.glUniform4fv(Loc, 1, mFrameColor, 0);
        }

        // The shape is drawn with the flip flag from renderToFBO.
        mGLShapeList.get(0).draw(mProgramObject, flipVTex);
    }

    @Override
    public void init(final Map<String, Object> initObjMap)
    {
        super.init(initObjMap);

        {
            // replaceAll treats the effect name as a regular expression and swaps every match for
            // the base folder name, so all variants share one frame.png.
            String assetSubDir = mGLFX.getFilePath().replaceAll(mGLFX.getName(), "PreviewRollTrans_Ease_Base");
            String assetFileName = assetSubDir + "/frame.png";
            InputStream assetInputStream = null;
            try {
                assetInputStream = mGLFX.getResources().getAssets().open(assetFileName);
                int assetLength = assetInputStream.available();
                byte[] byteBuf = new byte[assetLength];
                assetInputStream.read(byteBuf, 0, assetLength);
                assetInputStream.close();

                // The decoded bitmap's pixels are copied into a direct buffer and uploaded as an
                // RGBA texture with repeat wrapping and linear filtering.
                Bitmap bmFrame = BitmapFactory.decodeByteArray(byteBuf, 0, assetLength);
                ByteBuffer byteBufFrame = ByteBuffer.allocateDirect(bmFrame.getByteCount());
                byteBufFrame.position(0);
                bmFrame.copyPixelsToBuffer(byteBufFrame);
                byteBufFrame.position(0);

                GLES20.glGenTextures(1, m_FrameTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_FrameTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bmFrame.getWidth(), bmFrame.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBufFrame);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            }
            catch (IOException e) {
                Log.e("PreviewRoll Frame", e.toString());
            } finally {
                IoUtils.closeQuietly(assetInputStream);
            }
        }


        // These defaults are restored on every init, so values left by an earlier prepare do not
        // carry over.
        mFrameSizeX = 0.07f;
        mFrameSizeY = 0.07f;

        mEyeX = 0.0f;
        mEyeY = 0.0f;

        mDirection = new float[] {0.0f, 1.0f};
        mSubDirection = new float[] {-1.0f, 1.0f, -1.0f};
        mOffset = new float [] {0.0f, 0.0f, 0.0f};
        mBlurDistance = new float[] {0.0f, 0.0f};
        mRotate_Pi = 0;

        // A view height of zero makes ratio infinite or NaN in float arithmetic.
        float ratio = (float)mViewWidth / (float)mViewHeight;
        final float fixDistance = 2.5f;
        final float angle = 114.59156f;
        float[] modelMatrix = new float[16];

        Matrix.setIdentityM(modelMatrix, 0);
        // The model matrix stretches the shape by 2.5·ratio on X and 2.5 on Y, so a 16:9 view
        // scales X by about 4.44.
        Matrix.scaleM(modelMatrix, 0, fixDistance*ratio, fixDistance, 1.0f);

        mGLShapeList.get(0).resetModelMatrix();
        mGLShapeList.get(0).setModelMatrix(modelMatrix);

        // perspectiveM takes fovy in degrees: atan(1/2.5) ≈ 0.3805 rad, multiplied by 114.59156,
        // gives a vertical field of about 43.6°.
        Matrix.perspectiveM(mProjectionMatrix, 0, (float)Math.atan(1.0f / mEyeZ) * angle, ratio, 0.1f, 10.0f);
    }

    @Override
    public int loadFragmentShader(String fragmentShaderFile, String fragmentShaderSrc) {
        final String codeSubDir = "PreviewRollTrans_Ease_Base";
        // The path is built like the frame asset's, so all variants load shaders from the shared
        // folder.
        String path = mGLFX.getFilePath().replaceAll(mGLFX.getName(), codeSubDir) + File.separator + fragmentShaderFile + ".glsl";
        // The OES define is appended after the caller's prefix and before the asset body, so the
        // shader code sees it.
        if (mExternalOESTexure) {
            fragmentShaderSrc = fragmentShaderSrc + "#define INPUT_IS_OES_TEXTURE \n";
        }

        fragmentShaderSrc += AssetCodeCache.loadAssetText(mGLFX.getResources(), path);

        int processShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);
        // A zero handle is logged and still returned; the caller must handle the failure.
        if (processShader == 0) {
            Log.e(DEBUG_TAG, "loadShaderAndLinkProgram: invalid fragmentShader");
        }
        return processShader;
    }

    @Override
    public int loadVertexShader(String vertexShaderFile, String vertexShaderSrc) {
        final String codeSubDir = "PreviewRollTrans_Ease_Base";
        String path = mGLFX.getFilePath().replaceAll(mGLFX.getName(), codeSubDir) + File.separator + vertexShaderFile + ".glsl";
        // Same loading as the fragment shader, but with no OES define.
        vertexShaderSrc += AssetCodeCache.loadAssetText(mGLFX.getResources(), path);

        int processShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
        if (processShader == 0) {
            Log.e(DEBUG_TAG, "loadShaderAndLinkProgram: invalid vertexShaders");
        }
        return processShader;
    }

    @Override
    public void prepare(final Map<String, Object> ctrlParamMap)
    {
        super.prepare(ctrlParamMap);

        long startTime = (Long) ctrlParamMap.get("startTime");
        long endTime = (Long) ctrlParamMap.get("endTime");
        long timeUs = (Long) ctrlParamMap.get("timeUs");
        float progressStart = (Float) ctrlParamMap.get("progressStart");
        float progressEnd = (Float) ctrlParamMap.get("progressEnd");
        // Example: startTime 0, endTime 1,000,000 and timeUs 250,000 give 0.25, which stays 0.25
        // for the range 0 to 1. Equal start and end times divide by zero, giving Infinity or NaN.
        float progress = (float)(timeUs - startTime) / (endTime - startTime);  
        progress = progress * (progressEnd - progressStart) + progressStart;
    
        FloatParam ratioFP = (FloatParam) mGLFX.getParameter("IDS_Tr_Param_Percentage_Name");
        if( ratioFP != null ) {
            // An optional percentage parameter remaps progress linearly by its range and offset.
            progress = progress * ratioFP.getRange() + ratioFP.getOffset();
        }

        // A vertical Direction sets flipV to -1, which inverts every sign chosen for SubDirection
        // below; without the parameter, init's (0,1) is kept with flipV at 1.
        float flipV = 1.0f;
        IntParam directionParam = (IntParam) mGLFX.getParameter("Direction");
        if(directionParam != null) {
            if(directionParam.getValue() != 0) {
                mDirection[0] = 0.0f;
                mDirection[1] = 1.0f;
                flipV = -1.0f;
            }
            else {
                mDirection[0] = 1.0f;
                mDirection[1] = 0.0f;
            }
        }
        directionParam = (IntParam) mGLFX.getParameter("SubDirection");
        if(directionParam != null) {
            // Values 0 to 3 select sign patterns; any other value leaves the previous signs in
            // place.
            if(directionParam.getValue() == 0) {
                mSubDirection[0] = flipV;
                mSubDirection[1] = flipV;
                mSubDirection[2] = flipV;
            }
            else if(directionParam.getValue() == 1) {
                mSubDirection[0] = -flipV;
                mSubDirection[1] = -flipV;
                mSubDirection[2] = -flipV;
            }
            else if(directionParam.getValue() == 2) {
                mSubDirection[0] = -flipV;
                mSubDirection[1] = flipV;
                mSubDirection[2] = -flipV;
            }
            else if(directionParam.getValue() == 3) {
                mSubDirection[0] = flipV;
                mSubDirection[1] = -flipV;
                mSubDirection[2] = flipV;
            }
        }

        {
            // Eye offsets change only when their parameter exists; otherwise the previous value,
            // initially 0, is kept.
            FloatParam fp = (FloatParam) mGLFX.getParameter("EyeOffsetX");
            if (fp != null) {
                mEyeX = fp.getValue();
            }
        }

        {
            FloatParam fp = (FloatParam) mGLFX.getParameter("EyeOffsetY");
            if (fp != null) {
                mEyeY = fp.getValue();
            }
        }
        {
            ColorParam cp = (ColorParam) mGLFX.getParameter("FrameColor");
            // Channels map from 0–255 to 0–1; alpha then fades in and out: at progress 0.05 it is
            // multiplied by 1/3, and at 0.9 by 2/3.
            mFrameColor[0] = (float)cp.getRed() / 255.0f;
            mFrameColor[1] = (float)cp.getGreen() / 255.0f;
            mFrameColor[2] = (float)cp.getBlue() / 255.0f;
            mFrameColor[3] = (float)cp.getAlpha() / 255.0f;
            if (progress < mFrameInOutProgress) {
                mFrameColor[3] *= progress/mFrameInOutProgress; 
            } else if (progress > (1.0f - mFrameInOutProgress)) {
                mFrameColor[3] *= (1.0f-progress)/mFrameInOutProgress;
            }
        }
        {
            FloatParam fp = (FloatParam) mGLFX.getParameter("FrameSize");
            if (fp != null) {
                mFrameSizeX = fp.getValue();
            }
            mFrameSizeY = mFrameSizeX;

            // Make sure the frame scale is same in both x and y direction
            if( mViewWidth > mViewHeight ) {
                mFrameSizeX = mFrameSizeX * (float)mViewHeight/(float)mViewWidth; 
            } else {
                mFrameSizeY = mFrameSizeY * (float)mViewWidth/(float)mViewHeight;
            }
        }
        {
            float progressSin;
            float progressCos;
            // progressSin is a quadratic ease-in-out of progress (0.25 → 0.125, 0.75 → 0.875).
            // progressCos is a quartic ease-in-out of progressMod (progress 0.4 → progressMod 0.25
            // → 0.03125).
            float progressMod = (Math.max(Math.min((progress - 0.5f) * 0.5f / (0.5f - mRotateBeginProgress) + 0.5f, 1.0f), 0.0f));
            if (progress < 0.5f) {
                progressSin = 2.0f * progress;
                progressSin = progressSin*progressSin * 0.5f;
                progressCos = 2.0f * progressMod;
                progressCos = (progressCos*progressCos)*(progressCos*progressCos) * 0.5f;
            } else {
                progressSin = 1.0f - 2.0f * (progress - 0.5f);
                progressSin = (1.0f - progressSin*progressSin) * 0.5f + 0.5f;
                progressCos= 1.0f - 2.0f * (progressMod - 0.5f);
                progressCos = (1.0f - (progressCos*progressCos)*(progressCos*progressCos)) * 0.5f + 0.5f; 
            }
            // Each offset clamps a window 0.8 wide starting at progressSin 0.1, 0 and 0.2, then
            // maps it through a sine ease to [0, 5]. At progressSin 0.5 the values are 2.5, about
            // 3.87 and about 1.13.
            mOffset[0] = Math.min(Math.max(((progressSin - mDelayProgress) / (1.0f - mDelayProgress - mDelayProgress)), 0.0f), 1.0f);
            mOffset[0] = ((float)Math.PI) * (mOffset[0] - 1f/2f);
            mOffset[0] = 2.5f * ((float)Math.sin(mOffset[0]) + 1);
            mOffset[1] = Math.min(Math.max((progressSin / (1.0f - mDelayProgress - mDelayProgress)), 0.0f), 1.0f);
            mOffset[1] = ((float)Math.PI) * (mOffset[1] - 1f/2f);
            mOffset[1] = 2.5f * ((float)Math.sin(mOffset[1]) + 1);
            mOffset[2] = Math.min(Math.max(((progressSin - mDelayProgress - mDelayProgress) / (1.0f - mDelayProgress - mDelayProgress)), 0.0f), 1.0f);
            mOffset[2] = ((float)Math.PI) * (mOffset[2] - 1f/2f);
            mOffset[2] = 2.5f * ((float)Math.sin(mOffset[2]) + 1);

            // progressSin is reused as a phase of 2p-0.5, so the sine term is 0 at progress 0 and
            // 1 and peaks at 0.5; scale therefore dips from 1 to 0.7 mid-transition.
            progressSin = progress*2.0f - 0.5f;
            mScale = 1.0f - 0.3f * (((float)Math.sin(((float)Math.PI) * progressSin) + 1) / 2.0f);

            // zoomProgress is that same bell, squared: 0 at the ends and 1 at the midpoint.
            float zoomProgress = (((float)Math.sin(((float)Math.PI) * progressSin) + 1) / 2.0f);
            zoomProgress = zoomProgress*zoomProgress;
            // A 10-pixel step in texture units: a 1920-wide view with direction (1,0) at full zoom
            // gives about 0.0052 on X and 0 on Y.
            mBlurDistance[0] = 10.f / (float)mViewWidth * mDirection[0] * zoomProgress;
            mBlurDistance[1] = 10.f / (float)mViewHeight * mDirection[1] * zoomProgress;

            {
                IntParam cp = (IntParam) mGLFX.getParameter("Rotate(Pi)");
                if (cp != null) {
                    mRotate_Pi = cp.getValue();
                }
            }

            // Rotate view matrix from progressCos
            progressSin = progressCos * ((float)Math.PI) * mRotate_Pi;

            // The presence of thumbnailMode, whatever its value, negates mEyeY in the field itself
            // and reverses the rotation angle.
            float flipV2 = 1.0f;
            if (ctrlParamMap.containsKey("thumbnailMode")) {
                mEyeY = -mEyeY;
                flipV2 = -1.0f;
            }
            progressSin = progressSin * flipV2;
            // The eye looks at the origin from (eyeX·zoom, eyeY·zoom, 2.5), with the up-vector
            // turned by progressCos·π·mRotate_Pi; with one half turn and progressCos 1, up becomes
            // (0, -1).
            final float[] eyePos = {mEyeX*zoomProgress, mEyeY*zoomProgress, mEyeZ,
                    0.0f, 0.0f, 0.0f,
                    -(float)Math.sin(progressSin), (float)Math.cos(progressSin), -mEyeY*zoomProgress};
            Matrix.setLookAtM(mViewMatrix, 0,  eyePos[0], eyePos[1], eyePos[2],
                                               eyePos[3], eyePos[4], eyePos[5], 
                                               eyePos[6], eyePos[7], eyePos[8]);
        }
    }

    @Override
    public void release()
    {
        super.release();

        // The handle is reset to -1 after deletion, so a second release call does nothing.
        if (m_FrameTexture[0] > 0) {
            GLES20.glDeleteTextures(1, m_FrameTexture, 0);
            m_FrameTexture[0] = -1;
        }
    }

}

/*
 * Draws a cropped, rotated shape through a shader that also gets a striped mask texture and two
 * mask scale factors. The constructor builds the shape and fixes a quarter-turn orientation. init
 * creates the mask texture and picks the scale values from that orientation and the view size.
 * drawRenderObj clears an FBO target to black, binds the mask, input textures, camera matrices and
 * scales, and draws. releaseAllFBO frees the mask's GL names along with the base class's buffers.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import app.effect2.FloatParam;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.util.Map;

public class TVSimulator extends EffectRenderer
{
    /**
     * Compile-time switch: while it is false, debugLog does nothing and never formats its
     * arguments.
     */
    private static final boolean ENABLE_DEBUG_LOG = false;
    private static final String DEBUG_TAG = TVSimulator.class.getSimpleName();
     
    /**
     * One-element arrays because glGen calls write names into an array; -1 means not created yet,
     * until init runs.
     */
    private final int[] mDistortionFBTexID = new int[]{-1};
    private final int[] mDistortionFBObj = new int[]{-1};

    /**
     * Quarter-turn index fixed at construction; init uses it to decide which mask scale gets a
     * value.
     */
    public int mOrientation;
    /**
     * init leaves at most one of these non-zero; they reach the shader as u_MaskScaleX and
     * u_MaskScaleY.
     */
    public float mMaskScaleX, mMaskScaleY;

    public TVSimulator(Map<String, Object> glFXParams) 
    {
        super(glFXParams);

        GLShape glShape = new GLShape.ShapeBuilder()
        .setCrop(
            mGLFX.getParameter("cropLeft"), 
            mGLFX.getParameter("cropTop"), 
            mGLFX.getParameter("cropWidth"), 
            mGLFX.getParameter("cropHeight"))
        .setRotation(
            mGLFX.getParameter("rotateAngleX"), 
            mGLFX.getParameter("rotateAngleY"), 
            mGLFX.getParameter("rotateAngleZ"))
        .build();

        mGLShapeList.add(glShape);
        
        mOrientation = 0;
        if (mGLFX.getParameter("orientationAngle") != null)
        {
            // Dividing by 89.9 and truncating maps 90 to 1, 180 to 2 and 270 to 3; the +4 mod 4
            // folds -90, which gives -1, to 3.
            mOrientation = (int)(((FloatParam) mGLFX.getParameter("orientationAngle")).getValue() / 89.9f);
            mOrientation = (mOrientation + 4) % 4;
        }
    }

    //*******************************************************************************
    // Override from EffectRenderer
    //*******************************************************************************    
    @Override
    public void init(Map<String, Object> initParams) {
        super.init(initParams);
        
        // Build distortion texture
        int maxLength = Math.max(mViewWidth, mViewHeight);
        byte[] maskColor = new byte[maxLength * 4];
        final int white = 255;
        // Texel i sets only byte i % 3 of its four bytes to 255, so texels cycle red, green, blue.
        // Alpha stays 0 because new byte arrays start zero-filled. i steps one texel while j steps
        // four bytes.
        for (int i = 0, j = 0; i < maxLength; ++i, j += 4) {
            maskColor[j + i % 3] = (byte)white;
        }   
        // Orientations 0 and 2 set only the Y scale, for example 1080/1920 = 0.5625 for a
        // 1920x1080 view; orientations 1 and 3 set only X, from the width.
        if (mOrientation == 0 || mOrientation == 2) {
            mMaskScaleX = 0.0f;
            mMaskScaleY = (float)mViewHeight / maxLength;
        }
        else {
            mMaskScaleX = (float)mViewWidth / maxLength;
            mMaskScaleY = 0.0f;
        }
        
        // The framebuffer name is generated next to the texture, and releaseAllFBO frees both as a
        // pair.
        GLES20.glGenFramebuffers(1, mDistortionFBObj, 0);
        GLES20.glGenTextures(1, mDistortionFBTexID, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDistortionFBTexID[0]);
        // All maxLength texels are uploaded, as a texture 1 wide and maxLength tall, which
        // matches the buffer size. One RGBA
        // texel per row is 4 bytes, which meets the default unpack alignment.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 
                maxLength, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(maskColor));
        // Clamping stops the one-texel-wide mask from wrapping at its ends, and linear filtering
        // blends neighbouring stripes when the mask is sampled between texel centres.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    }

    @Override
    public void drawRenderObj(Map<String, Object> drawParams) {
        // Each key must be present with the listed type; these casts are unchecked.
        boolean isRenderToFBO       = (Boolean)drawParams.get("renderToFBO");
        String[] oesNameList        = (String[]) drawParams.get("oesNameList");
        int[] oesTexIDList          = (int[]) drawParams.get("oesTexIDList");
        String[] fboNameList        = (String[]) drawParams.get("fboNameList");
        int[] fboTexIDList          = (int[]) drawParams.get("fboTexIDList");
        float[] projectionMatrix    = (float[])drawParams.get("projectionMatrix");
        float[] viewMatrix          = (float[])drawParams.get("viewMatrix");
        String renderMode           = (String)drawParams.get("renderMode");
        
        if (mProgramObject != -1) {
            // Render to FBO
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                // Only the FBO target is cleared, to opaque black; drawing to the screen leaves
                // the earlier contents wherever the shape does not cover.
                bindFrameBuffer(mOutFBObj, mOutFBTexID);

                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            // Render to screen
            else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }
            
            RenderThread.setState(0); // to initial OpenGL ES 2.0 state
            
            //******************** Bind GLFilter ********************
            
            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
            
            // Bind distortion mask
            attach2DTex(mProgramObject, "u_distortionMask", mDistortionFBTexID[0]);
                   
            // Bind sampler
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; ++i) {
                // Input textures pair names with IDs by index; surplus entries in the longer array
                // are ignored.
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; ++i) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
            
            // Load the projection matrix
            int uPMatrixLocation = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uPMatrixLocation, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
             
            // Load the view matrix
            int uVMatrixLocation = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(uVMatrixLocation, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            
            //
            // Load mask scale
            //
            int handleMaskScaleX = GLES20.glGetUniformLocation(mProgramObject, "u_MaskScaleX");
            // glGetUniformLocation returns -1 for a uniform the shader lacks, and glUniform1f at
            // location -1 is ignored, so a shader without these uniforms still draws.
            GLES20.glUniform1f(handleMaskScaleX, mMaskScaleX);
            
            int handleMaskScaleY = GLES20.glGetUniformLocation(mProgramObject, "u_MaskScaleY");
            GLES20.glUniform1f(handleMaskScaleY, mMaskScaleY);
            
            // Draw shape
            GLES20.glDisable(GLES20.GL_BLEND);
            
            // Blending is disabled only for the draw and re-enabled afterwards, leaving GL_BLEND
            // on when this returns.
            for (GLShape AShape : mGLShapeList) {
                AShape.draw(mProgramObject, isRenderToFBO);
                RenderThread.checkGlError("draw shape:");
            }
            
            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void releaseAllFBO()
    {
        // The base class releases its own buffers first; then the mask framebuffer and texture
        // names created in init are freed.
        super.releaseAllFBO();
        releaseFBOBuffer(mDistortionFBObj, mDistortionFBTexID);
    }

    // ********************************************************************
    // Utility methods
    // ********************************************************************
    public static void debugLog(String format, Object... args) {
        // Formatting sits inside the check, so no string is built while logging is off; the tag
        // appears both as the log tag and as a bracketed prefix.
        if (ENABLE_DEBUG_LOG) {
            String msg = String.format(format, args);
            Log.d(DEBUG_TAG, String.format("[%s] %s", DEBUG_TAG, msg));
        }
    }
}

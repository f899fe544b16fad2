/*
 * Renders a source frame as a positioned, rotated and scaled quad, with an optional drop shadow
 * and an optional gradient border traced from the quad's own outline. init builds five helper
 * shader programs, one shared offscreen framebuffer, a source texture, batched brush-quad geometry
 * and a brush texture decoded from stamp.png. prepare reads the effect parameters at the current
 * keyframe progress. It fills the face transform, Gaussian weights and colors, and creates the
 * mask, edge and shadow textures the first time an enabled feature needs them. drawRenderObj uses
 * that shared state in a fixed order: it converts an external OES input to 2D, draws a mask on a
 * canvas enlarged by CANVAS_EXPAND, detects edges with a CPU readback and stamps the border brush,
 * blurs the shadow in two passes, and composites shadow, border and source. Calls must go init,
 * prepare, then drawRenderObj, because the draw reads textures and matrices the other two create.
 */
package com.torletro.cesar.glfxwrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import app.effect2.BoolParam;
import app.effect2.ColorParam;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;
import app.effect2.PositionParam;
import gl.render.EffectRenderer;
import gl.render.RenderThread;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import app.audio.recorder.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class PInPEffect extends EffectRenderer {
    private static final boolean DEBUG_MSG = false;
    /**
     * Texture coordinates as (u, v) pairs for the four strip vertices, in the same order as
     * mLocalVerticesData: (0,0), (1,0), (0,1), (1,1).
     */
    private static final float[] mLocalTexCoordsData = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Unit quad as four (x, y, z, w) vertices for a triangle strip: top-left (-1,1), top-right
     * (1,1), bottom-left (-1,-1), bottom-right (1,-1), all at z 0 with w 1; the matrices scale it
     * to the view aspect.
     */
    private static final float[] mLocalVerticesData = {-1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, -1.0f, -1.0f,
            0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f};
    private static final String TAG = "PInPEffect";
    /**
     * Reset from the EnableBorder parameter on every prepare; selects the mask, edge and brush
     * passes and the border composite draw.
     */
    public boolean mApplyBorder;
    /**
     * Reset from the EnableShadow parameter on every prepare; selects the mask and blur passes and
     * the shadow composite draw.
     */
    public boolean mApplyShadow;
    /**
     * Center of the bounding box of all detected edge pixels, in 0..1 coordinates of the expanded
     * canvas, recomputed by each border pass.
     */
    public float mBorderCenterX;
    public float mBorderCenterY;
    /**
     * Unit vector (cos, sin) of the BorderDirection angle, set in prepare only when that parameter
     * exists.
     */
    public float mBorderGradientDirectionX;
    public float mBorderGradientDirectionY;
    /**
     * Half the sum of the edge bounding box's width and height, in the same 0..1 units as the
     * border center.
     */
    public float mBorderGradientLength;
    /**
     * Direct buffer of 4800 bytes, which is 1200 floats, the same size as mEdgePos, so one full
     * batch of edge quads fits.
     */
    public FloatBuffer mBorderPosBuffer;
    public float mBorderSize;
    /**
     * Wraps mEdgeValArray so glReadPixels writes the edge texture straight into the int array;
     * each int holds one packed RGBA pixel, and the border loop uses only its low 8 bits.
     */
    public IntBuffer mEdgeBuf;
    public int[] mEdgeValArray;
    /**
     * Sign multipliers, 1 or -1, applied to the x and y scale of the face transform.
     */
    public float mFlipHorizontal;
    public float mFlipVertical;
    /**
     * 600 indices that turn the 100 four-vertex quads into two triangles each.
     */
    public ShortBuffer mIndicesBuffer;
    public float mOpacity;
    /**
     * Only the values 90 and 270 change anything: they add 180 to the rotation when a
     * flipHorizontal parameter exists, and they swap the aspect correction of the scale.
     */
    private float mOrientationAngle;
    /**
     * Base rotation in degrees, taken from rotateAngleZ, that prepare adds to the animated rotate
     * value.
     */
    public float mOrientationRotate;
    /**
     * 1 by default and -1 when the clockwise parameter is true; it multiplies the animated rotate
     * angle.
     */
    public float mRotateDirection;
    /**
     * Texel step multiplier for the blur. It is 1 when the requested radius fits in
     * mMaxBlurRadius. Otherwise it is the ratio that spreads the 30 taps over the wider radius,
     * for example 45 / 30 = 1.5.
     */
    public float mShadowBlurStepping;
    /**
     * Shadow displacement passed to the composite as u_SamplingOffset, derived from ShadowDistance
     * and ShadowDirection.
     */
    public float mShadowOffsetX;
    public float mShadowOffsetY;
    /**
     * Width-to-height ratio of the source, defaulting to the view's own ratio; prepare letterboxes
     * the scale to keep it.
     */
    public float mSrcAspectRatio;
    /**
     * Per-quad corner positions and texture coordinates for the border brush program, 100
     * identical quads built once in init.
     */
    public FloatBuffer mTxCoordBuffer;
    public FloatBuffer mVertexBuffer;
    /**
     * Ratio of the long view side to the short one on that axis and 1 on the other, for example
     * 1920x1080 gives X 1.777 and Y 1, so the quad covers the view without stretching.
     */
    public float mViewAspectRatioX;
    public float mViewAspectRatioY;
    /**
     * Working size equals the view size; the Expand pair is that size times CANVAS_EXPAND
     * truncated to int, for example 1920x1080 gives 2784x1566.
     */
    public int mWorkingHeight;
    public int mWorkingHeightExpand;
    public int mWorkingWidth;
    public int mWorkingWidthExpand;
    /**
     * Enlargement of the offscreen canvas so the border and shadow can extend past the picture
     * without being clipped.
     */
    public float CANVAS_EXPAND = 1.45f;
    public FloatBuffer mLocalVerticesBuf = null;
    public FloatBuffer mLocalTexCoordsBuf = null;
    /**
     * Scales the unit quad to fill the view aspect; used to draw full-canvas textures such as the
     * mask, edge and shadow results.
     */
    public float[] mPlaneTransformMatrix = new float[16];
    /**
     * Per-frame translate, rotate and scale of the source picture, rebuilt from the identity in
     * every prepare.
     */
    public float[] mFaceTransformMatrix = new float[16];
    /**
     * Border gradient endpoint colors as RGBA in 0..1, defaulting to opaque white until a color
     * parameter overrides them.
     */
    public float[] mBorderColor_Begin = {1.0f, 1.0f, 1.0f, 1.0f};
    public float[] mBorderColor_End = {1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Shadow RGBA in 0..1. Its alpha only scales the shadow's opacity in the composite, and the
     * blur pass clears to its RGB.
     */
    public float[] mShadowColor = new float[4];
    /**
     * Starts at -1; prepare compares the newly computed radius against it and rebuilds
     * mGaussianWeight only when the two differ.
     */
    public int mShadowBlurRadius = -1;
    public int mMaxBlurRadius = 30;
    /**
     * One weight per tap from the center out to the maximum radius, so 31 entries for a maximum of
     * 30.
     */
    public float[] mGaussianWeight = new float[mMaxBlurRadius + 1];
    /**
     * GL object names are kept in one-element arrays so glGen* can fill them in place; -1 marks
     * one not yet created, and release resets them to -1.
     */
    public int[] m_OffScrFBO = {-1};
    public int[] m_BrushTexture = {-1};
    public int[] m_MaskTexture = {-1};
    public int[] m_EdgeTexture = {-1};
    /**
     * Two blur targets: index 0 holds the horizontal pass at half width, and index 1 holds the
     * vertical pass at half width and half height.
     */
    public int[] m_ShadowTexture = {-1, -1};
    /**
     * Helper program handles, -1 until init builds them.
     */
    public int mConvertProgramObject = -1;
    public int mMaskProgramObject = -1;
    public int mEdgeProgramObject = -1;
    public int mBorderProgramObject = -1;
    public int mBlurProgramObject = -1;
    public int[] m_SrcTexture = {-1};
    /**
     * Three projections differ only in frustum width: the normal one, one widened by CANVAS_EXPAND
     * for drawing into the enlarged mask canvas, and one narrowed by it for drawing enlarged
     * textures back at the right scale.
     */
    public float[] mLocalProjectionMatrix = new float[16];
    public float[] mLocalProjectionMatrix_Expand = new float[16];
    public float[] mLocalProjectionMatrix_Crop = new float[16];
    /**
     * Camera at z 2 looking at the origin, set once in the constructor.
     */
    public float[] mLocalViewMatrix = new float[16];
    /**
     * Identity with the y scale negated, used as u_FlipMatrix to mirror vertically.
     */
    public float[] mRevYMatrix = new float[16];
    public float[] mIdentityMatrix = new float[16];
    /**
     * CPU staging for one batch of edge quads: 100 quads, times 4 vertices, times (x, y, alpha),
     * which is 1200 floats.
     */
    public float[] mEdgePos = new float[1200];
    /**
     * Outline shape used only by the OES conversion pass, optionally limited to the crop
     * parameters.
     */
    private final GLShape mCropShape;

    /**
     * Builds the unfilled crop shape from the four crop parameters and fixes the view matrix; GL
     * objects are not created until init.
     */
    public PInPEffect(Map<String, Object> argv) {
        super(argv);
        EffectParam cropLeft = mGLFX.getParameter("cropLeft");
        EffectParam cropTop = mGLFX.getParameter("cropTop");
        EffectParam cropWidth = mGLFX.getParameter("cropWidth");
        EffectParam cropHeight = mGLFX.getParameter("cropHeight");
        GLShape.ShapeBuilder shapeBuilder = new GLShape.ShapeBuilder().setFill(false);
        // The crop shape gets the crop parameters only when GLShape.hasCropParams accepts all four.
        if (GLShape.hasCropParams(cropLeft, cropTop, cropWidth, cropHeight)) {
            shapeBuilder.setCrop(cropLeft, cropTop, cropWidth, cropHeight);
        }
        mCropShape = shapeBuilder.build();
        // Eye at (0, 0, 2), target at the origin, up along +y. With a near plane of 1.9999, the z
        // 0 plane sits almost on the near plane, so ±aspect there maps to the viewport edges.
        Matrix.setLookAtM(mLocalViewMatrix, 0, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Recomputes the base rotation and the horizontal flip on each prepare. Because
     * mOrientationRotate is reset from rotateAngleZ first, the extra 180 degrees for 90 and 270
     * orientations is added once per frame rather than accumulating.
     */
    private void prepareFlipHorizontal() {

        FloatParam param = (FloatParam) mGLFX.getParameter("rotateAngleZ");
        if (param != null) {
            mOrientationRotate = param.getValue();
        } else {
            mOrientationRotate = 0.0f;
        }

        mOrientationAngle = 0.0f;
        // The instanceof test also covers a missing parameter, because instanceof is false for
        // null.
        if (mGLFX.getParameter("orientationAngle") instanceof FloatParam) {
            mOrientationAngle = ((FloatParam) mGLFX.getParameter("orientationAngle")).getValue();
        }
        mFlipHorizontal = 1.0f;
        BoolParam flipHorizontal = (BoolParam) mGLFX.getParameter("flipHorizontal");
        if (flipHorizontal != null) {
            if (flipHorizontal.getValue()) {
                mFlipHorizontal = -1.0f;
            }
            if (mOrientationAngle == 90.0f || mOrientationAngle == 270.0f) {
                mOrientationRotate += 180.0f;
            }
        }
    }

    /**
     * Runs the offscreen passes enabled by prepare and then composites shadow, border and source
     * into the output framebuffer or the screen. It relies on init and prepare having created the
     * programs, buffers, textures and matrices it reads. It leaves the GL blend function set to
     * standard source-alpha blending.
     */
    @Override
    public void drawRenderObj(Map<String, Object> argv) {
        boolean renderToFBO = ((Boolean) argv.get("renderToFBO")).booleanValue();
        String[] oesNameList = (String[]) argv.get("oesNameList");
        int[] oesTexIDList = (int[]) argv.get("oesTexIDList");
        String[] fboNameList = (String[]) argv.get("fboNameList");
        int[] fboTexIDList = (int[]) argv.get("fboTexIDList");
        float[] projectionMatrix = (float[]) argv.get("projectionMatrix");
        float[] viewMatrix = (float[]) argv.get("viewMatrix");
        String renderMode = (String) argv.get("renderMode");
        // Returns before touching any GL state when the main program was not built.
        if (this.mProgramObject == -1) {
            return;
        }
        // Blending stays on for every pass; each pass chooses its own function and equation.
        GLES20.glEnable(GLES20.GL_BLEND);
        int[] mSrcViewport = new int[4];
        // Saves the caller's viewport so it can be restored before the final composite.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mSrcViewport, 0);
        int sampleTexID;
        // An external OES input is first drawn with the conversion program into m_SrcTexture, so
        // the later passes can sample an ordinary 2D texture.
        if (this.mExternalOESTexure) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.m_OffScrFBO[0]);
            RenderThread.checkGlError("glBindFramebuffer: FBObj=%d", this.m_OffScrFBO[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.m_SrcTexture[0], 0);
            RenderThread.checkGlError("glFramebufferTexture2D: FBTexID=%d", this.m_SrcTexture[0]);
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e("PInP", "glCheckFramebufferStatus: fail");
            }
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // ONE, ZERO replaces the destination, so this pass overwrites the cleared texture.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            RenderThread.setState(0);
            GLES20.glUseProgram(this.mConvertProgramObject);
            // Each loop stops at the shorter of the two parallel arrays.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(this.mConvertProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(this.mConvertProgramObject, fboNameList[i], fboTexIDList[i]);
            }
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mConvertProgramObject, "u_PMatrix"), 1, false, this.mLocalProjectionMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mConvertProgramObject, "u_VMatrix"), 1, false, this.mLocalViewMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mConvertProgramObject, "u_FlipMatrix"), 1, false, this.mIdentityMatrix, 0);
            // The crop shape's vertices were already scaled by the plane transform in init, so
            // only projection and view are set here.
            this.mCropShape.draw(this.mConvertProgramObject, true);
            GLES20.glFlush();

            sampleTexID = this.m_SrcTexture[0];
        } else {
            // Without an OES input, the first FBO texture is the source; this requires
            // fboTexIDList to have at least one entry.
            sampleTexID = fboTexIDList[0];
        }
        // The mask pass draws the source with the face transform into the enlarged canvas. The
        // widened projection and the texture, larger by the same factor, keep the pixel density
        // while leaving room around the picture.
        if (mApplyBorder || mApplyShadow) {
            // The viewport must match the mask texture that prepare allocated at the expanded
            // size.
            GLES20.glViewport(0, 0, mWorkingWidthExpand, mWorkingHeightExpand);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.m_OffScrFBO[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.m_MaskTexture[0], 0);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            RenderThread.setState(0);
            GLES20.glUseProgram(this.mMaskProgramObject);
            attach2DTex(this.mMaskProgramObject, "u_textureSrc", sampleTexID);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            // With the MAX equation GL ignores the blend factors and keeps the larger of
            // source and destination per channel, so overlapping draws never add up past the
            // strongest value.
            GLES30.glBlendEquation(GLES30.GL_MAX);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mMaskProgramObject, "u_PMatrix"), 1, false, this.mLocalProjectionMatrix_Expand, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mMaskProgramObject, "u_VMatrix"), 1, false, this.mLocalViewMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mMaskProgramObject, "u_MMatrix"), 1, false, this.mFaceTransformMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mMaskProgramObject, "u_FlipMatrix"), 1, false, this.mRevYMatrix, 0);
            int iTexCoordsHandler = GLES20.glGetAttribLocation(this.mMaskProgramObject, "a_texCoords");
            GLES20.glVertexAttribPointer(iTexCoordsHandler, 2, GLES20.GL_FLOAT, false, 0, this.mLocalTexCoordsBuf);
            GLES20.glEnableVertexAttribArray(iTexCoordsHandler);
            int iPositionHandler = GLES20.glGetAttribLocation(this.mMaskProgramObject, "a_position");
            GLES20.glVertexAttribPointer(iPositionHandler, 4, GLES20.GL_FLOAT, false, 0, this.mLocalVerticesBuf);
            GLES20.glEnableVertexAttribArray(iPositionHandler);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glFlush();
        }
        // The border pass marks edge pixels of the mask on the GPU, reads them back, and stamps
        // one brush quad per edge pixel back into the mask texture, thickening its outline.
        if (mApplyBorder) {
            GLES20.glViewport(0, 0, mWorkingWidthExpand, mWorkingHeightExpand);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.m_OffScrFBO[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.m_EdgeTexture[0], 0);
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.e("PInP", "glCheckFramebufferStatus: fail");
            }
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            RenderThread.setState(0);
            GLES20.glUseProgram(this.mEdgeProgramObject);
            attach2DTex(this.mEdgeProgramObject, "u_textureSrc", this.m_MaskTexture[0]);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mEdgeProgramObject, "u_PMatrix"), 1, false, this.mLocalProjectionMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mEdgeProgramObject, "u_VMatrix"), 1, false, this.mLocalViewMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mEdgeProgramObject, "u_MMatrix"), 1, false, this.mPlaneTransformMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mEdgeProgramObject, "u_FlipMatrix"), 1, false, this.mRevYMatrix, 0);
            // The step is two texels of the expanded canvas; for a width of 2784 it is 2 / 2784 ≈
            // 0.00072.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(this.mEdgeProgramObject, "u_TexelSize"), 2.0f / mWorkingWidthExpand, 2.0f / mWorkingHeightExpand);
            int iTexCoordsHandler2 = GLES20.glGetAttribLocation(this.mEdgeProgramObject, "a_texCoords");
            GLES20.glVertexAttribPointer(iTexCoordsHandler2, 2, GLES20.GL_FLOAT, false, 0, this.mLocalTexCoordsBuf);
            GLES20.glEnableVertexAttribArray(iTexCoordsHandler2);
            int iPositionHandler2 = GLES20.glGetAttribLocation(this.mEdgeProgramObject, "a_position");
            GLES20.glVertexAttribPointer(iPositionHandler2, 4, GLES20.GL_FLOAT, false, 0, this.mLocalVerticesBuf);
            GLES20.glEnableVertexAttribArray(iPositionHandler2);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glFlush();
            // Blocks until the edge pass has finished, then fills mEdgeValArray with width ×
            // height packed RGBA pixels.
            GLES20.glReadPixels(0, 0, mWorkingWidthExpand, mWorkingHeightExpand, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.mEdgeBuf);
            GLES20.glUseProgram(this.mBorderProgramObject);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mBorderProgramObject, "u_PMatrix"), 1, false, this.mLocalProjectionMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mBorderProgramObject, "u_VMatrix"), 1, false, this.mLocalViewMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mBorderProgramObject, "u_MMatrix"), 1, false, this.mRevYMatrix, 0);
            RenderThread.setState(0);
            GLES20.glViewport(0, 0, this.mWorkingWidthExpand, this.mWorkingHeightExpand);
            // Reattaches the mask texture to the same framebuffer, so the brush stamps land on top
            // of the existing mask.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.m_MaskTexture[0], 0);
            attach2DTex(mBorderProgramObject, "u_textureBrush", m_BrushTexture[0]);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(this.mBorderProgramObject, "u_BorderSize"), this.mBorderSize);
            int iPositionHandler3 = GLES20.glGetAttribLocation(this.mBorderProgramObject, "a_position");
            // glVertexAttribPointer reads from the buffer's current position, so each buffer is
            // rewound first.
            mVertexBuffer.position(0);
            GLES20.glVertexAttribPointer(iPositionHandler3, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
            GLES20.glEnableVertexAttribArray(iPositionHandler3);
            int iTexCoordsHandler3 = GLES20.glGetAttribLocation(this.mBorderProgramObject, "a_texCoords");
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(iTexCoordsHandler3, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(iTexCoordsHandler3);
            int aBorderPosHandler = GLES20.glGetAttribLocation(this.mBorderProgramObject, "a_borderPos");
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLES30.glBlendEquation(GLES30.GL_MAX);
            // Bounds start inverted. If no pixel passes the threshold, the center ends at (0.5,
            // 0.5) and the gradient length at (0 - 1 + 0 - 1) × 0.5 = -1.
            float minX = 1.0f;
            float minY = 1.0f;
            int posIndex = 0;
            float maxX = 0.0f;
            float maxY = 0.0f;
            for (int row = 0; row < mWorkingHeightExpand; row++) {
                int offset = row * this.mWorkingWidthExpand;
                for (int col = 0; col < this.mWorkingWidthExpand; col++) {
                    // Only pixels whose low byte exceeds 10 of 255 count as edges; that byte,
                    // scaled to 0..1, also becomes the stamp's alpha.
                    if ((this.mEdgeValArray[offset + col] & 255) > 10) {
                        float alpha = (this.mEdgeValArray[offset + col] & 255) / 255.0f;
                        // Converts the pixel to 0..1, for example column 1392 of 2784 gives 0.5,
                        // then to -aspect..aspect with y negated, so 0.5 maps to x 0 and row 0
                        // maps to y +mViewAspectRatioY.
                        float vtx = (float) col / this.mWorkingWidthExpand;
                        float vty = (float) row / mWorkingHeightExpand;
                        minX = Math.min(minX, vtx);
                        minY = Math.min(minY, vty);
                        maxX = Math.max(maxX, vtx);
                        maxY = Math.max(maxY, vty);
                        float x1 = (vtx - 0.5f) * 2.0f * this.mViewAspectRatioX;
                        float y1 = (vty - 0.5f) * -2.0f * this.mViewAspectRatioY;
                        // each edge pixel becomes one brush quad: four vertices of (x, y, alpha)
                        this.mEdgePos[posIndex] = x1;
                        this.mEdgePos[posIndex + 1] = y1;
                        this.mEdgePos[posIndex + 2] = alpha;
                        this.mEdgePos[posIndex + 3] = x1;
                        this.mEdgePos[posIndex + 4] = y1;
                        this.mEdgePos[posIndex + 5] = alpha;
                        this.mEdgePos[posIndex + 6] = x1;
                        this.mEdgePos[posIndex + 7] = y1;
                        this.mEdgePos[posIndex + 8] = alpha;
                        this.mEdgePos[posIndex + 9] = x1;
                        this.mEdgePos[posIndex + 10] = y1;
                        this.mEdgePos[posIndex + 11] = alpha;
                        posIndex += 12;
                    }
                    // A full batch is 100 quads, or 1200 floats; it is drawn with 600 indices, 6
                    // per quad, and the staging index restarts at 0.
                    if (posIndex >= 1200) {
                        this.mBorderPosBuffer.position(0);
                        this.mBorderPosBuffer.put(this.mEdgePos, 0, this.mEdgePos.length);
                        this.mBorderPosBuffer.position(0);
                        GLES20.glVertexAttribPointer(aBorderPosHandler, 3, GLES20.GL_FLOAT, false, 0, this.mBorderPosBuffer);
                        GLES20.glEnableVertexAttribArray(aBorderPosHandler);
                        this.mIndicesBuffer.position(0);
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 600, GLES20.GL_UNSIGNED_SHORT, this.mIndicesBuffer);
                        GLES20.glFlush();
                        posIndex = 0;
                    }
                }
            }
            // Draws the partial last batch. Only (posIndex / 12) × 6 indices are used, for example
            // 36 floats is 3 quads and 18 indices, so entries past that count are never drawn.
            if (posIndex > 0) {
                this.mBorderPosBuffer.position(0);
                this.mBorderPosBuffer.put(this.mEdgePos, 0, this.mEdgePos.length);
                this.mBorderPosBuffer.position(0);
                GLES20.glVertexAttribPointer(aBorderPosHandler, 3, GLES20.GL_FLOAT, false, 0, this.mBorderPosBuffer);
                GLES20.glEnableVertexAttribArray(aBorderPosHandler);
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, (posIndex / 12) * 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                GLES20.glFlush();
            }
            this.mBorderCenterX = (minX + maxX) * 0.5f;
            this.mBorderCenterY = (minY + maxY) * 0.5f;
            // For example, bounds 0.2..0.8 in x and 0.1..0.9 in y give a center of (0.5, 0.5) and
            // a length of (0.6 + 0.8) × 0.5 = 0.7.
            this.mBorderGradientLength = (maxX - minX + maxY - minY) * 0.5f;
            // Returns the equation to FUNC_ADD so later passes blend normally.
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        }
        // The shadow is a separable blur of the mask: a horizontal pass into m_ShadowTexture[0],
        // then a vertical pass into m_ShadowTexture[1], each using mShadowBlurRadius + 1 weights.
        if (mApplyShadow) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.m_OffScrFBO[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.m_ShadowTexture[0], 0);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            RenderThread.setState(0);
            GLES20.glUseProgram(this.mBlurProgramObject);
            attach2DTex(this.mBlurProgramObject, "u_textureSrc", this.m_MaskTexture[0]);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_PMatrix"), 1, false, this.mLocalProjectionMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_VMatrix"), 1, false, this.mLocalViewMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_MMatrix"), 1, false, this.mPlaneTransformMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_FlipMatrix"), 1, false, this.mRevYMatrix, 0);
            int iTexCoordsHandler4 = GLES20.glGetAttribLocation(this.mBlurProgramObject, "a_texCoords");
            GLES20.glVertexAttribPointer(iTexCoordsHandler4, 2, GLES20.GL_FLOAT, false, 0, this.mLocalTexCoordsBuf);
            GLES20.glEnableVertexAttribArray(iTexCoordsHandler4);
            int iPositionHandler4 = GLES20.glGetAttribLocation(this.mBlurProgramObject, "a_position");
            GLES20.glVertexAttribPointer(iPositionHandler4, 4, GLES20.GL_FLOAT, false, 0, this.mLocalVerticesBuf);
            GLES20.glEnableVertexAttribArray(iPositionHandler4);
            // Half width at full height matches the size of m_ShadowTexture[0] set in prepare.
            GLES20.glViewport(0, 0,this.mWorkingWidthExpand/2,mWorkingHeightExpand);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
            int aTextureShadowOffset = GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_ShadowOffset");
            GLES20.glUniform2f(aTextureShadowOffset, 0.0f, 0.0f);
            int aTexelSizeHandler = GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_texelSize");
            // The horizontal texel step is stepping divided by the expanded width; for example 1.5
            // / 2784 when the radius was capped.
            GLES20.glUniform2f(aTexelSizeHandler, this.mShadowBlurStepping / ((float) mWorkingWidthExpand), 0.0f);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_blurRadius"), this.mShadowBlurRadius);
            GLES20.glUniform1fv(GLES20.glGetUniformLocation(this.mBlurProgramObject, "u_GaussianWeight"), this.mShadowBlurRadius + 1, this.mGaussianWeight, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glFlush();
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.m_ShadowTexture[1], 0);
            // Clears to the shadow RGB with zero alpha. The MAX equation below then keeps, per
            // channel, the larger of this clear value and the blur output.
            GLES20.glClearColor(this.mShadowColor[0], this.mShadowColor[1], this.mShadowColor[2], 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLES30.glBlendEquation(GLES30.GL_MAX);
            // Half width and half height match m_ShadowTexture[1]; the vertical pass reads the
            // horizontal result through u_textureSrc.
            GLES20.glViewport(0, 0,this.mWorkingWidthExpand/2,this.mWorkingHeightExpand/2);
            attach2DTex(this.mBlurProgramObject, "u_textureSrc", this.m_ShadowTexture[0]);
            GLES20.glUniform2f(aTextureShadowOffset, 0.0f, 0.0f);
            GLES20.glUniform2f(aTexelSizeHandler, 0.0f, this.mShadowBlurStepping / ((float) this.mWorkingHeightExpand));
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glFlush();
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        }
        // The composite uses the caller's viewport again, saved before the offscreen passes
        // changed it.
        GLES20.glViewport(mSrcViewport[0], mSrcViewport[1], mSrcViewport[2], mSrcViewport[3]);
        GLES20.glUseProgram(this.mProgramObject);
        RenderThread.setState(0);
        // Binds every parameter handler the base class registered onto the main program before the
        // per-draw uniforms are set.
        for (ParamBinder binder : this.mHandlerMap.keySet()) {
            binder.bind(this.mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }
        int iPMatrixHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_PMatrix");
        GLES20.glUniformMatrix4fv(iPMatrixHandler, 1, false, this.mLocalProjectionMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.mProgramObject, "u_VMatrix"), 1, false, this.mLocalViewMatrix, 0);
        int iMMatrixHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_MMatrix");
        int iFlipMatrixHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_FlipMatrix");
        GLES20.glUniformMatrix4fv(iFlipMatrixHandler, 1, false, this.mRevYMatrix, 0);
        int iTexCoordsHandler5 = GLES20.glGetAttribLocation(this.mProgramObject, "a_texCoords");
        GLES20.glVertexAttribPointer(iTexCoordsHandler5, 2, GLES20.GL_FLOAT, false, 0, this.mLocalTexCoordsBuf);
        GLES20.glEnableVertexAttribArray(iTexCoordsHandler5);
        int iPositionHandler5 = GLES20.glGetAttribLocation(this.mProgramObject, "a_position");
        GLES20.glVertexAttribPointer(iPositionHandler5, 4, GLES20.GL_FLOAT, false, 0, this.mLocalVerticesBuf);
        GLES20.glEnableVertexAttribArray(iPositionHandler5);

        int aOpacityHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_Opacity");
        int aBorderHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_Border");
        int aSamplingOffset = GLES20.glGetUniformLocation(this.mProgramObject, "u_SamplingOffset");
        // FBO mode clears the effect's output target, and screen mode binds the primary
        // framebuffer; any other mode keeps the framebuffer currently bound.
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:0");
        }
        // The FBO output is flipped vertically and blends color with source factor ONE. The screen
        // output keeps the orientation and multiplies color by source alpha. Alpha blends the same
        // way in both.
        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            GLES20.glUniformMatrix4fv(iFlipMatrixHandler, 1, false, this.mRevYMatrix, 0);
            GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glUniformMatrix4fv(iFlipMatrixHandler, 1, false, this.mIdentityMatrix, 0);
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // Shadow and border textures already contain the face transform from the mask pass, so
        // they are drawn with the plain-plane transform.
        GLES20.glUniformMatrix4fv(iMMatrixHandler, 1, false, this.mPlaneTransformMatrix, 0);
        // Draw order is shadow, then border, then source, so each later layer covers the earlier
        // ones.
        if (mApplyShadow) {
            // The crop projection is narrowed by CANVAS_EXPAND, so the plane quad spans 1.45 times
            // the viewport and the enlarged texture's center lines up 1:1 with the view.
            GLES20.glUniformMatrix4fv(iPMatrixHandler, 1, false, this.mLocalProjectionMatrix_Crop, 0);
            attach2DTex(this.mProgramObject, "u_texture0", this.m_ShadowTexture[1]);
            GLES20.glUniform1i(aBorderHandler, 0);
            // The shadow's alpha scales the overall opacity, for example 0.8 × 0.5 = 0.4.
            GLES20.glUniform1f(aOpacityHandler, this.mOpacity * this.mShadowColor[3]);
            GLES20.glUniform2f(aSamplingOffset, this.mShadowOffsetX, this.mShadowOffsetY);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        if (mApplyBorder) {
            GLES20.glUniformMatrix4fv(iPMatrixHandler, 1, false, this.mLocalProjectionMatrix_Crop, 0);
            attach2DTex(this.mProgramObject, "u_texture0", this.m_MaskTexture[0]);
            GLES20.glUniform1f(aOpacityHandler, this.mOpacity);
            // u_Border 1 selects gradient coloring of the mask, using the center and length
            // measured in the border pass.
            GLES20.glUniform1i(aBorderHandler, 1);
            GLES20.glUniform2f(aSamplingOffset, 0.0f, 0.0f);
            int aColorBeginHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_ColorBegin");
            int aColorEndHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_ColorEnd");
            int aGradientCenterHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_GradientCenter");
            int aGradientDirHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_GradientDirection");
            int aGradientlengthHandler = GLES20.glGetUniformLocation(this.mProgramObject, "u_GradientLength");
            GLES20.glUniform4fv(aColorBeginHandler, 1, this.mBorderColor_Begin, 0);
            GLES20.glUniform4fv(aColorEndHandler, 1, this.mBorderColor_End, 0);
            GLES20.glUniform2f(aGradientCenterHandler, this.mBorderCenterX, this.mBorderCenterY);
            GLES20.glUniform2f(aGradientDirHandler, this.mBorderGradientDirectionX, this.mBorderGradientDirectionY);
            GLES20.glUniform1f(aGradientlengthHandler, this.mBorderGradientLength);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        // The source is drawn last with the normal projection and the face transform, and border
        // mode and sampling offset are reset to 0.
        GLES20.glUniformMatrix4fv(iPMatrixHandler, 1, false, this.mLocalProjectionMatrix, 0);
        GLES20.glUniformMatrix4fv(iMMatrixHandler, 1, false, this.mFaceTransformMatrix, 0);
        GLES20.glUniform1i(aBorderHandler, 0);
        GLES20.glUniform1f(aOpacityHandler, this.mOpacity);
        GLES20.glUniform2f(aSamplingOffset, 0.0f, 0.0f);
        attach2DTex(this.mProgramObject, "u_texture0", sampleTexID);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glFlush();
        // Leaves standard source-alpha blending for whatever renders next.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * One-time GL setup for the current view size. It sizes the working canvases, builds the three
     * projections and the helper programs, and creates the shared framebuffer and source texture.
     * It also allocates the quad, brush and index buffers and loads the brush stamp. Orientation
     * and flip values read here are also recomputed on each prepare, apart from the vertical flip.
     */
    @Override
    public void init(Map<String, Object> argv) {
        super.init(argv);
        debugMsg("init()");
        this.mWorkingWidth = this.mViewWidth;
        this.mWorkingHeight = this.mViewHeight;
        // Truncation to int, for example (int) (1080 × 1.45) = 1566.
        this.mWorkingWidthExpand = (int) (this.mWorkingWidth * this.CANVAS_EXPAND);
        this.mWorkingHeightExpand = (int) (this.mWorkingHeight * this.CANVAS_EXPAND);
        this.mOpacity = 1.0f;
        // A square view takes the else branch, with both ratios 1.
        if (this.mViewWidth > this.mViewHeight) {
            this.mViewAspectRatioX = (float) this.mViewWidth / this.mViewHeight;
            this.mViewAspectRatioY = 1.0f;
        } else {
            this.mViewAspectRatioX = 1.0f;
            this.mViewAspectRatioY = (float) this.mViewHeight / this.mViewWidth;
        }
        Matrix.frustumM(this.mLocalProjectionMatrix, 0, -this.mViewAspectRatioX, this.mViewAspectRatioX, -this.mViewAspectRatioY, this.mViewAspectRatioY, 1.9999f, 10.0f);
        // Widening the frustum by 1.45 shrinks content by the same factor inside a texture that is
        // 1.45 times larger, so the picture keeps its pixel size with margin around it.
        Matrix.frustumM(this.mLocalProjectionMatrix_Expand, 0, (-this.mViewAspectRatioX) * this.CANVAS_EXPAND, this.mViewAspectRatioX * this.CANVAS_EXPAND, (-this.mViewAspectRatioY) * this.CANVAS_EXPAND, this.mViewAspectRatioY * this.CANVAS_EXPAND, 1.9999f, 10.0f);
        Matrix.frustumM(this.mLocalProjectionMatrix_Crop, 0, (-this.mViewAspectRatioX) / this.CANVAS_EXPAND, this.mViewAspectRatioX / this.CANVAS_EXPAND, (-this.mViewAspectRatioY) / this.CANVAS_EXPAND, this.mViewAspectRatioY / this.CANVAS_EXPAND, 1.9999f, 10.0f);
        FloatParam param = (FloatParam) this.mGLFX.getParameter("rotateAngleZ");
        if (param != null) {
            this.mOrientationRotate = param.getValue();
        } else {
            this.mOrientationRotate = 0.0f;
        }
        // Defaults to the view's own ratio, replaced by the sourceAspectRatio parameter when it is
        // present.
        this.mSrcAspectRatio = (float) this.mViewWidth / this.mViewHeight;
        FloatParam sourceAspectRatio = (FloatParam) this.mGLFX.getParameter("sourceAspectRatio");
        if (sourceAspectRatio != null) {
            this.mSrcAspectRatio = sourceAspectRatio.getValue();
        }

        Matrix.setIdentityM(this.mPlaneTransformMatrix, 0);
        // Stretches the ±1 quad to ±aspect, which the near-plane frustum maps exactly onto the
        // viewport.
        Matrix.scaleM(this.mPlaneTransformMatrix, 0, this.mViewAspectRatioX, this.mViewAspectRatioY, 1.0f);
        // The crop shape's vertices are reset and then transformed by the plane matrix once, so
        // the conversion pass draws them without a model matrix.
        this.mCropShape.resetVertices();
        this.mCropShape.modifyVertices(this.mPlaneTransformMatrix);
        this.mConvertProgramObject = buildProgram("vertex", "fragmentConv");
        this.mMaskProgramObject = buildProgram("vertex", "fragmentMask");
        this.mEdgeProgramObject = buildProgram("vertex", "fragmentEdge");
        this.mBorderProgramObject = buildProgram("vertexBorder", "fragmentBorder");
        this.mBlurProgramObject = buildProgram("vertex", "fragmentBlur");
        // A single framebuffer serves every offscreen pass; each pass attaches its own color
        // texture.
        GLES20.glGenFramebuffers(1, this.m_OffScrFBO, 0);
        GLES20.glGenTextures(1, this.m_SrcTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_SrcTexture[0]);
        // Allocated at view size with no initial data; the OES conversion pass fills it each
        // frame.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.mViewWidth, this.mViewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // The source texture wraps mirrored, unlike the clamp-to-edge used by the other textures.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        this.mRotateDirection = 1.0f;
        BoolParam clockwise = (BoolParam) this.mGLFX.getParameter("clockwise");
        if (clockwise != null && clockwise.getValue()) {
            this.mRotateDirection = -1.0f;
        }
        this.mOrientationAngle = 0.0f;
        if (this.mGLFX.getParameter("orientationAngle") instanceof FloatParam) {
            this.mOrientationAngle = ((FloatParam) this.mGLFX.getParameter("orientationAngle")).getValue();
        }
        this.mFlipHorizontal = 1.0f;
        BoolParam flipHorizontal = (BoolParam) this.mGLFX.getParameter("flipHorizontal");
        if (flipHorizontal != null) {
            if (flipHorizontal.getValue()) {
                this.mFlipHorizontal = -1.0f;
            }
            if (this.mOrientationAngle == 90.0f || this.mOrientationAngle == 270.0f) {
                this.mOrientationRotate += 180.0f;
            }
        }
        // The vertical flip is read only here, so it is fixed until init runs again.
        this.mFlipVertical = 1.0f;
        BoolParam flipVertical = (BoolParam) this.mGLFX.getParameter("flipVertical");
        if (flipVertical != null && flipVertical.getValue()) {
            this.mFlipVertical = -1.0f;
        }
        if (this.mLocalVerticesBuf != null) {
            this.mLocalVerticesBuf.clear();
        }
        // Direct buffers in native byte order are required for client-side vertex arrays; they are
        // recreated on every init.
        this.mLocalVerticesBuf = ByteBuffer.allocateDirect(mLocalVerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.mLocalVerticesBuf.put(mLocalVerticesData).position(0);
        debugMsg("init(), alloc mLocalVerticesBuf %s", this.mLocalVerticesBuf);
        if (this.mLocalTexCoordsBuf != null) {
            this.mLocalTexCoordsBuf.clear();
        }
        this.mLocalTexCoordsBuf = ByteBuffer.allocateDirect(mLocalTexCoordsData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.mLocalTexCoordsBuf.put(mLocalTexCoordsData).position(0);
        Matrix.setIdentityM(this.mIdentityMatrix, 0);
        Matrix.setIdentityM(this.mRevYMatrix, 0);
        // Element 5 is the y-axis scale of the column-major 4x4 matrix.
        this.mRevYMatrix[5] = -1.0f;
        // Builds 100 identical brush quads with corners (-1,1), (-1,-1), (1,-1), (1,1) and texture
        // coordinates (0,0), (0,1), (1,1), (1,0). Indices form triangles 0,1,2 and 2,3,0 offset by
        // 4 per quad, for example quad 2 gives 8,9,10,10,11,8. The highest index, 399, fits in a
        // short.
        float[] vCoordsArray = new float[800];
        float[] tCoordsArray = new float[800];
        short[] indices = new short[600];
        for (int i = 0; i < 100; i++) {
            int j = i * 8;
            vCoordsArray[j + 0] = -1.0f;
            vCoordsArray[j + 1] = 1.0f;
            vCoordsArray[j + 2] = -1.0f;
            vCoordsArray[j + 3] = -1.0f;
            vCoordsArray[j + 4] = 1.0f;
            vCoordsArray[j + 5] = -1.0f;
            vCoordsArray[j + 6] = 1.0f;
            vCoordsArray[j + 7] = 1.0f;
            tCoordsArray[j + 0] = 0.0f;
            tCoordsArray[j + 1] = 0.0f;
            tCoordsArray[j + 2] = 0.0f;
            tCoordsArray[j + 3] = 1.0f;
            tCoordsArray[j + 4] = 1.0f;
            tCoordsArray[j + 5] = 1.0f;
            tCoordsArray[j + 6] = 1.0f;
            tCoordsArray[j + 7] = 0.0f;
            int k = i * 6;
            short defaultIndex = (short) (i * 4);
            indices[k + 0] = defaultIndex;
            indices[k + 1] = (short) (defaultIndex + 1);
            indices[k + 2] = (short) (defaultIndex + 2);
            indices[k + 3] = (short) (defaultIndex + 2);
            indices[k + 4] = (short) (defaultIndex + 3);
            indices[k + 5] = defaultIndex;
        }
        // 3200 bytes is 800 floats, 8 per quad. The position is left at the end, and drawRenderObj
        // rewinds the buffer before use.
        this.mVertexBuffer = ByteBuffer.allocateDirect(3200).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.mVertexBuffer.position(0);
        this.mVertexBuffer.put(vCoordsArray, 0, vCoordsArray.length);
        this.mTxCoordBuffer = ByteBuffer.allocateDirect(3200).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.mTxCoordBuffer.position(0);
        this.mTxCoordBuffer.put(tCoordsArray, 0, tCoordsArray.length);
        // 1200 bytes is 600 shorts, matching the 600 indices drawn for a full batch.
        this.mIndicesBuffer = ByteBuffer.allocateDirect(1200).order(ByteOrder.nativeOrder()).asShortBuffer();
        this.mIndicesBuffer.position(0);
        this.mIndicesBuffer.put(indices, 0, indices.length);
        this.mBorderPosBuffer = ByteBuffer.allocateDirect(4800).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // The brush image is read from the assets under the effect's file path.
        String stampFile = this.mGLFX.getFilePath() + "/stamp.png";
        // holds the stream only when reading it failed, so it is closed below
        InputStream fis = null;
        try {
            InputStream fileInputStream = this.mGLFX.getResources().getAssets().open(stampFile);
            int size;
            byte[] buffer;
            try {
                // The byte array is sized from available() and filled with one read call.
                size = fileInputStream.available();
                buffer = new byte[size];
                fileInputStream.read(buffer, 0, size);
                fileInputStream.close();
            } catch (Throwable th) {
                fis = fileInputStream;
                throw th;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, size);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Copies the decoded bitmap's pixels into a direct buffer and uploads them as an RGBA
            // brush texture with edge clamping.
            Buffer bitmapBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
            bitmapBuffer.position(0);
            bitmap.copyPixelsToBuffer(bitmapBuffer);
            bitmapBuffer.position(0);
            GLES20.glGenTextures(1, this.m_BrushTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_BrushTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmapBuffer);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        } catch (IOException e) {
            Log.e("PinP", e.toString());
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * Per-frame parameter evaluation. It maps the current time onto the keyframe's progress range
     * and reads the border, shadow, color and transform parameters. It creates offscreen textures
     * the first time an enabled feature needs them, then builds mFaceTransformMatrix as translate,
     * rotate, then scale.
     */
    @Override
    public void prepare(Map<String, Object> argv) {
        super.prepare(argv);
        prepareFlipHorizontal();

        long kfStartTime = ((Long) argv.get("startTime")).longValue();
        long kfEndTime = ((Long) argv.get("endTime")).longValue();
        // Fraction of the keyframe elapsed, remapped into the progress range. For example, start
        // 0, end 2,000,000, now 500,000 gives 0.25; with a range of 0.2..0.6 that becomes 0.2 +
        // 0.25 × 0.4 = 0.3.
        float kfCurrProgress = ((float) (((Long) argv.get("timeUs")).longValue() - kfStartTime)) / ((float) (kfEndTime - kfStartTime));
        float progressStart = ((Float) argv.get("progressStart")).floatValue();
        float progressEnd = ((Float) argv.get("progressEnd")).floatValue();
        float progress = (kfCurrProgress * (progressEnd - progressStart)) + progressStart;
        this.mApplyBorder = false;
        BoolParam enableBorder = (BoolParam) this.mGLFX.getParameter("EnableBorder");
        if (enableBorder != null) {
            this.mApplyBorder = enableBorder.getValue();
        }
        this.mApplyShadow = false;
        BoolParam enableShadow = (BoolParam) this.mGLFX.getParameter("EnableShadow");
        if (enableShadow != null) {
            this.mApplyShadow = enableShadow.getValue();
        }
        // Stays 0 without the parameter. Otherwise it is capped at 100 and scaled into canvas
        // units, for example 30 → 30 / 1.45 / 150 ≈ 0.138, and the cap gives ≈ 0.46.
        this.mBorderSize = 0.0f;
        FloatParam borderSize = (FloatParam) this.mGLFX.getParameter("BorderSize");
        if (borderSize != null) {
            this.mBorderSize = borderSize.getValue();
            this.mBorderSize = Math.min(this.mBorderSize, 100.0f);
            this.mBorderSize = (this.mBorderSize / CANVAS_EXPAND) / 150.0f;
        }
        FloatParam borderDirection = (FloatParam) this.mGLFX.getParameter("BorderDirection");
        if (borderDirection != null) {
            // Degrees to radians; for example 90 gives the direction (0, 1).
            float angle = (borderDirection.getValue() / 180.0f) * 3.1415927f;
            this.mBorderGradientDirectionX = (float) Math.cos((double) angle);
            this.mBorderGradientDirectionY = (float) Math.sin((double) angle);
        }
        this.mShadowOffsetX = 0.0f;
        this.mShadowOffsetY = 0.0f;
        FloatParam shadowDistance = (FloatParam) this.mGLFX.getParameter("ShadowDistance");
        float distance = 0.0f;
        if (shadowDistance != null) {
            distance = shadowDistance.getValue();
        }
        FloatParam shadowDirection = (FloatParam) this.mGLFX.getParameter("ShadowDirection");
        if (shadowDirection != null) {
            float angle2 = (shadowDirection.getValue() / 180.0f) * 3.1415927f;
            // The offset is distance / 320, reduced by the canvas expansion, for example 32 at 0
            // degrees gives x 32 / 320 / 1.45 ≈ 0.069 and y 0; without ShadowDirection both stay 0
            // whatever the distance.
            this.mShadowOffsetX = ((((float) Math.cos((double) angle2)) * distance) / 320.0f) / CANVAS_EXPAND;
            this.mShadowOffsetY = ((((float) Math.sin((double) angle2)) * distance) / 320.0f) / CANVAS_EXPAND;
        }
        IntParam shadowBlurRadius = (IntParam) this.mGLFX.getParameter("ShadowBlurRadius");
        if (shadowBlurRadius != null) {
            // Integer scaling by the short view side over 240, for example 1080 × 10 / 240 = 45,
            // which exceeds 30 and so becomes radius 30 with stepping 1.5; 1080 × 5 / 240 = 22
            // with stepping 1.
            int blurRadius = (Math.min(this.mViewWidth, this.mViewHeight) * shadowBlurRadius.getValue()) / 240;
            if (blurRadius > this.mMaxBlurRadius) {
                this.mShadowBlurStepping = ((float) blurRadius) / ((float) this.mMaxBlurRadius);
                blurRadius = this.mMaxBlurRadius;
            } else {
                this.mShadowBlurStepping = 1.0f;
            }
            // Weights are rebuilt only when the radius changes, so a steady radius costs nothing
            // per frame.
            if (blurRadius != this.mShadowBlurRadius) {
                this.mShadowBlurRadius = blurRadius;
                if (this.mShadowBlurRadius == 0) {
                    this.mGaussianWeight[0] = 1.0f;
                } else {
                    // Gaussian with sigma equal to half the radius. The kernel is symmetric, so
                    // the normalizer counts the outer weights twice and the center once, making w0
                    // + 2 × (w1 + … + wr) equal 1.
                    float sigma = ((float) this.mShadowBlurRadius) / 2.0f;
                    float norm = 0.0f;
                    for (int i = 0; i <= this.mShadowBlurRadius; i++) {
                        this.mGaussianWeight[i] = (float) (1.0d / Math.sqrt((double) (6.2831855f * sigma * sigma)) * Math.exp((double) ((-((float) (i * i))) / ((2.0f * sigma) * sigma))));
                        norm += this.mGaussianWeight[i];
                    }
                    float norm2 = (norm * 2.0f) - this.mGaussianWeight[0];
                    for (int i = 0; i <= this.mShadowBlurRadius; i++) {
                        this.mGaussianWeight[i] = this.mGaussianWeight[i] / norm2;
                    }
                }
            }
        }
        // Offscreen targets are created lazily, only once, while their name is still -1, at the
        // expanded size current at that moment.
        if (this.mApplyBorder || this.mApplyShadow) {
            if (this.m_MaskTexture[0] == -1) {
                GLES20.glGenTextures(1, this.m_MaskTexture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_MaskTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.mWorkingWidthExpand, this.mWorkingHeightExpand, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            }
        }
        if (this.mApplyBorder && this.m_EdgeTexture[0] == -1) {
            GLES20.glGenTextures(1, this.m_EdgeTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_EdgeTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.mWorkingWidthExpand, this.mWorkingHeightExpand, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // One int per expanded pixel, for example 2784 × 1566 = 4,359,744 entries, reused by
            // every border readback.
            this.mEdgeValArray = new int[(this.mWorkingWidthExpand * this.mWorkingHeightExpand)];
            this.mEdgeBuf = IntBuffer.wrap(this.mEdgeValArray);
        }
        if (this.mApplyShadow && this.m_ShadowTexture[0] == -1) {
            GLES20.glGenTextures(1, this.m_ShadowTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_ShadowTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.mWorkingWidthExpand/2, this.mWorkingHeightExpand, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Generates the second name into index 1 of the same array; it is sized half by half
            // for the vertical blur pass.
            GLES20.glGenTextures(1, this.m_ShadowTexture, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.m_ShadowTexture[1]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.mWorkingWidthExpand/2, this.mWorkingHeightExpand/2, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        ColorParam borderColorBegin = (ColorParam) this.mGLFX.getParameter("BorderColor_Begin");
        if (borderColorBegin != null) {
            // Channels in 0..255 become 0..1, for example 128 → ≈ 0.502.
            this.mBorderColor_Begin[0] = ((float) borderColorBegin.getRed()) / 255.0f;
            this.mBorderColor_Begin[1] = ((float) borderColorBegin.getGreen()) / 255.0f;
            this.mBorderColor_Begin[2] = ((float) borderColorBegin.getBlue()) / 255.0f;
            this.mBorderColor_Begin[3] = ((float) borderColorBegin.getAlpha()) / 255.0f;
        }
        ColorParam borderColorEnd = (ColorParam) this.mGLFX.getParameter("BorderColor_End");
        if (borderColorEnd != null) {
            this.mBorderColor_End[0] = ((float) borderColorEnd.getRed()) / 255.0f;
            this.mBorderColor_End[1] = ((float) borderColorEnd.getGreen()) / 255.0f;
            this.mBorderColor_End[2] = ((float) borderColorEnd.getBlue()) / 255.0f;
            this.mBorderColor_End[3] = ((float) borderColorEnd.getAlpha()) / 255.0f;
        }
        ColorParam shadowColor = (ColorParam) this.mGLFX.getParameter("ShadowColor");
        if (shadowColor != null) {
            this.mShadowColor[0] = ((float) shadowColor.getRed()) / 255.0f;
            this.mShadowColor[1] = ((float) shadowColor.getGreen()) / 255.0f;
            this.mShadowColor[2] = ((float) shadowColor.getBlue()) / 255.0f;
            this.mShadowColor[3] = ((float) shadowColor.getAlpha()) / 255.0f;
        }
        // translateM, rotateM and scaleM each multiply on the right, so a vertex is scaled first,
        // then rotated, then translated.
        Matrix.setIdentityM(this.mFaceTransformMatrix, 0);
        FloatParam opacity = (FloatParam) this.mGLFX.getParameter("opacity");
        // Each animated parameter is evaluated at the same progress before its value is read.
        opacity.setProgress(progress);
        this.mOpacity = opacity.getValue();
        PositionParam position = (PositionParam) this.mGLFX.getParameter("position");
        position.setProgress(progress);
        // Maps position 0..1 to -aspect..aspect, with y inverted: (0.5, 0.5) is the view center,
        // and (0, 0) is the top-left corner (-aspectX, +aspectY).
        Matrix.translateM(this.mFaceTransformMatrix, 0, ((2.0f * position.getX()) - 1.0f) * this.mViewAspectRatioX, (1.0f - (position.getY() * 2.0f)) * this.mViewAspectRatioY, 0.0f);
        FloatParam rotate = (FloatParam) this.mGLFX.getParameter("rotate");
        rotate.setProgress(progress);
        // Rotates about z by the animated angle times the direction sign, plus the base
        // orientation rotation, in degrees.
        Matrix.rotateM(this.mFaceTransformMatrix, 0, (rotate.getValue() * this.mRotateDirection) + this.mOrientationRotate, 0.0f, 0.0f, 1.0f);
        PositionParam scale = (PositionParam) this.mGLFX.getParameter("scale");
        scale.setProgress(progress);
        float scaleFactorX = scale.getX();
        float scaleFactorY = scale.getY();
        // Fits the source ratio inside the scaled box by shrinking one axis. For a 1920x1080 view
        // at scale (1,1) the target is 1.778: a square source sets X to 1 / 1.778 = 0.5625, and a
        // 2.0 source sets Y to 1.778 / 2 = 0.889.
        if (mSrcAspectRatio > 0.0001f) {
            float targetAspectRatio = (mViewWidth * scaleFactorX) / (mViewHeight * scaleFactorY);
            if (mSrcAspectRatio >= targetAspectRatio) {
                scaleFactorY = (scaleFactorY * targetAspectRatio) / mSrcAspectRatio;
            } else {
                scaleFactorX = (scaleFactorX * mSrcAspectRatio) / targetAspectRatio;
            }
            // At 90 or 270 degrees the quad is turned sideways, so the source ratio is divided out
            // of X and multiplied into Y.
            if (mOrientationAngle == 90 || mOrientationAngle == 270) {
                scaleFactorX /= mSrcAspectRatio;
                scaleFactorY = scaleFactorY * mSrcAspectRatio;
            }
        }
        // Applies the flips and the view aspect last, because the quad's vertices are in ±1 units.
        Matrix.scaleM(this.mFaceTransformMatrix, 0, scaleFactorX * this.mFlipHorizontal * this.mViewAspectRatioX, scaleFactorY * this.mFlipVertical * this.mViewAspectRatioY, 1.0f);
    }

    /**
     * Deletes every helper GL object whose name is positive and marks it -1. A repeated release
     * then does nothing, and the next prepare recreates the mask, edge and shadow textures. Both
     * shadow texture names are deleted in one call.
     */
    @Override
    public void release() {
        super.release();
        if (this.m_OffScrFBO[0] > 0) {
            GLES20.glDeleteFramebuffers(1, this.m_OffScrFBO, 0);
            this.m_OffScrFBO[0] = -1;
        }
        if (this.m_BrushTexture[0] > 0) {
            GLES20.glDeleteTextures(1, this.m_BrushTexture, 0);
            this.m_BrushTexture[0] = -1;
        }
        if (this.m_SrcTexture[0] > 0) {
            GLES20.glDeleteTextures(1, this.m_SrcTexture, 0);
            this.m_SrcTexture[0] = -1;
        }
        if (this.m_MaskTexture[0] > 0) {
            GLES20.glDeleteTextures(1, this.m_MaskTexture, 0);
            this.m_MaskTexture[0] = -1;
        }
        if (this.m_EdgeTexture[0] > 0) {
            GLES20.glDeleteTextures(1, this.m_EdgeTexture, 0);
            this.m_EdgeTexture[0] = -1;
        }
        if (this.m_ShadowTexture[0] > 0) {
            GLES20.glDeleteTextures(2, this.m_ShadowTexture, 0);
            this.m_ShadowTexture[0] = -1;
        }
        if (this.mConvertProgramObject > 0) {
            GLES20.glDeleteProgram(this.mConvertProgramObject);
            this.mConvertProgramObject = -1;
        }
        if (this.mMaskProgramObject > 0) {
            GLES20.glDeleteProgram(this.mMaskProgramObject);
            this.mMaskProgramObject = -1;
        }
        if (this.mEdgeProgramObject > 0) {
            GLES20.glDeleteProgram(this.mEdgeProgramObject);
            this.mEdgeProgramObject = -1;
        }
        if (this.mBorderProgramObject > 0) {
            GLES20.glDeleteProgram(this.mBorderProgramObject);
            this.mBorderProgramObject = -1;
        }
        if (this.mBlurProgramObject > 0) {
            GLES20.glDeleteProgram(this.mBlurProgramObject);
            this.mBlurProgramObject = -1;
        }
    }

    /**
     * Formats and logs only when DEBUG_MSG is true; with the constant false, no string is built.
     */
    private void debugMsg(String msg, Object... args) {
        if (DEBUG_MSG) {
            Log.d(TAG, String.format(msg, args));
        }
    }
}

/*
 * Stretches the picture vertically around a horizontal line. It samples through a distortion mask,
 * a texture one texel wide with one texel per view row, each holding a vertical offset. prepare()
 * reads the degree, size, inverse and Y-offset parameters and rebuilds the mask only when one of
 * them changed. init() prepares the mask's texture coordinates and the sine and cosine of the
 * orientation angle. drawRenderObj() binds the mask on texture unit 3 together with those values
 * before drawing the shapes.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.BoolParam;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

public class VStretch extends EffectRenderer {

    private static final String DEBUG_TAG = "VStretch";
    private static final boolean ENABLE_DEBUG_LOG = false;

    /**
     * Builds one cropped and rotated shape. Degree and size start at -1 so the first prepare()
     * sees a change unless the parameters hold those values.
     */
    public VStretch(Map<String, Object> data) {
        super(data);

        GLShape shape = new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .setRotation(mGLFX.getParameter("rotateAngleX"), mGLFX.getParameter("rotateAngleY"), mGLFX.getParameter("rotateAngleZ"))
                .build();
        mGLShapeList.add(shape);

        mDegree = -1f;
        mSize = -1f;
        mCenterY = 0.5f;
        mInverse = false;
    }

    /**
     * One-element arrays so initFBO and releaseFBOBuffer can write the texture and framebuffer IDs
     * back; each is -1 until initAllFBO() runs.
     */
    private final int[] mDistortionFBTexID = {-1};
    private final int[] mDistortionFBObj = {-1};

    /**
     * The parameter values the current mask was built from; prepare() compares against them.
     */
    public float mDegree;
    public float mSize;
    public float mCenterY;
    public boolean mInverse;

    /**
     * Direct, native-order buffer of four vertices with two coordinates each, as
     * glVertexAttribPointer reads from a direct buffer; init() rebuilds it.
     */
    public FloatBuffer mDisTexCoordsBuf = null;
    public float mDisVecRotateSin;
    public float mDisVecRotateCos;

    /**
     * Fills one RGBA texel per row. Bytes 2 and 3 hold a 16-bit offset as high and low byte, with
     * 32768 meaning no shift, and bytes 0 and 1 stay zero. Rows farther than a = h * mSize from
     * the centre row ch get 32768. Inside the band the offset is the gap between the linear and
     * the curved mapping, negated below the centre. logM makes both mappings meet at 0 and at a,
     * so the offset falls to zero at the band edge without a jump.
     */
    private void updateDistortionmask() {
        int bPixel = mViewHeight;
        byte textureData[] = new byte[bPixel * 4];

        float m = mDegree;
        float invM = 1.0f / m;
        int ch = (int) (mViewHeight * mCenterY);
        // h is the distance from ch to the farther edge. For example, height 100 and mCenterY 0.3
        // give ch 30 and h 70, so with mSize 1 the band covers every row.
        float h = (ch < (mViewHeight / 2)) ? (mViewHeight - ch) : ch;
        float a = h * mSize;
        float logM = a / (float) Math.log(m * a + 1.0f);
        float invLogM = 1.0f / logM;
        float fy = 0.0f;

        int pos = 0;
        for (int y = 0; y < mViewHeight; y++) {
            float aCoord = Math.abs(y - ch);
            if (aCoord > a) {
                textureData[pos + 2] = (byte) -128;
                textureData[pos + 3] = (byte) 0;
            } else {
                if (!mInverse) {
                    // offset between the linear and the exponential mapping
                    fy = (aCoord - ((float) Math.exp(invLogM * aCoord) - 1.0f) * invM);
                } else {
                    // offset between the linear and the logarithmic mapping
                    fy = (aCoord - (float) Math.log(m * aCoord + 1.0f) * logM);
                }
                if (y > ch)
                    fy = -fy;

                // Scales the offset so one view height equals 65536. For example, height 100 and
                // fy 5 give v = 36044, stored as bytes 140 and 204. The byte casts wrap these
                // values, but GL_UNSIGNED_BYTE reads them back unchanged.
                float fv = 32768 + fy * 65536.0f / (mViewHeight);
                int v = (int) fv;
                textureData[pos + 2] = (byte) (v / 256);
                textureData[pos + 3] = (byte) (v % 256);
            }

            pos = pos + 4;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDistortionFBTexID[0]);
        // Width 1 and height bPixel match the texture initAllFBO() created, and the upload
        // replaces its whole content.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, bPixel, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(textureData));
    }

    @Override
    public void init(Map<String, Object> data) {
        super.init(data);

        EffectParam orientationParam = mGLFX.getParameter("orientationAngle");
        float orientationAngle = 0;
        if (orientationParam != null) {
            orientationAngle = ((FloatParam) orientationParam).getValue();
        }

        float[] disTextCoords = null;

        // The angle must be exactly 0, 90, 180 or 270, as only these assign coordinates and the
        // buffer below is sized from the array. Each set rotates the mask lookup to match the
        // frame orientation.
        if (orientationAngle == 0) {
            disTextCoords = new float[]{
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f};
        } else if (orientationAngle == 90) {
            disTextCoords = new float[]{
                    0.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 1.0f,
                    1.0f, 0.0f};
        } else if (orientationAngle == 180) {
            disTextCoords = new float[]{
                    0.0f, 1.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f};
        } else if (orientationAngle == 270) {
            disTextCoords = new float[]{
                    1.0f, 0.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    0.0f, 1.0f};
        }
        if (mDisTexCoordsBuf != null) {
            mDisTexCoordsBuf.clear();
        }
        // Four bytes per float, so eight floats take 32 bytes; position(0) makes GL read from the
        // first coordinate.
        mDisTexCoordsBuf = ByteBuffer.allocateDirect(disTextCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mDisTexCoordsBuf.put(disTextCoords).position(0);

        // Converts degrees to radians; for example, 90 gives pi/2, so sin is 1 and cos is 0.
        float rot = orientationAngle / 180.0f * (float) Math.PI;
        mDisVecRotateSin = (float) Math.sin(rot);
        mDisVecRotateCos = (float) Math.cos(rot);
    }

    @Override
    public void prepare(Map<String, Object> data) {
        super.prepare(data);

        // These are read on every frame, but the mask is rebuilt only on a change, since the
        // rebuild walks every row and re-uploads the texture.
        float paramDegree = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Degree_Name")).getValue();
        float paramSize = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Size_Name")).getValue();
        boolean paramInverse = ((BoolParam) mGLFX.getParameter("IDS_Vi_Param_Inverse_Name")).getValue();
        float paramYOffset = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_YOffset_Name")).getValue();
        if (mDegree != paramDegree || mSize != paramSize || mCenterY != paramYOffset || mInverse != paramInverse) {
            mDegree = paramDegree;
            mSize = paramSize;
            mCenterY = paramYOffset;
            mInverse = paramInverse;
            updateDistortionmask();
        }
    }

    @Override
    public void initAllFBO() {
        super.initAllFBO();
        // One column of mViewHeight texels, the size updateDistortionmask() uploads.
        initFBO(mDistortionFBObj, mDistortionFBTexID, 1, mViewHeight);
        // The new texture is empty, so the next prepare() must see a change and fill it.
        mDegree = -1f;
        mSize = -1f;
    }

    @Override
    public void releaseAllFBO() {
        super.releaseAllFBO();
        releaseFBOBuffer(mDistortionFBObj, mDistortionFBTexID);
    }

    @Override
    public void drawRenderObj(Map<String, Object> data) {
        boolean renderToFBO = (Boolean) data.get("renderToFBO");
        String oesNameList[] = (String[]) data.get("oesNameList");
        int oesTexIDList[] = (int[]) data.get("oesTexIDList");
        String fboNameList[] = (String[]) data.get("fboNameList");
        int fboTexIDList[] = (int[]) data.get("fboTexIDList");
        float pMatrix[] = (float[]) data.get("projectionMatrix");
        float vMatrix[] = (float[]) data.get("viewMatrix");
        String renderMode = (String) data.get("renderMode");
        int handler;

        if (mProgramObject != -1) {
            // The FBO is cleared to opaque black so only the shapes drawn in this pass remain.
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }

            RenderThread.setState(0);

            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
            for (int j = 0; j < oesNameList.length && j < oesTexIDList.length; j++) {
                attachOESTex(mProgramObject, oesNameList[j], oesTexIDList[j]);
            }
            for (int j = 0; j < fboNameList.length && j < fboTexIDList.length; j++) {
                attach2DTex(mProgramObject, fboNameList[j], fboTexIDList[j]);
            }

            // Projection Matrix
            handler = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(handler, 1, false, pMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // View Matrix
            handler = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(handler, 1, false, vMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // Distortion Mask
            handler = GLES20.glGetUniformLocation(mProgramObject, "u_distortionMask");
            RenderThread.checkGlError("glGetUniformLocation");
            // The sampler is given unit index 3, which must match the unit activated here.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDistortionFBTexID[0]);
            GLES20.glUniform1i(handler, 3);
            RenderThread.checkGlError("glUniform1f");

            // Distortion texture coordinates
            handler = GLES20.glGetAttribLocation(mProgramObject, "a_texDisCoords");
            GLES20.glVertexAttribPointer(handler, 2, GLES20.GL_FLOAT, false, 0, mDisTexCoordsBuf);
            GLES20.glEnableVertexAttribArray(handler);

            handler = GLES20.glGetUniformLocation(mProgramObject, "u_VecRotateSin");
            GLES20.glUniform1f(handler, mDisVecRotateSin);

            handler = GLES20.glGetUniformLocation(mProgramObject, "u_VecRotateCos");
            GLES20.glUniform1f(handler, mDisVecRotateCos);

            // Set Blend
            GLES20.glDisable(GLES20.GL_BLEND);

            // Blending stays off while the shapes draw so they replace the target pixels, then it
            // is turned back on for later renderers.
            for (GLShape shape : mGLShapeList) {
                shape.draw(mProgramObject, renderToFBO);
                RenderThread.checkGlError("draw shape:");
            }

            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }


    public static void debugLog(String format, Object... args) {
    }
}

/*
 * Renders one cropped and rotated quad through the effect's shader program, into this renderer's
 * own framebuffer or the primary framebuffer, and can ask a callback to save a snapshot of the
 * result. The constructor builds the quad from the effect's crop and rotation parameters.
 * drawRenderObj reads textures, matrices and render mode from the env map, then binds target,
 * program, parameter binders, textures and matrices in that order before drawing. Blending is
 * saved, turned off for the draw and restored at the end, and the "snapshot" flag is cleared once
 * the callback has been called, so each request yields one capture.
 */
package gl.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.effect2.BoolParam;
import app.effect2.ParamBinder;
import app.effect2.ParamSelection;

import java.util.Map;

public class CropRotateRenderHandler extends EffectRenderer
{
    public CropRotateRenderHandler(Map<String, Object> env) {
        super(env);
        // Only one shape is added, so index 0 of mGLShapeList is the crop/rotate quad that
        // drawRenderObj draws.
        mGLShapeList.add((new GLShape.ShapeBuilder()).setCrop(mGLFX.getParameter("cropLeft"),
                                mGLFX.getParameter("cropTop"),
                                mGLFX.getParameter("cropWidth"),
                                mGLFX.getParameter("cropHeight"))
                            .setRotation(mGLFX.getParameter("rotateAngleX"),
                                        mGLFX.getParameter("rotateAngleY"),
                                        mGLFX.getParameter("rotateAngleZ"))
                            .build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> env) {
        // Every env value is cast without a check: a missing "renderToFBO" fails on unboxing, and
        // a missing "renderMode" fails at the equals call below.
        boolean renderToFBO = (boolean)env.get("renderToFBO");
        String oesNameList[] = (String[])env.get("oesNameList");
        int oesTexIDList[] = (int[])env.get("oesTexIDList");
        String fboNameList[] = (String[])env.get("fboNameList");
        int fboTexIDList[] = (int[])env.get("fboTexIDList");
        float[] projectionMatrix = (float[])env.get("projectionMatrix");
        float[] viewMatrix = (float[])env.get("viewMatrix");
        String renderMode = (String)env.get("renderMode");

        // -1 marks a program that was never created; the method then returns before binding any
        // framebuffer.
        if (mProgramObject == -1)
            return;

        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            //draw effect to mOutFBTexID
            debugMessage("drawRenderObj, RENDER_TO_FBO, bindFrameBuffer(%d, %d)", mOutFBObj[0], mOutFBTexID[0]);
            // The output texture is cleared to opaque black so that nothing from an earlier frame
            // shows outside the crop.
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            //draw effect to mPrimaryFramebuffer
            debugMessage("drawRenderObj, RENDER_TO_SCREEN, bindPrimaryFramebuffer(%d)", mPrimaryFramebuffer[0]);
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:" + 0);
        } else {
            // Any other mode leaves the currently bound framebuffer in place and draws into it.
            debugMessage("drawRenderObj, RENDER_TO_PARENT(?)");
        }

        RenderThread.setState(0);
        GLES20.glUseProgram(mProgramObject);
        RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        // Blending is turned off so the quad overwrites the target; the saved state is put back at
        // the end of the method.
        boolean prevEnableStatus = GLES20.glIsEnabled(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_BLEND);

        // The binders upload their parameter values to the program, so this loop must run after
        // glUseProgram.
        for (ParamBinder handler : mHandlerMap.keySet()) {
            handler.bind(mProgramObject);
            RenderThread.checkGlError("Handler doWork");
        }

        // Names and IDs pair by index and the loop stops at the shorter array, e.g. three names
        // and two IDs attach two textures.
        for(int i=0; i<oesNameList.length && i<oesTexIDList.length; i++) {
            debugMessage("drawRenderObj, attachOESTex %d, name %s, id %d", i, oesNameList[i], oesTexIDList[i]);
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }
        for(int i=0; i<fboNameList.length && i<fboTexIDList.length; i++) {
            debugMessage("drawRenderObj, attach2DTex %d, name %s, id %d", i, fboNameList[i], fboTexIDList[i]);
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
        }
        debugMessage("drawRenderObj, viewSize (%d, %d)", mViewWidth, mViewHeight);

        int handleProjMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleProjMatrix, 1, false, projectionMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        int handleViewMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        RenderThread.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(handleViewMatrix, 1, false, viewMatrix, 0);
        RenderThread.checkGlError("glUniformMatrix4fv");

        for (int i = 0; i < mGLShapeList.size(); i++) {
            // Indexes beyond the enable list are always drawn; only a shape with an entry marked
            // disabled is skipped.
            if (i < mGLShapeEnableList.size() && !isShapeEnabled(i)) continue;
            GLShape shape = mGLShapeList.get(i);
            debugMessage("drawRenderObj, draw shape %s", shape);
            shape.draw(mProgramObject, renderToFBO);
            RenderThread.checkGlError("draw shape:");
        }
        //check if need to take snapshot
        String filepath = null;

        String formatString = null;
        // PNG is the default; when a "format" parameter exists, any option other than "PNG"
        // (ignoring case) selects JPEG, e.g. "png" gives PNG and "webp" gives JPEG.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        boolean doSnapshot = false;
        BoolParam param = (BoolParam) mGLFX.getParameter("snapshot");
        if (param != null) {
            doSnapshot = param.getValue();
            debugMessage("drawRenderObj, GLFX %s, snapshot %b", mGLFX, doSnapshot);
        }
        ParamSelection paramFilePath = (ParamSelection) mGLFX.getParameter("filepath");
        if (paramFilePath != null) {
            filepath = paramFilePath.getSelectedOption();
            debugMessage("drawRenderObj, GLFX %s, filepath %s", mGLFX, filepath);
        }
        ParamSelection paramFormat = (ParamSelection) mGLFX.getParameter("format");
        if (paramFormat != null) {
            formatString = paramFormat.getSelectedOption();
            debugMessage("drawRenderObj, GLFX %s, format %s", mGLFX, formatString);
            format = (formatString.equalsIgnoreCase("PNG"))? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        }
        debugMessage("drawRenderObj, GLFX %s, doSnapshot %b, filepath \"%s\"", mGLFX, doSnapshot, filepath);
        // The capture is requested after the shapes are drawn, so it sees this frame. Without a
        // filepath or callback the flag stays set and is tried again on the next frame.
        if (doSnapshot && filepath != null && mRendererCallback != null) {
            debugMessage("drawRenderObj, call RendererCallback.onSnapShot()");
            mRendererCallback.onSnapShot(format, filepath, mViewWidth, mViewHeight);
            param.setValue(false);
        }

        if (prevEnableStatus)
            GLES20.glEnable(GLES20.GL_BLEND);
    }

    /**
     * Empty, so debug output is discarded, but callers still build their arguments.
     */
    public final void debugMessage(String format, Object... args) {
    }
}

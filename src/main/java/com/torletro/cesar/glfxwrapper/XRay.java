/*
 * Renders a single cropped, rotated quad with a shader program. The shader is fed textures, camera
 * matrices and a strength value taken from an integer effect parameter. The constructor builds the
 * quad from the crop and rotation parameters. drawRenderObj then picks a target framebuffer from
 * the per-frame map, activates the program and lets every registered ParamBinder upload its
 * values. It then attaches the textures and uniforms and draws, with blending switched off only
 * for the draw itself.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import app.effect2.IntParam;
import app.effect2.ParamBinder;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class XRay extends EffectRenderer {
    public XRay(Map<String, Object> map) {
        super(map);
        this.mGLShapeList.add(new GLShape.ShapeBuilder().setCrop(this.mGLFX.getParameter("cropLeft"), this.mGLFX.getParameter("cropTop"), this.mGLFX.getParameter("cropWidth"), this.mGLFX.getParameter("cropHeight")).setRotation(this.mGLFX.getParameter("rotateAngleX"), this.mGLFX.getParameter("rotateAngleY"), this.mGLFX.getParameter("rotateAngleZ")).build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> map) {
        // renderToFBO is unboxed, so a missing key throws NullPointerException. The arrays and
        // renderMode are also dereferenced once the program check passes.
        boolean renderToFBO = ((Boolean) map.get("renderToFBO")).booleanValue();
        String[] oesNameList = (String[]) map.get("oesNameList");
        int[] oesTexIDList = (int[]) map.get("oesTexIDList");
        String[] fboNameList = (String[]) map.get("fboNameList");
        int[] fboTexIDList = (int[]) map.get("fboTexIDList");
        float[] projectionMatrix = (float[]) map.get("projectionMatrix");
        float[] viewMatrix = (float[]) map.get("viewMatrix");
        String renderMode = (String) map.get("renderMode");
        // Degree is stored in the 0..255 range; normalize it to 0..1
        float degree = ((IntParam) this.mGLFX.getParameter("IDS_Vi_Param_Degree_Name")).getValue() / 255.0f;
        // Maps degree 0..1 onto 1..-1. A parameter of 0 gives degree 0 and invDegree 1, 128 gives
        // about 0.502 and -0.004, and 255 gives 1.0 and -1.0.
        float invDegree = 1.0f - (degree * 2.0f);
        // Nothing is bound, cleared or drawn while the program object is -1.
        if (this.mProgramObject != -1) {
            // FBO mode draws into this renderer's output texture after clearing it to opaque
            // black. Screen mode targets the primary framebuffer without clearing. Any other mode
            // keeps whichever framebuffer is already bound.
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }
            RenderThread.setState(0);
            GLES20.glUseProgram(this.mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", this.mProgramObject);
            for (ParamBinder paramBinder : this.mHandlerMap.keySet()) {
                paramBinder.bind(this.mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            // Name/ID pairs are matched by index, and the loop stops at the shorter array, so any
            // surplus entries in either array are ignored.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(this.mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(this.mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
            int pMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pMatrixLoc, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            int vMatrixLoc = GLES20.glGetUniformLocation(this.mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vMatrixLoc, 1, false, viewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");
            // These two locations are not error-checked. In OpenGL ES a name missing from the
            // shader yields -1, and uploads to location -1 are silently ignored.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(this.mProgramObject, "u_Degree"), degree);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(this.mProgramObject, "u_InvDegree"), invDegree);
            GLES20.glDisable(GLES20.GL_BLEND);
            for (GLShape quadShape : this.mGLShapeList) {
                quadShape.draw(this.mProgramObject, renderToFBO);
                RenderThread.checkGlError("draw shape:");
            }
            // Blending is re-enabled unconditionally, so it ends up on even if it was off before
            // this call.
            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }
}

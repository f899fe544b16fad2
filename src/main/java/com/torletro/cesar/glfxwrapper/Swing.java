/*
 * Rotates the picture about one edge, over a solid background colour, easing in near the clip's
 * start and out near its end. The constructor builds one cropped, rotated GLShape. Each call to
 * prepare reads the effect parameters, sets the clear colour fields, derives the current angle
 * from the clip timing, and applies a hinge matrix to that first shape. drawRenderObj then clears
 * with that colour, binds the program, parameter binders, textures and camera matrices, and draws.
 * prepare has to run before drawRenderObj for a frame to use the current colour and matrix.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.effect2.ColorParam;
import app.effect2.FloatParam;
import app.effect2.ParamBinder;
import app.effect2.ParamSelection;
import gl.render.EffectRenderer;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.RenderThread;

import java.util.Map;

public class Swing extends EffectRenderer
{
    /**
     * Model transform rebuilt from identity on each prepare call and handed to the first shape, so
     * rotations never build up from one frame to the next.
     */
    public float[] mModelMatrix = new float[16];

    /**
     * Clear colour components in the 0..1 range, set in prepare from the 0-255 background colour
     * parameter and read by drawRenderObj.
     */
    private float mRed, mGreen, mBlue, mAlpha;

    public Swing(Map<String, Object> glFXParams)
    {
        super(glFXParams);

        // Crop and rotation come straight from the effect's crop and rotate parameters; prepare
        // relies on this shape being element 0 of mGLShapeList.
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
    }

    @Override
    public void drawRenderObj(Map<String, Object> drawParams) {
        // All eight entries are cast without checks, so each key must be present with the expected
        // type; a missing renderToFBO unboxes null and throws.
        boolean isRenderToFBO       = (Boolean)drawParams.get("renderToFBO");
        String[] oesNameList        = (String[]) drawParams.get("oesNameList");
        int[] oesTexIDList          = (int[]) drawParams.get("oesTexIDList");
        String[] fboNameList        = (String[]) drawParams.get("fboNameList");
        int[] fboTexIDList          = (int[]) drawParams.get("fboTexIDList");
        float[] projectionMatrix    = (float[])drawParams.get("projectionMatrix");
        float[] viewMatrix          = (float[])drawParams.get("viewMatrix");
        String renderMode           = (String)drawParams.get("renderMode");
        
        // A program handle of -1 means no program exists, and the whole draw is skipped.
        if (mProgramObject != -1) {
            // Render to FBO
            if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
                // Both render targets are cleared to the background colour, so any area the
                // rotated shape leaves uncovered shows that colour; a renderMode matching neither
                // target binds and clears nothing.
                bindFrameBuffer(mOutFBObj, mOutFBTexID);

                GLES20.glClearColor(mRed, mGreen, mBlue, mAlpha);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            // Render to screen
            else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
                
                GLES20.glClearColor(mRed, mGreen, mBlue, mAlpha);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            
            RenderThread.setState(0); // to initial OpenGL ES 2.0 state
            
            //******************** Bind GLFilter ********************
            
            GLES20.glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);
            
            // Bind handler to parameters
            for (ParamBinder paramBinder : mHandlerMap.keySet()) {
                paramBinder.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }
            
            // Names and texture IDs are paired by index; if the arrays differ in length, the extra
            // entries in the longer one are ignored.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; ++i) {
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
            
            // Blending is off only for the shape draw and is turned back on afterwards, so this
            // method returns with GL_BLEND enabled whatever it was before.
            GLES20.glDisable(GLES20.GL_BLEND);
            
            for (GLShape AShape : mGLShapeList) {
                AShape.draw(mProgramObject, isRenderToFBO);
                RenderThread.checkGlError("draw shape:");
            }
            
            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }

    
    @Override
    public void prepare(Map<String, Object> prepareParams)
    {
        super.prepare(prepareParams);
        
        // The three timestamps must be present as Long and share one time unit, since they are
        // compared and subtracted directly.
        long startTime = (Long) prepareParams.get("startTime");
        long endTime = (Long) prepareParams.get("endTime");
        long timeUs = (Long)prepareParams.get("timeUs");

        // The configured angle is the peak rotation; the timing below scales it toward zero near
        // either end of the clip.
        float angle = ((FloatParam) mGLFX.getParameter("IDS_Vi_Param_Angle_Name")).getValue();

        ColorParam backgroundColor = (ColorParam) mGLFX.getParameter("IDS_Vi_Param_bColor_Name");
        // Each channel is a 0-255 value scaled to the 0..1 range glClearColor expects; for
        // example, 128 becomes about 0.502.
        mAlpha = backgroundColor.getAlpha() / 255f;
        mRed = backgroundColor.getRed() / 255f;
        mGreen = backgroundColor.getGreen() / 255f;
        mBlue = backgroundColor.getBlue() / 255f;

        // Each ramp lasts at most 2,000,000 units, or half the clip length if that is shorter.
        // Example: start 0 and end 3,000,000 give time 1,500,000. At timeUs 750,000 the angle is
        // scaled by 750,000/1,500,000 to half. Between the two ramps it stays at full. At
        // 2,700,000 it is scaled by 300,000/1,500,000.
        long time = 2000000L;

        time = Math.min(time, (endTime - startTime) / 2);
        if (timeUs < startTime + time) {
            long nowTime = timeUs - startTime;
            angle = angle * nowTime / time;
        } else if (timeUs > endTime - time) {
            long nowTime = endTime - timeUs;
            angle = angle * nowTime / time;
        }
        
        // A quarter-turn index: the orientation angle is divided by 89.9 and truncated, so 90
        // gives 1, 180 gives 2, 270 gives 3, and -90 gives -1, which the +4 mod 4 folds to 3.
        // Without the parameter the index stays 0.
        int orientation = 0;
        if (mGLFX.getParameter("orientationAngle") != null)
        {
            orientation = (int)(((FloatParam) mGLFX.getParameter("orientationAngle")).getValue() / 89.9f);
            orientation = (orientation + 4) % 4;
        }
        
        // The selected option index of the effect-type parameter; indexes 0 to 3 are handled
        // below, and any other value leaves the identity matrix.
        int direction = ((ParamSelection)mGLFX.getParameter("IDS_Vi_Param_EffectType_Name;Up;Dn;L;R")).getSelectedIndex();
        Matrix.setIdentityM(mModelMatrix, 0);
        
        // up
        if (direction == 0)
        {
            // Each case is translate, rotate, translate back. translateM and rotateM
            // post-multiply, so the result is a rotation about an axis through the offset point.
            // Here that axis is the line y = 1, parallel to X; points on it stay fixed while the
            // rest tilts by angle.
            if (orientation == 0) { // regular
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
            }
            // The other orientations each pick their own hinge line, axis and angle sign, so the
            // rotation follows the orientation index.
            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
            }
            if (orientation == 2) { // upside down
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
            }
            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
            }
        }
        // down
        else if (direction == 1)
        {
            // Down mirrors up: for each orientation the hinge moves to the opposite side and the
            // angle's sign flips.
            if (orientation == 0) {
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
            }
            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
            }
            if (orientation == 2) {
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
            }
            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
            }
        }
        // left
        else if (direction == 2)
        {
            // Left for orientation k matches up for orientation k+1 (mod 4). Here, orientation 0
            // hinges on x = -1 about the Y axis.
            if (orientation == 0) {
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
            }
            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
            }
            if (orientation == 2) {
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
            }
            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
            }
        }
        // right
        else if (direction == 3)
        {
            // Right mirrors left in the same way that down mirrors up: opposite hinge side,
            // flipped sign.
            if (orientation == 0) {
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
            }
            if (orientation == 1) {
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
            }
            if (orientation == 2) {
                Matrix.translateM(mModelMatrix, 0, -1, 0, 0);
                Matrix.rotateM(mModelMatrix, 0, angle, 0, 1, 0);
                Matrix.translateM(mModelMatrix, 0, 1, 0, 0);
            }
            if (orientation == 3) {
                Matrix.translateM(mModelMatrix, 0, 0, -1, 0);
                Matrix.rotateM(mModelMatrix, 0, -angle, 1, 0, 0);
                Matrix.translateM(mModelMatrix, 0, 0, 1, 0);
            }
        }
        
        // Only the first shape receives the matrix; this depends on the constructor having added
        // that shape.
        mGLShapeList.get(0).applyTransformMatrix(mModelMatrix);
    }
}

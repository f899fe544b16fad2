/*
 * Draws a motion-graphics effect by uploading the bitmap from the effect's frame renderer into a
 * texture and drawing it through one shape built from the effect's crop and rotation parameters.
 * The constructor takes the renderer from the effect, init gives it canvas settings from the view
 * size and args, initAllFBO creates the upload texture, and drawRenderObj draws each frame. In FBO
 * mode the result lands either on an input texture named u_background0 or on the handler's own
 * output texture, and getOutFBTexID reports whichever was used.
 */
package gl.render;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import anim.curve.CanvasSettings;
import anim.curve.MotionGraphicsProgram;
import anim.curve.Renderer;

import java.util.Map;

public class MotionGraphicsRenderHandler extends EffectRenderer
    implements ShapeContainer {
  public void drawRenderObj(Map<String, Object> args) {
    logFormat("drawRenderObj, at thread [" + Thread.currentThread().hashCode() + "]");
    boolean renderToFBO = (Boolean) args.get("renderToFBO");
    float[] projectionMatrix = (float[]) args.get("projectionMatrix");
    float[] viewMatrix = (float[]) args.get("viewMatrix");
    String renderMode = (String) args.get("renderMode");
    String[]oesNameList = (String[]) args.get("oesNameList");
    int[]oesTexIDList = (int[]) args.get("oesTexIDList");
    String[]fboNameList = (String[]) args.get("fboNameList");
    int[]fboTexIDList = (int[]) args.get("fboTexIDList");

    Bitmap frame = frameRenderer.getResult();
    // While the program is -1 or the renderer has no frame yet, nothing is drawn and outputTexId
    // keeps its previous value.
    if (mProgramObject != -1 && frame != null) {
			boolean isBlending = glIsEnabled(GL_BLEND);
      boolean blend = false;
      if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
        logFormat("drawRenderObj %s, RENDER_TO_FBO", this);
        boolean isFilled = false;
				//Render into the u_background0 input texture when one is given.
				for (int i = 0; i < oesNameList.length; i++) {
					// Names beyond the end of the ID list are skipped; the first name matching
					// u_background0, ignoring case, becomes the render target.
					if (i < oesTexIDList.length) {
						if (oesNameList[i].equalsIgnoreCase("u_background0")) {
							int[] tmpID = {oesTexIDList[i]};
							bindFrameBuffer(mOutFBObj, tmpID);
							isFilled = true;
              outputTexId = oesTexIDList[i];
              logFormat(
									"drawRenderObj, using input oesTexID %s as OutputFBTexID",
									oesTexIDList[i]);
							break;
						}
					}
				}
				// Checked after the OES list, so when both lists name u_background0 the FBO
				// texture is bound last and wins.
				for (int i = 0; i < fboNameList.length; i++) {
					if (i < fboTexIDList.length) {
						if (fboNameList[i].equalsIgnoreCase("u_background0")) {
							int[] tmpID = {fboTexIDList[i]};
							bindFrameBuffer(mOutFBObj, tmpID);
							isFilled = true;
              outputTexId = fboTexIDList[i];
							logFormat(
									"drawRenderObj, using input fboTexID %s as OutputFBTexID",
									fboTexIDList[i]);
							break;
						}
					}
				}
				// With no background input, the own output texture is cleared to opaque black and
				// drawn with blending off; with one, the frame is blended over it, alpha-weighted
				// for colour and additive (GL_ONE, GL_ONE) for alpha.
				if (!isFilled) {
					logFormat("drawRenderObj, using OutFBTexID %s", mOutFBTexID[0]);
					bindFrameBuffer(mOutFBObj, mOutFBTexID);
          outputTexId = mOutFBTexID[0];
					glDisable(GL_BLEND);
					glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					glClear(GL_COLOR_BUFFER_BIT);
				} else {
					glEnable(GL_BLEND);
					glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA,
							GL_ONE, GL_ONE);
				}
        blend = true;
      } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
        bindPrimaryFramebuffer();
        RenderThread.checkGlError("glBindFramebuffer:0");
      }

      RenderThread.setState(0);
      // Tell OpenGL to use this program when rendering.
      GLES20.glUseProgram(mProgramObject);
      RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d",
          mProgramObject);

      // get handle to the projection matrix
      int mPMatrixHandle = GLES20.glGetUniformLocation(
          mProgramObject, "u_PMatrix");
      RenderThread.checkGlError("glGetUniformLocation");

      // Pass the projection and view transformation to the shader
      GLES20.glUniformMatrix4fv(mPMatrixHandle, 1, false, projectionMatrix, 0);
      RenderThread.checkGlError("glUniformMatrix4fv");

      // u_VMatrix
      int mVMatrixHandler = GLES20.glGetUniformLocation(
          mProgramObject, "u_VMatrix");
      RenderThread.checkGlError("glGetUniformLocation");
      GLES20.glUniformMatrix4fv(mVMatrixHandler, 1, false, viewMatrix, 0);
      RenderThread.checkGlError("glUniformMatrix4fv");

      // texture 0
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
      // The current frame bitmap is uploaded into textureIds[0] on every draw, so that texture
      // must exist from initAllFBO before the first draw.
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,frame,0);

      attach2DTex(mProgramObject, "u_texture0", textureIds[0]);

      for (int i = 0; i < mGLShapeList.size(); i++) {
        GLShape shape = mGLShapeList.get(i);
        shape.draw(mProgramObject, renderToFBO);
        RenderThread.setState(0);
        RenderThread.checkGlError("draw shape:");
      }
      GLES20.glFlush();
			// If blending was off before, it is turned off again; otherwise it is enabled with the
			// plain alpha blend function, which is not necessarily the function set before.
			if (blend) {
				logFormat("draw, restore original blend func");
				if (!isBlending) {
					glDisable(GL_BLEND);
				} else {
					glEnable(GL_BLEND);
					glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
				}
			}
    }
    logFormat("drawRenderObj, done");
  }

  public int getOutFBTexID() {
    // Holds the texture the last FBO-mode draw rendered into; it stays 0 until such a draw, and
    // screen draws leave it unchanged.
    return outputTexId;
  }

  public int outputTexId;

  private static final String TAG = "GLRenderHandlerFxMotionGraphics";
  public final int[] textureIds = new int[]{-1};
	public final int[] frameBufferIds = new int[]{-1};

  public MotionGraphicsProgram motionFx = null;
  public Renderer frameRenderer = null;

  public MotionGraphicsRenderHandler(Map<String, Object> args) {
    super(args);
    logFormat(TAG);
    // Exactly one shape is added here, cropped and rotated from the effect's parameters.
    mGLShapeList.add(new GLShape.ShapeBuilder()
        .setCrop(
            mGLFX.getParameter("cropLeft"),
            mGLFX.getParameter("cropTop"),
            mGLFX.getParameter("cropWidth"),
            mGLFX.getParameter("cropHeight")
        )
        .setRotation(mGLFX.getParameter("rotateAngleX"),
            mGLFX.getParameter("rotateAngleY"),
            mGLFX.getParameter("rotateAngleZ"))
        .build());

    // The effect must be a MotionGraphicsProgram, otherwise construction fails with
    // ClassCastException.
    motionFx = (MotionGraphicsProgram) mGLFX;

    frameRenderer = motionFx.getEffectRenderer();
  }

  public final void logFormat(final String format, final Object...args) {
  }

  public void init(Map<String, Object> args) {
    super.init(args);
    logFormat(
         "init()");

    // The args map must contain a "frameDurationUs" entry holding a Long, which the cast unboxes.
    long frameDurationUs = (long) args.get("frameDurationUs");

    CanvasSettings canvasSettings = new CanvasSettings();
    canvasSettings.setSize(mViewWidth, mViewHeight);
    canvasSettings.setAspectRatio(mViewWidth, mViewHeight);
    // Near plane is 1000000 divided by the duration, e.g. 40000 gives 25.0; the far plane is the
    // effect's timestamp divided by 1000.
    canvasSettings.setNearPlane(1000000.0f / frameDurationUs);
    canvasSettings.setFarPlane((float) motionFx.getTimeStamp() / 1000);
    frameRenderer.setOutputProfile(canvasSettings);

  }

  public void initAllFBO() {
  	super.initAllFBO();
		logFormat(
				"initAllFBO(), Frame size %dx%d",
				mViewWidth,
				mViewHeight
		);
    // Creates the frame upload texture and its framebuffer at the current view size; releaseAllFBO
    // frees the same pair.
    initFBO(frameBufferIds, textureIds, mViewWidth, mViewHeight);
  }

	public void releaseAllFBO() {
		super.releaseAllFBO();
		releaseFBOBuffer(frameBufferIds, textureIds);
	}

  /**
   * release GLRenderer resources
   */
  public void release() {
    super.release();
  }
  
}

/*
 * Base class for effects drawn with one or more GL programs, kept in mProgramObjectList by index.
 * initProgram checks for an effect and calls the subclass's buildPrograms, which can fill the list
 * through buildPrograms(head, tail). Each pass makes a program current, binds its target, lets
 * every ParamBinder set uniforms, attaches input textures and matrices, then draws a shape:
 * renderToOutput targets the output buffer or screen, and renderTextureToOffScreenFBO targets an
 * offscreen texture, sized in init, whose ID can feed a later pass as u_texture0. release frees
 * the offscreen pair and releaseProgramObject the programs.
 */
package gl.render;

import static android.opengl.GLES20.*;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import app.effect2.EffectParam;
import app.effect2.ParamBinder;

import java.util.Iterator;
import java.util.Map;

public abstract class ProgramRenderHandler extends EffectRenderer {
  public static final int INVALID_TEXTURE_ID = -1;
	private static final boolean DEBUG_LOG = false;
	private static final String TAG = "i";

	/**
	 * Starts as the shared GLShape.INSTANCE and is replaced by the constructor; init only rescales
	 * it once it is no longer that instance.
	 */
	public GLShape mPreProcessingShape = GLShape.INSTANCE;
  public float mOrientationAngle = 0.0f;
  /**
   * Stays null until buildPrograms runs and is nulled again by releaseProgramObject; every
   * programIdx passed to the pass methods indexes this array.
   */
  public int[]mProgramObjectList=null;
  /**
   * One framebuffer and texture pair shared by every offscreen pass; -1 means not yet generated.
   */
  public int[] m_OffScrFBO = new int[] {-1};
  public int[] m_OffScrTx = new int[] {-1};

	public void initProgram() {
		// Without an effect no programs are built, so mProgramObjectList stays as it was.
		if(this.mGLFX == null) {
			Log.e("GLRenderHandlerFx", "[" + TAG + "] initGLRendererObj: null GLFX");
			return;
		}

		debugMsg("initGLRendererObj: %s", this.mGLFX.getName());

    buildPrograms();
	}

  public abstract void buildPrograms();

  public static final class ShaderSource {
    public final String vertexSource;
    public final String fragmentSource;
    public final String geometrySource;
    public final String tessellationSource;

    public ShaderSource(String vertexSource, String fragment) {
      this.vertexSource = vertexSource;
      this.fragmentSource = "";
      this.geometrySource = fragment;
      this.tessellationSource = "";
    }

    public ShaderSource(String vertexSource, String fragmentSource, String geometrySource, String tessellationSource) {
      this.vertexSource = vertexSource;
      this.fragmentSource = fragmentSource;
      this.geometrySource = geometrySource;
      this.tessellationSource = tessellationSource;
    }
  }

  public final void buildPrograms(ShaderSource head, ShaderSource... tail) {
    // The array length is one plus the tail count, e.g. a head and two tail sources give programs
    // at indices 0, 1 and 2 in argument order.
    mProgramObjectList = new int[1 + tail.length];
    int idx = 0;

    int prog = buildProgram(head.vertexSource, head.fragmentSource, head.geometrySource, head.tessellationSource);
    mProgramObjectList[idx++] = prog;

    for (ShaderSource src : tail) {
      prog = buildProgram(src.vertexSource, src.fragmentSource, src.geometrySource, src.tessellationSource);
      mProgramObjectList[idx++] = prog;
    }
  }

  public ProgramRenderHandler(Map<String, Object> args) {
    super(args);
	  EffectParam left = mGLFX.getParameter("cropLeft");
	  EffectParam top = mGLFX.getParameter("cropTop");
	  EffectParam width = mGLFX.getParameter("cropWidth");
	  EffectParam height = mGLFX.getParameter("cropHeight");

	  // Crop is applied only when the effect carries crop parameters; otherwise the shape keeps
	  // its defaults but is still enabled.
	  GLShape.ShapeBuilder builder = new GLShape.ShapeBuilder().setEnabled(true);
    if(GLShape.hasCropParams(left, top, width, height)) {
	    builder.setCrop(left, top, width, height);
	  }

	  mPreProcessingShape = builder.build();
  }

	private void debugMsg(final String format, final Object... params) {
	}

  /**
   * bind offscreen FBO
   * @return  OffScreen FBO TexID
   */
  private int bindOffScreenFBO() {
    debugMsg("bindOffScreenFBO %s", this);
    // Every offscreen pass targets this single texture, so a returned ID holds only the latest
    // pass's output; the target is cleared to transparent black before drawing.
    bindFrameBuffer(m_OffScrFBO, m_OffScrTx);
    clearColor();
    RenderThread.setState(0);
    return m_OffScrTx[0];
  }

  public void bindOutputBuffer(Map<String, Object> args) {
    String renderMode = (String) args.get("renderMode");
    if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
      debugMsg( "bindOutputBuffer %s, RENDER_TO_FBO", this);
      bindFrameBuffer(mOutFBObj, mOutFBTexID);
      // Clearing is skipped only when args holds NoClearBackGround as true, which lets a pass draw
      // over what is already in the output buffer.
      Boolean noClearBackGround = false;
      if (args.containsKey("NoClearBackGround"))
        noClearBackGround = (Boolean)args.get("NoClearBackGround");
      if (!noClearBackGround.booleanValue())
        clearColor();
    } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
      debugMsg( "bindOutputBuffer %s, RENDER_TO_SCREEN", this);
      bindPrimaryFramebuffer();
      RenderThread.checkGlError("glBindFramebuffer:0");
    }
    RenderThread.setState(0);
  }

	/**
	 * clear the bound frame buffer to transparent black
	 */
	public void clearColor() {
		glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		glClear(GL_COLOR_BUFFER_BIT);
	}
  
  /**
   * delegates to rendering(Map)
   */
  public void drawRenderObj(Map<String, Object> args){
  	rendering(args);
  }

	/**
	 * draw shape with given index in list
	 * @param shapeIdx
	 * @param programIdx
	 * @param renderToFBO
	 */
  public void drawShape(int shapeIdx, int programIdx, boolean renderToFBO) {
    // Both indices must be valid, shapeIdx into mGLShapeList and programIdx into
    // mProgramObjectList, or the access throws.
    mGLShapeList.get(shapeIdx).draw(mProgramObjectList[programIdx], renderToFBO);
    RenderThread.checkGlError("draw shape:");
  }

	public void init(Map<String, Object> args) {
		super.init(args);

		// Scaling x by width over height, e.g. 1920/1080 ≈ 1.78, keeps the shape's proportions on
		// a non-square view; vertices are reset first so repeated init calls do not compound the
		// scale.
		if(mPreProcessingShape != GLShape.INSTANCE){
			/* Scale by the view's aspect ratio to preserve it */
			float mat[] = new float[16];
			Matrix.setIdentityM(mat, 0);
			Matrix.scaleM(mat, 0, mViewWidth / (float)mViewHeight, 1, 1);

			mPreProcessingShape.resetVertices();
			mPreProcessingShape.modifyVertices(mat);
		}

		// A re-init deletes the previous offscreen pair before generating a new one at the current
		// view size.
		if (m_OffScrFBO[0] > 0) {
			glDeleteTextures(1, m_OffScrTx, 0);
			glDeleteFramebuffers(1, m_OffScrFBO, 0);
		}
		glGenFramebuffers(1, m_OffScrFBO, 0);
    glGenTextures(1, m_OffScrTx, 0);
		glBindTexture(GL_TEXTURE_2D, m_OffScrTx[0]);
		// A null data pointer allocates mViewWidth by mViewHeight RGBA storage without filling it.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, mViewWidth, mViewHeight, 0,
				 GL_RGBA, GL_UNSIGNED_BYTE, null);

		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	}

	public abstract void rendering (Map<String, Object> args);
  
  /**
   * Let every parameter binder bind its values to the program
   * @param idx index of the program
   */
  public void passParametersToProgram(int idx) {
    // Each key of mHandlerMap binds its values to the chosen program; the map's values are not
    // used here.
    Iterator<ParamBinder> iterator = mHandlerMap.keySet().iterator();
    while (iterator.hasNext()) {
      ParamBinder handler = iterator.next();
      handler.bind(mProgramObjectList[idx]);
      RenderThread.checkGlError("Handler doWork");
    }
  }

  public void passOESTexturesToProgram(int idx, String[] nameArrays, int[] idArrays) {
    // attach the oes textures
    for (int i = 0; i < nameArrays.length; i++) {
      // Names and IDs are paired by index; names past the end of the ID array are skipped, e.g.
      // three names and two IDs attach only the first two.
      if (i < idArrays.length) {
        attachOESTex(mProgramObjectList[idx], nameArrays[i], idArrays[i]);
      }
    }
  }

  public void pass2DTexturesToProgram(int idx, String[] nameArrays, int[] idArrays) {
    // attach the fbo textures
    for (int i = 0; i < nameArrays.length; i++) {
      // Same pairing as for OES textures, but attached as 2D textures.
      if (i < idArrays.length) {
        attach2DTex(mProgramObjectList[idx], nameArrays[i], idArrays[i]);
      }
    }
  }

  public void passProjectionMatrixToProgram(int idx, float[] pMatrix) {
    int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObjectList[idx], "u_PMatrix");
    RenderThread.checkGlError("glGetUniformLocation");

    // Pass the projection and view transformation to the shader
    GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, pMatrix, 0);
    RenderThread.checkGlError("glUniformMatrix4fv");
  }

  public void passViewingMatrixToProgram(int idx, float[] vMatrix) {
    int mVMatrixHandler = GLES20.glGetUniformLocation(mProgramObjectList[idx], "u_VMatrix");
    RenderThread.checkGlError("glGetUniformLocation");

    GLES20.glUniformMatrix4fv(mVMatrixHandler, 1, false, vMatrix, 0);
    RenderThread.checkGlError("glUniformMatrix4fv");
  }

  /**
   * Draws a shape with the given program into the output buffer.
   * @param args render arguments
   * @param shapeIdx
   * @param programIdx
   * @param inputTexId texture bound as u_texture0, or INVALID_TEXTURE_ID to use the input texture lists
   */
  public void renderToOutput(Map<String, Object> args, int shapeIdx, int programIdx, int inputTexId) {
    debugMsg("renderToOutput %s", this);

    // Returns without drawing when the program was not built (-1), there are no shapes, or
    // shapeIdx is past the end of the list.
    if ((mProgramObjectList[programIdx] == -1) || mGLShapeList.isEmpty() || (shapeIdx >= mGLShapeList.size())) return;

    // Tell OpenGL to use this program when rendering.
    GLES20.glUseProgram(mProgramObjectList[programIdx]);
    RenderThread.checkGlError( "glUseProgram: obj.getProgramObject=%d", mProgramObjectList[programIdx]);

    // The program is made current before the output buffer is bound, and uniforms and textures are
    // set after both.
    bindOutputBuffer(args);
    passParametersToProgram(programIdx);

    // An explicit input texture replaces both input lists, so OES and FBO inputs from args are not
    // attached in that case.
    if (inputTexId != INVALID_TEXTURE_ID) {
      pass2DTexturesToProgram(programIdx, new String[]{"u_texture0"}, new int[]{inputTexId});
    } else {
      String[] oesNameList = (String[]) args.get("oesNameList");
      int[] oesTexIDList = (int[]) args.get("oesTexIDList");
      passOESTexturesToProgram(programIdx, oesNameList, oesTexIDList);
      pass2DTexturesToProgram(programIdx, (String[]) args.get("fboNameList"), (int[]) args.get("fboTexIDList"));
    }
    passProjectionMatrixToProgram(programIdx, (float[]) args.get("projectionMatrix"));
    passViewingMatrixToProgram(programIdx, (float[]) args.get("viewMatrix"));

    // The renderToFBO entry must be present in args, since the Boolean is unboxed.
    drawShape(shapeIdx, programIdx, (Boolean) args.get("renderToFBO"));
  }

  public void rendering(Map<String, Object> args, int shapeIdx, int programIdx) {
    // Draws with the input textures from args, as INVALID_TEXTURE_ID selects the list branch.
    renderToOutput(args, shapeIdx, programIdx, INVALID_TEXTURE_ID);
  }
  
  
  public int renderTextureToOffScreenFBO(Map<String, Object> args,
      GLShape shape, int programIdx,int texID) {
    int texture = -1;
    // Returns -1 without drawing when the program was not built, the shape list is empty, or no
    // shape is given; the shape need not be in mGLShapeList.
    if (mProgramObjectList[programIdx] == -1 || mGLShapeList.isEmpty()
        || shape == null)
      return texture;

    // Tell OpenGL to use this program when rendering.
    GLES20.glUseProgram(mProgramObjectList[programIdx]);
    RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d",
        mProgramObjectList[programIdx]);
    // The pass draws into the offscreen texture, which is returned. When texID is not -1, it is
    // bound as u_texture0, and the input lists are used only for -1.
    texture = bindOffScreenFBO();

    passParametersToProgram(programIdx);

    if (texID!=-1) {
      // attach the input texture.
      pass2DTexturesToProgram(programIdx, new String[]{"u_texture0"}, new int[]{texID});
    } else {
      String[] oesNameList = (String[]) args.get("oesNameList");
      int[] oesTexIDList = (int[]) args.get("oesTexIDList");

      String[] fboNameList = (String[]) args.get("fboNameList");
      int[] fboTexIDList = (int[]) args.get("fboTexIDList");

      passOESTexturesToProgram(programIdx, oesNameList, oesTexIDList);
      pass2DTexturesToProgram(programIdx, fboNameList, fboTexIDList);
    }
    passProjectionMatrixToProgram(programIdx, (float[]) args.get("projectionMatrix"));
    // Offscreen passes use RenderThread.defaultViewMatrix rather than the viewMatrix in args, and always
    // draw with renderToFBO true.
    passViewingMatrixToProgram(programIdx, RenderThread.defaultViewMatrix);

    shape.draw(mProgramObjectList[programIdx], true);

    RenderThread.checkGlError("draw shape:");
    return texture;
  }

  public int renderTextureToOffScreenFBO(Map<String, Object> args,
      GLShape shape, int programIdx) {
    int texture = -1;
    debugMsg("renderTextureToOffScreenFBO %s",this);
    if (mProgramObjectList[programIdx] == -1 || mGLShapeList.isEmpty()
        || shape == null)
      return texture;

    // Tell OpenGL to use this program when rendering.
    GLES20.glUseProgram(mProgramObjectList[programIdx]);
    RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d",
        mProgramObjectList[programIdx]);

    // Same pass as the four-argument overload called with texID -1: all input textures come from
    // args.
    texture = bindOffScreenFBO();

    passParametersToProgram(programIdx);

    // attach the input oes textures
    String[] oesNameList = (String[]) args.get("oesNameList");
    int[] oesTexIDList = (int[]) args.get("oesTexIDList");

    String[] fboNameList = (String[]) args.get("fboNameList");
    int[] fboTexIDList = (int[]) args.get("fboTexIDList");

    passOESTexturesToProgram(programIdx, oesNameList, oesTexIDList);
    pass2DTexturesToProgram(programIdx, fboNameList, fboTexIDList);
    passProjectionMatrixToProgram(programIdx, (float[]) args.get("projectionMatrix"));
    passViewingMatrixToProgram(programIdx, RenderThread.defaultViewMatrix);

    shape.draw(mProgramObjectList[programIdx], true);

    RenderThread.checkGlError("draw shape:");
    return texture;
  }

  public void releaseProgramObject() {
    // Calling again after release does nothing, because the list is nulled at the end.
    if (mProgramObjectList == null)
      return;
    for (int programObject : mProgramObjectList) {
      // Entries of 0 are skipped, as 0 is not a program name.
      if (programObject == 0) continue;
      debugMsg("releaseResource: ProgramObject=%d", programObject);
      GLES20.glDeleteProgram(programObject);
    }
    mProgramObjectList = null;
  }

  public void release() {
    super.release();
    // Resetting both IDs to -1 after deletion keeps a second release from deleting them again.
    if (m_OffScrFBO[0] > 0) { // Has the offscreen buffer been generated?
      // delete the offscreen texture
      GLES20.glDeleteTextures(1, m_OffScrTx, 0);
      m_OffScrTx[0] = -1;

      // delete offscreen frame buffer
      GLES20.glDeleteFramebuffers(1, m_OffScrFBO, 0);
      m_OffScrFBO[0] = -1;
    }
  }
}

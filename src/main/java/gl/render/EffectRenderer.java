/*
 * Runs one Effect as an OpenGL ES 2.0 shader pass. init settles the output size from the view or
 * from the effect's original size. It then creates an output framebuffer and texture, builds a
 * program from the effect's vertex.glsl and fragment.glsl, and makes a ParamBinder for each
 * uniform-mode parameter. For each frame, prepare turns the frame time into a progress value for
 * every parameter and binder. predrawRenderObj records the bound framebuffer and resizes the
 * output if the view changed, and drawRenderObj binds a target, uploads uniforms, textures and
 * matrices, and draws the enabled shapes. release frees the framebuffer, texture, program and
 * binders.
 */
package gl.render;

import static android.opengl.GLES20.*;

import android.opengl.GLES11Ext;
import android.util.Log;

import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamBinder;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EffectRenderer extends RenderHandler implements ShapeContainer{
    static final private String TAG = "e";
    public static final String TEXTURE = "texture.png";
    /**
     * When false, debugMessage builds no string at all; debugError is not gated and always logs.
     */
    private static final boolean DEBUG_MESSAGE = false;
    /**
     * Gates only the static debugLog, which tags messages with the calling thread's name rather
     * than this instance.
     */
    private static final boolean DEBUG_LOG = false;

    public final Effect mGLFX;
    /**
     * -1 means no program: initProgram builds only while it is -1, releaseProgramObject resets it,
     * and drawRenderObj does nothing while it is -1.
     */
    public int mProgramObject = -1;
    /**
     * Read only when the fragment shader is compiled, so a change after initProgram takes effect
     * only once the program is released and rebuilt.
     */
    public boolean mExternalOESTexure;

    /**
     * Keys are compared by reference, so two binders that would be equal by equals() are still
     * kept as separate entries; the value is the parameter each binder was created from.
     */
    public final Map<ParamBinder, EffectParam> mHandlerMap = new IdentityHashMap<>();
    /**
     * One-element arrays so glGenFramebuffers, glGenTextures and the delete calls can write into
     * them in place; -1 marks "not allocated".
     */
    public int[] mOutFBTexID = {-1};
    public int[] mOutFBObj = {-1};
    /**
     * Parallel to mGLShapeEnableList: addShape and clearShapeList change both lists together so
     * index i refers to the same shape in each.
     */
    public final List<GLShape> mGLShapeList = new ArrayList<>();
    public final List<Boolean> mGLShapeEnableList = new ArrayList<>();
    public int mViewWidth = 0;
    public int mViewHeight = 0;
    /**
     * Zero means no fixed target size; once positive, the target size overrides the view size for
     * the viewport, the aspect ratio and the output texture, and predrawRenderObj stops resizing.
     */
    public int mTargetWidth = 0;
    public int mTargetHeight = 0;
    public boolean mIsInitialized = false;
    public GLLog.RendererCallback mRendererCallback = null;

    /**
     * Filled by predrawRenderObj with whatever framebuffer was bound before this pass, so
     * RENDER_TO_SCREEN can return to it.
     */
    public int[] mPrimaryFramebuffer = new int[1];

    /**
     * Requires the map to hold an Effect under "mGLFX"; any other type fails the cast here, and
     * most methods dereference mGLFX.
     */
    public EffectRenderer(Map<String, Object> settings){
        mGLFX = (Effect)settings.get("mGLFX");
    }

    /**
     * Prefixes the message with this instance's hash and the effect name so output from several
     * renderers can be told apart.
     */
    private void debugError(String format, Object... args) {
        String logStr = "[" + hashCode() + " " + mGLFX.getName() + "] " + format;
        Log.e(TAG, String.format(Locale.US, logStr, args));
    }

    @Override
    public void addShape(GLShape object) {
        // A new shape starts enabled.
        mGLShapeList.add(object);
        mGLShapeEnableList.add(true);
    }

    /**
     * Binds a 2D texture to a fresh texture unit and points the named sampler uniform at that
     * unit; it must be called after glUseProgram, because glUniform1i writes to the program
     * currently in use.
     */
    public void attach2DTex(int program, String gl_name, int tex_id){
        debugMessage("attach2DTex %s, program %d, name %s, texId %d",this,program,gl_name,tex_id);
        // claim the next free texture unit
        int tex_id_t = RenderThread.getNextTextureUnit();
        RenderThread.setState(RenderThread.getNextTextureUnit() + 1);
        glActiveTexture(GL_TEXTURE0 + tex_id_t);
        RenderThread.checkGlError("glActiveTexture:");
        glBindTexture(GL_TEXTURE_2D, tex_id);
        RenderThread.checkGlError("glBindTexture:");
        int loc = glGetUniformLocation(program, gl_name);
        RenderThread.checkGlError("glGetUniformLocation");
        // The sampler uniform takes the unit index itself (0, 1, …), not GL_TEXTURE0 plus the
        // index.
        glUniform1i(loc, tex_id_t);
        RenderThread.checkGlError("glUniform1i:");
    }

    /**
     * Same steps as attach2DTex, but binds to the external OES target, which a shader samples
     * through samplerExternalOES rather than sampler2D.
     */
    public void attachOESTex(int program, String gl_name, int tex_id){
        debugMessage("attachOESTex %s, program %d, name %s, texId %d",this,program,gl_name,tex_id);
        // claim the next free texture unit
        int tex_id_t = RenderThread.getNextTextureUnit();
        RenderThread.setState(RenderThread.getNextTextureUnit() + 1);
        glActiveTexture(GL_TEXTURE0 + tex_id_t);
        RenderThread.checkGlError("glActiveTexture");
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex_id);
        RenderThread.checkGlError("glBindTexture");
        int loc = glGetUniformLocation(program, gl_name);
        RenderThread.checkGlError("glGetUniformLocation");
        glUniform1i(loc, tex_id_t);
        RenderThread.checkGlError("glUniform1i");
    }

    /**
     * Attaches the texture as colour attachment 0 on every call; initFBO only creates the objects,
     * so this is where they are joined.
     */
    public void bindFrameBuffer(final int[] fbObj_temp, final int[] FBTex_temp) {
        debugMessage("bindFrameBuffer %s, fbo %d, fboTex %d",this,fbObj_temp[0],FBTex_temp[0]);
        glBindFramebuffer(GL_FRAMEBUFFER, fbObj_temp[0]);
        RenderThread.checkGlError("glBindFramebuffer: FBObj=%d", fbObj_temp[0]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D, FBTex_temp[0], 0);
        RenderThread.checkGlError("glFramebufferTexture2D: FBTexID=%d", FBTex_temp[0]);

        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        // An incomplete framebuffer is only logged; drawing continues into it.
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            debugError("glCheckFramebufferStatus: fail");
        }
    }

    /**
     * Switches back to the framebuffer captured in predrawRenderObj, which may be a non-zero
     * framebuffer if a caller had one bound.
     */
    public void bindPrimaryFramebuffer(){
        debugMessage("bindPrimaryFramebuffer %s, %d",this,mPrimaryFramebuffer[0]);
        glBindFramebuffer(GL_FRAMEBUFFER, mPrimaryFramebuffer[0]);
    }

    /**
     * Same as the four-argument form with no constants prepended to either shader.
     */
    public final int buildProgram(final String pVertex, final String pFragment) {
        return buildProgram(pVertex, "", pFragment, "");
    }

    /**
     * Returns a linked program ID or -1. The finally block deletes both shader objects whether
     * linking succeeded or not; an attached shader is only flagged for deletion and stays in use
     * until its program is deleted.
     */
    public final int buildProgram(final String pVertex, final String pVertexConstants, final String pFragment, final String pFragConstants) {
        int vertexShader = 0, fragmentShader = 0;
        try {
            vertexShader = loadVertexShader(pVertex, pVertexConstants);
            fragmentShader = loadFragmentShader(pFragment, pFragConstants);
            final int program = linkProgram(vertexShader, fragmentShader);
            if (program == -1) {
                debugError("loadShaderAndLinkProgram: invalid ProgramObject");
                return -1;
            }
            return program;
        }
        finally {
            // loadShader reports failure as 0, and glDeleteShader ignores 0, so the >= 0 test
            // never deletes a live unrelated object.
            if (vertexShader >= 0) {
                debugMessage("releaseResource: VertexShaderObject=%d", vertexShader);
                glDeleteShader(vertexShader);
            }
            if (fragmentShader >= 0) {
                debugMessage("releaseResource: FragmentShaderObject=%d", fragmentShader);
                glDeleteShader(fragmentShader);
            }
        }
    }

    @Override
    public int[] checkAndUpdateViewPort() {
        if(mTargetWidth > 0 && mTargetHeight > 0){
            int[] viewPort = new int[4];
            glGetIntegerv(GL_VIEWPORT, viewPort, 0);
            debugMessage("checkAndUpdateViewPort(), set viewPort as 0, 0, %d, %d", mTargetWidth, mTargetHeight);
            glViewport(0, 0, mTargetWidth, mTargetHeight);
            return viewPort;
        }
        return null;
    }

    public void clearShapeList() {
        mGLShapeList.clear();
        mGLShapeEnableList.clear();
    }

    @Override
    public void drawRenderObj(final Map<String, Object> settings){
        // The "renderToFBO" flag is not used to choose the target here; it is only passed on to
        // each shape's draw as its blend argument.
        boolean blend = (Boolean)settings.get("renderToFBO");
        String[] oesNameList = (String[])settings.get("oesNameList");
        int[] oesTexIDList = (int[])settings.get("oesTexIDList");
        String[] fboNameList = (String[])settings.get("fboNameList");
        int[] fboTexIDList = (int[])settings.get("fboTexIDList");
        float[] projectionMatrix = (float[])settings.get("projectionMatrix");
        float[] modelViewMatrix = (float[])settings.get("viewMatrix");
        String renderToTarget = (String)settings.get("renderMode");

        // With no program (-1), nothing is bound, cleared or drawn.
        if (mProgramObject != -1) {
            // 1. (re)bind buffers
            if(renderToTarget.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())){
                // Its own output is cleared to opaque black first, so nothing from the previous
                // frame shows through.
                debugMessage("drawRenderObj %s, RENDER_TO_FBO, bindFrameBuffer(%d, %d)",this,mOutFBObj[0],mOutFBTexID[0]);
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                glClearColor(0, 0, 0, 1);
                glClear(GL_COLOR_BUFFER_BIT);
            }
            else if(renderToTarget.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())){
                debugMessage("drawRenderObj %s, RENDER_TO_SCREEN, bindPrimaryFramebuffer(%d)",this,mPrimaryFramebuffer[0]);
                bindPrimaryFramebuffer();
                RenderThread.checkGlError("glBindFramebuffer:0");
            }
            else{
                // Any other mode leaves the current framebuffer bound and draws into whatever the
                // caller set up.
                debugMessage("drawRenderObj %s, RENDER_TO_PARENT(?)",this);
            }

            // 2. Setup render states for drawing
            RenderThread.setState(0);
            glUseProgram(mProgramObject);
            RenderThread.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

            // 3. update parameter
            for (ParamBinder nestedHandler : mHandlerMap.keySet()) {
                // Must follow glUseProgram, since binders upload uniforms into the current
                // program.
                nestedHandler.bind(mProgramObject);
                RenderThread.checkGlError("Handler doWork");
            }

            // 4. Attach texture
            for(int i = 0; i < oesNameList.length && i < oesTexIDList.length;i++){
                // Names and IDs pair by index; extra entries in the longer array are ignored.
                // External textures take units before the 2D textures below.
                debugMessage("drawRenderObj %s, attachOESTex %d, name %s, id %d",this,i,oesNameList[i],oesTexIDList[i]);
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for(int i = 0; i < fboNameList.length && i < fboTexIDList.length;i++){
                debugMessage("drawRenderObj %s, attach2DTex %d, name %s, id %d",this,i,fboNameList[i],fboTexIDList[i]);
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }

            // 5. set matrix
            int matHandler = glGetUniformLocation(mProgramObject, "u_PMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            // A shader without u_PMatrix or u_VMatrix gets location -1, and glUniformMatrix4fv
            // silently ignores -1.
            glUniformMatrix4fv(matHandler, 1, false, projectionMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            matHandler = glGetUniformLocation(mProgramObject, "u_VMatrix");
            RenderThread.checkGlError("glGetUniformLocation");
            glUniformMatrix4fv(matHandler, 1, false, modelViewMatrix, 0);
            RenderThread.checkGlError("glUniformMatrix4fv");

            // 6. Draw the geometry
            for (int i = 0; i < mGLShapeList.size(); i++) {
                // Shapes beyond the end of the enable list are drawn, as if enabled.
                if (i < mGLShapeEnableList.size() && !isShapeEnabled(i)) continue;
                GLShape cur_obj = mGLShapeList.get(i);
                debugMessage("drawRenderObj %s, draw shape %s",this,cur_obj);
                cur_obj.draw(mProgramObject, blend);
                RenderThread.checkGlError("draw shape:");
            }
        }

    }

    @Override
    public void enableShape(int nIndex, boolean bEnable){
        // nIndex must already exist, since List.set throws for an index not yet added through
        // addShape.
        mGLShapeEnableList.set(nIndex, bEnable);
    }

    @Override
    public float getDisplayAspectRatio() {
        // Uses float division: a 1920x1080 target gives 1920/1080 ≈ 1.778; with no target and a
        // zero view height the result is Infinity or NaN, not an exception.
        if(mTargetWidth > 0 && mTargetHeight > 0){
            return ((float)mTargetWidth) / mTargetHeight;
        }
        else{
            return ((float) mViewWidth) / mViewHeight;
        }
    }

    @Override
    public int getOutFBObj() {
        return mOutFBObj[0];
    }

    @Override
    public int getOutFBTexID() {
        return mOutFBTexID[0];
    }

    public EffectParam getParameter(int idx) {
        return mGLFX.getParameter(idx);
    }

    public int getParameterSize() {
        return mGLFX.getParameterSize();
    }

    @Override
    public void init(final Map<String, Object> settings){
        // "viewWidth", "viewHeight" and "async" must all be present, since unboxing a missing
        // value throws NullPointerException.
        int vW = (Integer)settings.get("viewWidth");
        int vH = (Integer)settings.get("viewHeight");
        boolean load = (Boolean)settings.get("async");
        mViewWidth = vW;
        mViewHeight = vH;
        debugMessage("init(), view size %dx%d", vW, mViewHeight);
        int originW = 0;
        int originH = 0;
        float angle = 0;
        EffectParam oW = mGLFX.getParameter("originalWidth");
        if(oW != null){
            originW = ((IntParam)oW).getValue();
        }
        EffectParam oH = mGLFX.getParameter("originalHeight");
        if(oH != null){
            originH = ((IntParam)oH).getValue();
        }
        EffectParam rA = mGLFX.getParameter("rotateAngleZ");
        if(rA != null){
            angle = ((FloatParam)rA).getValue();
        }
        // A quarter-turn swaps the axes: originalWidth 1920, originalHeight 1080 and rotateAngleZ
        // 90 give a 1080x1920 target, which also replaces the view size.
        if(originW > 0 && originH > 0){
            debugMessage("init(), original size %dx%d", originW, originH);
            if(angle == 90 || angle == 270){
                mTargetWidth = originH;
                mTargetHeight = originW;
            }
            else{
                mTargetWidth = originW;
                mTargetHeight = originH;
            }
            debugMessage("init(), update view size from %dx%d to %dx%d", mViewWidth, mViewHeight, mTargetWidth, mTargetHeight);
            mViewWidth = mTargetWidth;
            mViewHeight = mTargetHeight;
        }
        // The framebuffer is created only after the final size is settled, so its texture gets the
        // target size.
        initAllFBO();
        initProgram();
        initHandler(load);
        mIsInitialized = true;
    }

    public void initAllFBO() {
        debugMessage("initAllFBO(), size %dx%d", mViewWidth, mViewHeight);
        initFBO(mOutFBObj, mOutFBTexID, mViewWidth, mViewHeight);
    }

    public void initFBO(final int[] fboObj_temp, final int[] FBTexID_temp, final int viewWidth, final int viewHeight) {
        // Creates objects only when both IDs are -1, so a second call is a no-op until
        // releaseFBOBuffer has reset them.
        if (FBTexID_temp[0] == -1 && fboObj_temp[0] == -1) {
            // Create Frame Buffer
            glGenFramebuffers(1, fboObj_temp, 0);
            glGenTextures(1, FBTexID_temp, 0);
            glBindTexture(GL_TEXTURE_2D, FBTexID_temp[0]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

            // This is necessary for non-power-of-two textures
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S,
                    GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T,
                    GL_CLAMP_TO_EDGE);

            // Allocates empty RGBA storage of the given size with no pixel data; the texture is
            // attached to the framebuffer later, in bindFrameBuffer.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, viewWidth, viewHeight, 0, GL_RGBA,
                    GL_UNSIGNED_BYTE, null);

            int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            if (status == GL_FRAMEBUFFER_COMPLETE) {
                debugMessage("glCheckFramebufferStatus: ok");
            }
            else {
                debugMessage("glCheckFramebufferStatus: fail");
            }
        }
    }

    public void initHandler(boolean load) {
        // A non-empty map means binders already exist; if no parameter produced a binder, the map
        // stays empty and every call scans again.
        if (!mHandlerMap.isEmpty()) {
            debugMessage("initHandler: already init");
            return;
        }

        debugMessage("initHandler:");
        for (String name : mGLFX.getParameterList()) {
            debugMessage("initHandler: key=%s", name);
            EffectParam param = mGLFX.getParameter(name);
            // Only uniform-mode parameters get a binder, and a null binding is skipped; the load
            // flag is handed to each binder as is.
            if (param.getInterpolation() == EffectParam.BindMode.UNIFORM) {
                ParamBinder handler = param.createBinding();
                if (handler != null) {
                    handler.load(load);
                    mHandlerMap.put(handler, param);
                }
            }
        }
    }


    public void initProgram(){
        // A failed build leaves -1, so the next call tries again.
        if (mProgramObject != -1) {
            debugMessage("initProgram: already init");
            return;
        }

        if (mGLFX == null) {
            debugError("initGLRendererObj: null GLFX");
            return;
        }

        // Base names only: loadVertexShader and loadFragmentShader append ".glsl" and ask the
        // effect for the source.
        String pVertexShader = "vertex";
        String pFragmentShader = "fragment";
        mProgramObject = buildProgram(pVertexShader,pFragmentShader);
    }


    @Override
    public boolean isInitialized(){
        return mIsInitialized;
    }

    public boolean isShapeEnabled(int nIndex){
        return mGLShapeEnableList.get(nIndex);
    }

    /**
     * Returns -1, never 0, on failure, matching the -1 sentinel used for mProgramObject.
     */
    public final int linkProgram(final int vshader, final int fshader) {
        final int[] status = new int[1];
        int programObject;

        // Create the program object
        programObject = glCreateProgram();

        debugMessage("linkProgram: programObject=%d", programObject);
        if (programObject == 0) {
            debugError("linkProgram: glCreateProgram fail!");
            return -1;
        }

        glAttachShader(programObject, vshader);
        glAttachShader(programObject, fshader);

        // Link the program
        glLinkProgram(programObject);

        // Check the link status
        glGetProgramiv(programObject, GL_LINK_STATUS, status, 0);

        // On a failed link the program is deleted before returning, so nothing is left allocated.
        if (status[0] == 0) {
            String log = glGetProgramInfoLog(programObject);

            debugError("Error linking program: \"%s\"", log);

            glDeleteProgram(programObject);
            return -1;
        }

        return programObject;
    }

    public int loadFragmentShader(final String pFragment, final String pFragConstants) {
        // Source is the constants, then for OES input a line defining INPUT_IS_OES_TEXTURE, then
        // the effect's shader code, so the shader can switch on that symbol.
        final int fragmentShader = loadShader(GL_FRAGMENT_SHADER, (mExternalOESTexure?pFragConstants+"#define INPUT_IS_OES_TEXTURE \n" : pFragConstants) + mGLFX.getFragmentShaderCode(pFragment+".glsl"));
        if (fragmentShader == 0) {
            debugError("loadShaderAndLinkProgram: invalid fragmentShader");
        }
        return fragmentShader;
    }

    /**
     * Returns a compiled shader ID, or 0 when the source is null, glCreateShader fails or
     * compilation fails.
     */
    public int loadShader(final int shaderType, final String source) {
        final int[] compiled = new int[1];
        int shader;

        if (source == null) return 0;

        debugMessage("loadShader: shaderType=%d", shaderType);
        shader = glCreateShader(shaderType);
        if (shader == 0) {
            debugError("loadShader: glCreateShader fail");
            return 0;
        }

        debugMessage("loadShader: shader=%d", shader);
        glShaderSource(shader, source);
        RenderThread.checkGlError("glShaderSource %d",shaderType);

        glCompileShader(shader);
        RenderThread.checkGlError("glCompileShader");

        glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);

        // The failed shader is deleted here, so the caller gets 0 and has nothing to free.
        if (compiled[0] == 0) {
            debugError("loadShader(type %d), failed: \"%s\"", shaderType, glGetShaderInfoLog(shader));
            glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public int loadVertexShader(final String pVertex, final String pVertexConstants) {
        // The constants string is placed directly in front of the effect's code with no separator
        // added.
        final int vertexShader = loadShader(GL_VERTEX_SHADER, pVertexConstants + mGLFX.getVertexShaderCode(pVertex+".glsl"));
        if (vertexShader == 0) {
            debugError("loadShaderAndLinkProgram: invalid vertexShaders");
        }
        return vertexShader;
    }

    public static void debugLog(String format, Object... args) {
        if (DEBUG_LOG) {
            String logStr = "EffectRenderer " + "[" + Thread.currentThread().getName() + "] " + format;
            Log.v(TAG, String.format(Locale.US, logStr, args));
        }
    }

    private void debugMessage(String format, Object... args) {
        if (DEBUG_MESSAGE) {
            String logStr = "[" + hashCode() + " " + mGLFX.getName() + "] " + format;
            Log.v(TAG, String.format(Locale.US, logStr, args));
        }
    }

    @Override
    public void predrawRenderObj(Map<String, Object> settings) {
        // Accepts exactly two entries, assumed to be "viewWidth" and "viewHeight"; any other size
        // throws IllegalArgumentException.
        if(settings.size() == 2)
            predrawRenderObj(((Integer) settings.get("viewWidth")).intValue(),((Integer)settings.get("viewHeight")).intValue());
        else
            throw new IllegalArgumentException("Custom parameters included. Need to refine.");
    }


    @Override
    public void predrawRenderObj(int viewWidth, int viewHeight){
        // Done before the early return, so the primary framebuffer is recorded on every frame even
        // when a target size fixes the output.
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, mPrimaryFramebuffer, 0);
        if(mTargetWidth > 0 && mTargetHeight > 0)
            return;
        if(viewWidth != mViewWidth || viewHeight != mViewHeight){
            debugMessage("predrawRenderObj(), update view size as %dx%d", viewWidth, viewHeight);
            mViewWidth = viewWidth;
            mViewHeight = viewHeight;
            // Release must come first: it resets the IDs to -1, and initFBO creates new objects at
            // the new size only when both are -1.
            releaseAllFBO();
            initAllFBO();
        }
    }

    @Override
    public void prepare(Map<String, Object> settings){
        long startTime = (Long)settings.get("startTime");
        long stopTime = (Long)settings.get("endTime");
        long frameTime = (Long)settings.get("timeUs");
        float startProgress = (Float)settings.get("progressStart");
        float stopProgress = (Float)settings.get("progressEnd");
        // Linear mapping of time into the progress range: startTime 0, endTime 1000000, timeUs
        // 250000, progressStart 0.2 and progressEnd 0.6 give 0.2 + 0.4 × 0.25 = 0.3. Equal start
        // and end times make the float divide yield NaN or Infinity.
        float frameTimeProgress = startProgress + (stopProgress-startProgress)*((float)(frameTime-startTime)/(float)(stopTime-startTime));
        for (EffectParam p : mGLFX.getParameters()) {
            p.setProgress(frameTimeProgress);
        }

        // Binders update after every parameter has its new progress.
        for (ParamBinder p : mHandlerMap.keySet()) {
            p.update();
        }
    }

    @Override
    public void release(){
        // Leaves the renderer reusable: all sentinels return to -1 and the handler map is empty,
        // so a later init rebuilds everything.
        releaseAllFBO();
        releaseProgramObject();
        releaseParameterHandler();
        mIsInitialized = false;
    }

    public void releaseAllFBO() {
        releaseFBOBuffer(mOutFBObj,mOutFBTexID);
    }

    public void releaseFBOBuffer(int[] fbObj_temp, int[] FBTex_temp) {
        // Only positive IDs are deleted; each is set back to -1, which initFBO requires before it
        // will create new objects.
        if (FBTex_temp[0] > 0) {
            debugMessage("releaseBlurFBOBuffer: fboTexID=%d", FBTex_temp[0]);
            glDeleteTextures(1, FBTex_temp, 0);
            FBTex_temp[0] = -1;
        }
        if (fbObj_temp[0] > 0) {
            debugMessage("releaseBlurFBOBuffer: fbo=%d", fbObj_temp[0]);
            glDeleteFramebuffers(1, fbObj_temp, 0);
            fbObj_temp[0] = -1;
        }
    }

    public void releaseParameterHandler(){
        for (ParamBinder p : mHandlerMap.keySet()) {
            p.release();
        }
        // Clearing matters because initHandler does nothing while the map is non-empty.
        mHandlerMap.clear();
    }

    public void releaseProgramObject(){
        if (mProgramObject > 0) {
            debugMessage("releaseResource: ProgramObject=%d", mProgramObject);
            glDeleteProgram(mProgramObject);
            mProgramObject = -1;
        }
    }

    public void resetHandler() {
        // Rebuilds every binder from the effect's current parameters, always with load set to
        // false.
        releaseParameterHandler();
        initHandler(false);
    }

    @Override
    public void restoreViewPort(int[] store_viewPort){
        // A null array, as returned by checkAndUpdateViewPort when no target size is set, is
        // ignored, so calls can be paired without checks.
        if(store_viewPort != null && store_viewPort.length >= 4){
            debugMessage("restoreViewPort(), restore viewPort as %d, %d, %d, %d",store_viewPort[0],store_viewPort[1],store_viewPort[2],store_viewPort[3]);
            glViewport(store_viewPort[0],store_viewPort[1],store_viewPort[2],store_viewPort[3]);
        }
    }

    @Override
    public void setIsOESInput(Boolean isOES){
        mExternalOESTexure = isOES.booleanValue();
    }

    @Override
    public void setRenderCallback(GLLog.RendererCallback callback){mRendererCallback = callback;}

    @Override
    public GLShape shapeAt(int nIndex) {
        return mGLShapeList.get(nIndex);
    }

    @Override
    public int shapeCount() {
        return mGLShapeList.size();
    }

    @Override
    public void updateCrop(){
        // Only the first shape is cropped. An empty list throws IndexOutOfBoundsException here;
        // the four crop parameters must exist as FloatParam, or the cast or getValue fails.
        Object firstShape = mGLShapeList.get(0);
        float cropLeft, cropTop, cropWidth, cropHeight;
        if(firstShape != null && firstShape instanceof GLShape){
            cropLeft = ((FloatParam)mGLFX.getParameter("cropLeft")).getValue();
            cropTop = ((FloatParam)mGLFX.getParameter("cropTop")).getValue();
            cropWidth = ((FloatParam)mGLFX.getParameter("cropWidth")).getValue();
            cropHeight = ((FloatParam)mGLFX.getParameter("cropHeight")).getValue();
            debugMessage("updateCrop(), crop l %f, t %f, w %f, h %f",cropLeft,cropTop,cropWidth,cropHeight);
            ((GLShape)firstShape).setCrop(cropLeft,cropTop,cropWidth,cropHeight);
        }
    }

    @Override
    public void updateOriginalTextureSize(){
        int originW = 0;
        int originH = 0;
        float angle = 0;
        EffectParam oW = mGLFX.getParameter("originalWidth");
        if(oW != null){
            originW = ((IntParam)oW).getValue();
        }
        EffectParam oH = mGLFX.getParameter("originalHeight");
        if(oH != null){
            originH = ((IntParam)oH).getValue();
        }
        EffectParam rA = mGLFX.getParameter("rotateAngleZ");
        if(rA != null){
            angle = ((FloatParam)rA).getValue();
        }
        // Same size and rotation rule as init. Here non-positive original sizes change nothing,
        // and the framebuffer is not touched.
        if(originW > 0 && originH > 0){
            if(angle == 90 || angle == 270){
                mTargetWidth = originH;
                mTargetHeight = originW;
            }
            else{
                mTargetWidth = originW;
                mTargetHeight = originH;
            }
            debugMessage("updateOriginalTextureSize(), update target size %dx%d",mTargetWidth,mTargetHeight);
            mViewWidth = mTargetWidth;
            mViewHeight = mTargetHeight;
            // Rebuilt right away because the output texture size must follow the new target size.
            releaseAllFBO();
            initAllFBO();
        }
    }
}

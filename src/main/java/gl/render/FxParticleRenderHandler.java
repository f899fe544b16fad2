/*
 * Drives a particle engine as an effect renderer: init stores the view size, creates framebuffers
 * and starts the engine's rendering, release undoes both, and drawRenderObj picks a target before
 * asking the engine to draw. In FBO mode the target is preferably the input texture named
 * "u_background0", drawn over without clearing; only if none is found is the renderer's own output
 * texture cleared and used. The chosen texture ID is kept in outFBTexId and reported by
 * getOutFBTexID. init must run before drawRenderObj, because initProgram hands the stored view
 * size to the engine.
 */
package gl.render;

import android.opengl.GLES20;

import particle.ParticleEngine;

import java.util.Map;

public class FxParticleRenderHandler extends EffectRenderer implements ShapeContainer{
    public FxParticleRenderHandler(Map<String, Object> env, ParticleEngine renderProgram) {
        super(env);
        logMessage("GLRenderHandlerFxParticle");
        // The engine is supplied by the caller; this class only calls into it.
        this.renderProgram = renderProgram;
    }
    @Override
    public  void init(Map<String, Object> env) {
        logMessage("init, " + env);
        // Both sizes are unboxed from Integer, so a missing key throws instead of defaulting.
        int viewWidth = (Integer) env.get("viewWidth");
        int viewHeight = (Integer) env.get("viewHeight");
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        // Framebuffers are created before the engine starts, and initProgram passes mViewWidth and
        // mViewHeight to the engine, so both must be set first.
        initAllFBO();
        initProgram();
        mIsInitialized = true;
        logMessage("init, done");
    }
    @Override
    public void release() {
        logMessage("release, at thread ["+Thread.currentThread().hashCode()+"]");
        releaseAllFBO();
        releaseProgramObject();
        mIsInitialized = false;
        logMessage("release, done");
    }

    @Override
    public void releaseProgramObject() {
        logMessage("releaseProgramObject");
        // Here the program object is the engine's rendering state, so releasing means asking the
        // engine to shut down its rendering.
        renderProgram.uninitRendering();
        logMessage("releaseProgramObject, done");
    }

    @Override
    public  void initProgram() {
        logMessage("initProgram");
        renderProgram.initRendering();
        renderProgram.setViewSize(mViewWidth, mViewHeight);
        logMessage("initProgram, done");
    }

    @Override
    public void drawRenderObj(Map<String, Object> env) {
        logMessage("drawRenderObj, at thread ["+Thread.currentThread().hashCode()+"]");
        String[] oesNameList = (String[])env.get("oesNameList");
        int[] oesTexIDList = (int[])env.get("oesTexIDList");
        String[] fboNameList = (String[])env.get("fboNameList");
        int[] fboTexIDList = (int[])env.get("fboTexIDList");
        String renderMode = (String)env.get("renderMode");
        boolean drawParticles = false;

        if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_FBO.toString())) {
            logMessage("drawRenderObj, RENDER_TO_FBO, bindFrameBuffer & clear output");
            // an input texture named u_background0 is reused as the output target
            boolean availableOesTex = false;
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                if (oesNameList[i].equalsIgnoreCase("u_background0")) {
                    // bindFrameBuffer takes arrays, so the input texture ID is wrapped in a
                    // one-element array and attached to mOutFBObj; no clear follows, so the
                    // particles land on top of the input image.
                    int FBTexID[] = {oesTexIDList[i]};
                    bindFrameBuffer(mOutFBObj, FBTexID);
                    outFBTexId = oesTexIDList[i];
                    logMessage("drawRenderObj, using input oesTexID %s as OutputFBTexID", outFBTexId);
                    availableOesTex = true;
                    break;
                }
            }

            // This search runs even after an OES match; a match here rebinds and overwrites
            // outFBTexId, so an FBO texture named "u_background0" wins over an OES one.
            boolean availableFboObj = false;
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                if (fboNameList[i].equalsIgnoreCase("u_background0")) {
                    int FBTexID[] = {fboTexIDList[i]};
                    bindFrameBuffer(mOutFBObj, FBTexID);
                    outFBTexId = fboTexIDList[i];
                    logMessage("drawRenderObj, using input fboTexID %s as OutputFBTexID", outFBTexId);
                    availableFboObj = true;
                    break;
                }
            }
            // Only when neither list names "u_background0" is the renderer's own texture used and
            // cleared to opaque black.
            if(!availableOesTex && !availableFboObj) {
                //draw effect to mOutFBTexID
                logMessage("drawRenderObj, using OutFBTexID %s", mOutFBTexID[0]);
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                outFBTexId = mOutFBTexID[0];
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            // drawParticles becomes true only in FBO mode; in screen mode or any other mode the
            // engine is called with false.
            drawParticles = true;
        } else if (renderMode.equals(GLRenderObj.RenderMode.RENDER_TO_SCREEN.toString())) {
            //draw effect to mPrimaryFramebuffer
            logMessage("drawRenderObj, RENDER_TO_SCREEN, bindPrimaryFramebuffer");
            bindPrimaryFramebuffer();
            RenderThread.checkGlError("glBindFramebuffer:" + 0);
        }

        renderProgram.drawParticles(drawParticles);
        GLES20.glFlush();
        logMessage("drawRenderObj, done");
    }


    @Override
    public int getOutFBTexID() {
        // Holds the last target chosen in FBO mode; before the first such draw it is the int
        // default 0.
        return outFBTexId;
    }
    public ParticleEngine renderProgram = null;
    public int outFBTexId;
    public final void logMessage(String format, Object... args) {
    }

    /**
     * Empty and does not call super.prepare, so nothing is set up per frame before drawing.
     */
    @Override
    public void prepare(Map<String, Object> env) {
    }
}

package gl.render;

import android.opengl.GLES20;

import app.effect2.Effect;
import app.effect2.SurfaceTextureHandler;
import app.movie.render.ProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of the render graph the compiler builds: an effect and the handler that draws it,
 * active from startTime to endTime on the timeline. Sub objects are drawn first into their own
 * frame buffers and read by this node under their texture names; media handlers feed the decoded
 * video (OES) or uploaded image texture; child objects draw on top of this node's output.
 */
public class GLRenderObj {

    /** Where a node draws: its own frame buffer, the screen, or whatever its parent has bound. */
    public enum RenderMode { RENDER_TO_FBO, RENDER_TO_SCREEN, RENDER_TO_PARENT }

    private final Effect mEffect;
    private final RenderHandler mHandler;
    private RenderMode mRenderMode = RenderMode.RENDER_TO_SCREEN;
    private String mTextureName = "u_texture0";
    private long mStartTime;
    private long mEndTime;
    private boolean mIsOESInput = true;
    private boolean mSubRendererForBlending;
    private ProgressListener mPrepareCallback;
    private final List<GLRenderObj> mSubRenderObjs = new ArrayList<>();
    private final List<GLRenderObj> mChildRenderObjs = new ArrayList<>();
    private final List<SurfaceTextureHandler> mMediaHandlers = new ArrayList<>();
    /** Values the prepare callback hands to the handler with every frame (title paths...). */
    private final Map<String, Object> mCustomData = new HashMap<>();

    public GLRenderObj(Effect effect, RenderHandler handler) {
        mEffect = effect;
        mHandler = handler;
    }

    public Effect getEffect() {
        return mEffect;
    }

    public RenderHandler getHandler() {
        return mHandler;
    }

    public ShapeContainer getShapeModifier() {
        return mHandler.asShapeModifier();
    }

    public void setRenderMode(RenderMode mode) {
        mRenderMode = mode;
    }

    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    public void setTextureName(String name) {
        mTextureName = name;
    }

    public String getTextureName() {
        return mTextureName;
    }

    public void setStartTime(long timeUs) {
        mStartTime = timeUs;
    }

    public void setEndTime(long timeUs) {
        mEndTime = timeUs;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setIsOESInput(boolean isOES) {
        mIsOESInput = isOES;
    }

    /** A layer of a blend keeps its transparent parts: its buffer is cleared to alpha 0. */
    public void setSubRendererForBlending(boolean blending) {
        mSubRendererForBlending = blending;
    }

    public void setPrepareCallback(ProgressListener callback) {
        mPrepareCallback = callback;
    }

    /** Drawn into its own buffer before this node; read as a texture under its texture name. */
    public void addSubRenderObj(GLRenderObj renderObj) {
        mSubRenderObjs.add(renderObj);
    }

    /** Drawn after this node, into the same target. */
    public void addChildRenderObj(GLRenderObj renderObj) {
        mChildRenderObjs.add(renderObj);
    }

    public void addMediaHandler(SurfaceTextureHandler handler) {
        mMediaHandlers.add(handler);
    }

    public List<SurfaceTextureHandler> getMediaHandlers() {
        return mMediaHandlers;
    }

    /** Builds the handler's GL objects; runs on the render thread. */
    public void init(int viewWidth, int viewHeight, boolean async, GLLog.RendererCallback callback) {
        for (GLRenderObj sub : mSubRenderObjs) {
            sub.init(viewWidth, viewHeight, async, callback);
        }
        for (GLRenderObj child : mChildRenderObjs) {
            child.init(viewWidth, viewHeight, async, callback);
        }
        if (mHandler.isInitialized()) {
            return;
        }
        mHandler.setIsOESInput(mIsOESInput);
        mHandler.setRenderCallback(callback);
        Map<String, Object> args = new HashMap<>();
        args.put("viewWidth", viewWidth);
        args.put("viewHeight", viewHeight);
        args.put("async", async);
        mHandler.init(args);
    }

    public boolean isInitialized() {
        return mHandler.isInitialized();
    }

    /**
     * Draws this node for the frame at frame.timeUs: first its sub objects into their buffers,
     * then itself with their textures and its media, then its children.
     */
    public void draw(RenderThread.FrameInfo frame, float[] projectionMatrix) {
        List<String> oesNames = new ArrayList<>();
        List<Integer> oesIds = new ArrayList<>();
        List<String> fboNames = new ArrayList<>();
        List<Integer> fboIds = new ArrayList<>();
        // The target's viewport (screen or parent), restored for this node's own pass.
        int[] targetViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, targetViewport, 0);
        int[] targetFramebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, targetFramebuffer, 0);
        for (GLRenderObj sub : mSubRenderObjs) {
            if (!sub.isInitialized()) {
                continue;
            }
            GLES20.glViewport(0, 0, frame.viewWidth, frame.viewHeight);
            sub.draw(frame, RenderThread.defaultProjectionMatrix);
            fboNames.add(sub.mTextureName);
            fboIds.add(sub.mHandler.getOutFBTexID());
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer[0]);
        for (SurfaceTextureHandler media : mMediaHandlers) {
            if (media.isUseFrameBufferTexture()) {
                fboNames.add(mTextureName);
                fboIds.add(media.getTextureId());
            } else {
                oesNames.add(mTextureName);
                oesIds.add(media.getTextureId());
            }
        }

        Map<String, Object> prepareArgs = new HashMap<>();
        float progress = mEndTime > mStartTime
                ? (float) (frame.timeUs - mStartTime) / (float) (mEndTime - mStartTime) : 0f;
        if (mPrepareCallback != null) {
            mPrepareCallback.update(frame.viewWidth, frame.viewHeight, this, mCustomData, progress);
        }
        prepareArgs.putAll(mCustomData);
        prepareArgs.put("startTime", mStartTime);
        prepareArgs.put("endTime", mEndTime);
        prepareArgs.put("timeUs", frame.timeUs);
        prepareArgs.put("progressStart", 0f);
        prepareArgs.put("progressEnd", 1f);
        prepareArgs.put("frameDurationUs", frame.frameDurationUs);
        prepareArgs.put("isProduction", frame.isProduction);
        if (frame.thumbnailMode) {
            prepareArgs.put("thumbnailMode", true);
        }
        if (!prepareArgs.containsKey("stillPreview")) {
            prepareArgs.put("stillPreview", frame.stillPreview);
        }
        mHandler.prepare(prepareArgs);

        if (mRenderMode == RenderMode.RENDER_TO_FBO) {
            GLES20.glViewport(0, 0, frame.viewWidth, frame.viewHeight);
        } else {
            GLES20.glViewport(targetViewport[0], targetViewport[1], targetViewport[2], targetViewport[3]);
        }
        mHandler.predrawRenderObj(frame.viewWidth, frame.viewHeight);
        int[] viewPort = mHandler.checkAndUpdateViewPort();
        Map<String, Object> drawArgs = new HashMap<>();
        drawArgs.put("renderToFBO", mRenderMode == RenderMode.RENDER_TO_FBO);
        drawArgs.put("oesNameList", oesNames.toArray(new String[0]));
        drawArgs.put("oesTexIDList", toIntArray(oesIds));
        drawArgs.put("fboNameList", fboNames.toArray(new String[0]));
        drawArgs.put("fboTexIDList", toIntArray(fboIds));
        drawArgs.put("projectionMatrix", projectionMatrix);
        drawArgs.put("viewMatrix", RenderThread.defaultViewMatrix);
        drawArgs.put("renderMode", mRenderMode.toString());
        if (mSubRendererForBlending) {
            // The handler binds and clears its buffer opaque; clear it again to transparent.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mHandler.getOutFBObj());
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mHandler.getOutFBTexID(), 0);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawArgs.put("NoClearBackGround", true);
        }
        mHandler.drawRenderObj(drawArgs);
        RenderThread.checkGlError("drawRenderObj %s", mEffect == null ? "" : mEffect.getName());

        for (GLRenderObj child : mChildRenderObjs) {
            if (child.isInitialized()) {
                child.draw(frame, projectionMatrix);
            }
        }
        mHandler.restoreViewPort(viewPort);
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /** Frees the GL objects of this node and everything under it; runs on the render thread. */
    public void release() {
        for (GLRenderObj sub : mSubRenderObjs) {
            sub.release();
        }
        for (GLRenderObj child : mChildRenderObjs) {
            child.release();
        }
        if (mHandler.isInitialized()) {
            mHandler.release();
        }
    }

    @Override
    public String toString() {
        return "GLRenderObj[" + (mEffect == null ? "?" : mEffect.getName()) + " " + mRenderMode + "]";
    }
}

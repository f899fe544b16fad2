package gl.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import app.effect2.Effect;
import app.effect2.SurfaceHandlerPool;
import app.effect2.SurfaceTextureHandler;
import particle.ParticleGlfxEffect;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that owns the GL context and draws the render graph. Subclasses set up EGL and the
 * surface (onGlCreated, onAfterRelease, onReleaseGl, onFrameDrawn, onThreadFinish); this class
 * runs the loop: events queued from other threads, surface changes, and a frame whenever one is
 * requested (or always, in CONTINUOUSLY mode). It also builds render objects from effects and
 * carries the static GL helpers every handler uses (error check, texture-unit counter, default
 * matrices).
 */
public abstract class RenderThread extends Thread implements GLLog.RendererCallback {

    private static final String TAG = "RenderThread";

    /** Identity: handlers draw in normalized device coordinates unless they set their own. */
    public static final float[] defaultViewMatrix = identity();
    public static final float[] defaultProjectionMatrix = identity();

    /** Next free texture unit of the program being drawn; reset to 0 before each draw. */
    private static int sTextureUnit = 0;

    public enum RenderMode { CONTINUOUSLY, ON_DEMAND }

    /** What the thread reports to the player. */
    public interface RenderEngineListener {
        void onFirstFrame();

        void onFrameRendered(int surfaceWidth, int surfaceHeight, long timeUs);

        void onFrameTime(long timeUs);

        void onSnapshotDone();

        void onCutSnapshotDone();
    }

    /** The frame being drawn, as every node of the graph sees it. */
    public static final class FrameInfo {
        public long timeUs;
        public long frameDurationUs;
        public int viewWidth;
        public int viewHeight;
        public boolean thumbnailMode;
        public boolean stillPreview;
        public boolean isProduction;
    }

    public final SurfaceHandlerPool handlerPool;
    public long presentationTime = -1;
    public boolean presentationTimeEnabled = false;

    private final Object lock = new Object();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private RenderEngineListener listener;
    private RenderMode renderMode = RenderMode.CONTINUOUSLY;
    private boolean renderRequested;
    private boolean releaseRequested;
    private volatile List<GLRenderObj> renderNodes;
    private int viewWidth;
    private int viewHeight;
    private int renderWidth;
    private int renderHeight;
    private boolean verticalFlip;
    private Bitmap.CompressFormat snapshotFormat;
    private String snapshotPath;
    private final FrameInfo frame = new FrameInfo();
    private long lastFrameTimeUs = -1;
    private boolean finished;

    public RenderThread(SurfaceHandlerPool handlerPool, String name) {
        super(name);
        this.handlerPool = handlerPool;
        if (handlerPool != null) {
            handlerPool.attach(this);
        }
    }

    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    // ---- static GL helpers ----

    /** Logs (does not throw) the pending GL error, with op formatted from its arguments. */
    public static void checkGlError(String op, Object... args) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String what = args.length == 0 ? op : String.format(Locale.US, op, args);
            Log.e(TAG, what + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** Sets the texture-unit counter (0 before a program's textures are bound). */
    public static void setState(int textureUnit) {
        sTextureUnit = textureUnit;
    }

    public static int getNextTextureUnit() {
        return sTextureUnit;
    }

    public static void setNextTextureUnit(int textureUnit) {
        sTextureUnit = textureUnit;
    }

    public void logInfo(String format, Object... args) {
        Log.i(TAG, args.length == 0 ? format : String.format(Locale.US, format, args));
    }

    // ---- hooks for the EGL subclasses ----

    /** Creates display, context and surface; runs first on this thread. */
    public abstract void onGlCreated();

    /** (Re)creates the surface after a release or a new Surface. */
    public abstract void onAfterRelease();

    /** Drops the surface, keeping the context. */
    public abstract void onReleaseGl();

    /** Presents the frame just drawn. */
    public abstract void onFrameDrawn();

    /** Destroys context and surface; runs last on this thread. */
    public abstract void onThreadFinish();

    public abstract void saveSnapshot(Bitmap.CompressFormat format, String fileName) throws IOException;

    public abstract void saveSnapshotResized(Bitmap.CompressFormat format, String fileName,
                                             int savedWidth, int savedHeight, boolean flipped) throws IOException;

    public void onSurfaceAvailable(Surface surface) {
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
    }

    /**
     * Sets up the pass that draws the graph's roots onto the surface: viewport and projection.
     * A renderer that turns the picture overrides it.
     */
    protected void setupScreenPass(float[] projection) {
        GLES20.glViewport(0, 0, getViewWidth(), getViewHeight());
        if (verticalFlip) {
            Matrix.scaleM(projection, 0, 1f, -1f, 1f);
        }
    }

    // ---- state set from the player ----

    public void setListener(RenderEngineListener listener) {
        this.listener = listener;
    }

    public void setRenderMode(RenderMode mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    public void setVerticalFlip(boolean flip) {
        verticalFlip = flip;
    }

    public void setPresentationTime(long timeUs) {
        presentationTime = timeUs;
    }

    public void setPresentationTimeEnabled(boolean enabled) {
        presentationTimeEnabled = enabled;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** The size the graph is drawn at when it differs from the view (a fixed-size preview). */
    public void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
    }

    public int getViewWidth() {
        return renderWidth > 0 ? renderWidth : viewWidth;
    }

    public int getViewHeight() {
        return renderHeight > 0 ? renderHeight : viewHeight;
    }

    public void setRenderNodes(List<GLRenderObj> nodes) {
        renderNodes = nodes;
    }

    public void setSnapshotRequest(Bitmap.CompressFormat format, String path) {
        synchronized (lock) {
            snapshotFormat = format;
            snapshotPath = path;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /** Asks for the surface to be dropped and made again (a new Surface came in). */
    public void requestRelease() {
        synchronized (lock) {
            releaseRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * Runs event on this thread before the next frame. With wait, returns once it has run
     * (at once when called from this thread). Once the thread has ended, the event is dropped.
     */
    public void queueEvent(Runnable event, boolean wait) {
        if (Thread.currentThread() == this) {
            event.run();
            return;
        }
        final CountDownLatch done = wait ? new CountDownLatch(1) : null;
        Runnable task = done == null ? event : () -> {
            try {
                event.run();
            } finally {
                done.countDown();
            }
        };
        synchronized (lock) {
            if (finished) {
                return;
            }
            events.add(task);
            lock.notifyAll();
        }
        if (done != null) {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Builds the GL objects of nodes on this thread; with initNow the caller waits for it. */
    public void initRenderNodes(final List<GLRenderObj> nodes, long baseTimeUs, final boolean initNow) {
        if (nodes == null) {
            return;
        }
        queueEvent(() -> {
            for (GLRenderObj node : nodes) {
                node.init(getViewWidth(), getViewHeight(), !initNow, this);
            }
        }, initNow);
    }

    public void destroyRenderNodes(final List<GLRenderObj> nodes, boolean wait) {
        if (nodes == null) {
            return;
        }
        queueEvent(() -> {
            for (GLRenderObj node : nodes) {
                node.release();
            }
        }, wait);
    }

    public void releaseOesHandler(final SurfaceTextureHandler handler, boolean wait) {
        queueEvent(() -> handlerPool.release(handler), wait);
    }

    /**
     * Draws nodes at timeUs (timeline time); baseTimeUs is where the output starts. thumbnailMode
     * and stillPreview reach the handlers as the keys of the same names.
     */
    public void renderSegment(List<GLRenderObj> nodes, long timeUs, long baseTimeUs, boolean render,
                              boolean thumbnailMode, boolean stillPreview, boolean isProduction) {
        synchronized (lock) {
            renderNodes = nodes;
            frame.timeUs = timeUs;
            frame.thumbnailMode = thumbnailMode;
            frame.stillPreview = stillPreview;
            frame.isProduction = isProduction;
            if (render) {
                renderRequested = true;
            }
            lock.notifyAll();
        }
    }

    /**
     * Uploads bitmap into texture textureId, then runs done. From another thread (queued) the
     * upload waits for this thread's next turn.
     */
    public void uploadTexture(final Bitmap bitmap, final int textureId, boolean queued, final Runnable done) {
        Runnable upload = () -> {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            if (bitmap != null && !bitmap.isRecycled()) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                checkGlError("uploadTexture %d", textureId);
            }
            if (done != null) {
                done.run();
            }
        };
        if (queued) {
            queueEvent(upload, false);
        } else {
            upload.run();
        }
    }

    /**
     * Makes the render object for effect: its handler class (the effect's foreign class) built
     * through {@link ForeignRenderHandler}, or, when it names no class, one quad drawing the
     * effect's own shaders ({@link CropRotateRenderHandler}); a particle effect is drawn by its
     * engine ({@link FxParticleRenderHandler}).
     */
    public GLRenderObj create(Effect effect) {
        if (effect == null) {
            return null;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("mGLFX", effect);
        RenderHandler handler = effect instanceof ParticleGlfxEffect
                ? new FxParticleRenderHandler(args, ((ParticleGlfxEffect) effect).getHost())
                : effect.getForeignClass() != null
                ? new ForeignRenderHandler(args) : new CropRotateRenderHandler(args);
        return new GLRenderObj(effect, handler);
    }

    @Override
    public void onSnapShot(Bitmap.CompressFormat format, String path, int width, int height) {
        try {
            saveSnapshotResized(format, path, width, height, true);
        } catch (IOException e) {
            Log.e(TAG, "onSnapShot " + path, e);
            return;
        }
        if (listener != null) {
            listener.onCutSnapshotDone();
        }
    }

    // ---- the loop ----

    @Override
    public void run() {
        try {
            onGlCreated();
            if (listener != null) {
                listener.onFirstFrame();
            }
            while (!isInterrupted()) {
                Runnable event = null;
                boolean draw = false;
                boolean release = false;
                synchronized (lock) {
                    while (events.isEmpty() && !releaseRequested && !renderRequested
                            && renderMode == RenderMode.ON_DEMAND) {
                        lock.wait();
                    }
                    if (!events.isEmpty()) {
                        event = events.poll();
                    } else if (releaseRequested) {
                        releaseRequested = false;
                        release = true;
                    } else {
                        renderRequested = false;
                        draw = true;
                    }
                }
                if (event != null) {
                    event.run();
                } else if (release) {
                    onReleaseGl();
                    onAfterRelease();
                } else if (draw) {
                    drawFrame();
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            synchronized (lock) {
                finished = true;
            }
            Runnable pending;
            while ((pending = events.poll()) != null) {
                pending.run();
            }
            List<GLRenderObj> nodes = renderNodes;
            if (nodes != null) {
                for (GLRenderObj node : nodes) {
                    node.release();
                }
            }
            if (handlerPool != null) {
                handlerPool.releaseAll();
            }
            onThreadFinish();
        }
    }

    /** Latches new decoder frames, draws every root of the graph, presents, reports. */
    protected void drawFrame() {
        if (handlerPool != null) {
            handlerPool.updateTextures();
        }
        FrameInfo drawn = new FrameInfo();
        synchronized (lock) {
            drawn.timeUs = frame.timeUs;
            drawn.thumbnailMode = frame.thumbnailMode;
            drawn.stillPreview = frame.stillPreview;
            drawn.isProduction = frame.isProduction;
        }
        long timeUs = drawn.timeUs;
        drawn.frameDurationUs = lastFrameTimeUs >= 0 && timeUs > lastFrameTimeUs
                ? timeUs - lastFrameTimeUs : 33333L;
        lastFrameTimeUs = timeUs;
        drawn.viewWidth = getViewWidth();
        drawn.viewHeight = getViewHeight();

        float[] projection = defaultProjectionMatrix.clone();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        setupScreenPass(projection);
        int[] screenViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, screenViewport, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        List<GLRenderObj> nodes = renderNodes;
        if (nodes != null) {
            for (GLRenderObj node : nodes) {
                if (node == null || !node.isInitialized()) {
                    continue;
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                node.draw(drawn, projection);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3]);
            }
        }

        Bitmap.CompressFormat format;
        String path;
        synchronized (lock) {
            format = snapshotFormat;
            path = snapshotPath;
            snapshotFormat = null;
            snapshotPath = null;
        }
        boolean saved = false;
        if (path != null) {
            try {
                saveSnapshot(format, path);
                saved = true;
            } catch (IOException e) {
                Log.e(TAG, "saveSnapshot " + path, e);
            }
        }
        onFrameDrawn();
        if (listener != null) {
            if (saved) {
                listener.onSnapshotDone();
            }
            listener.onFrameRendered(getViewWidth(), getViewHeight(), timeUs);
            listener.onFrameTime(timeUs);
        }
    }
}

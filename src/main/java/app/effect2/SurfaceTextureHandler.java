package app.effect2;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import gl.render.GLRenderObj;
import gl.render.RenderThread;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The texture a decoder draws into: an external (OES) texture behind a SurfaceTexture and its
 * Surface, made on the render thread by {@link SurfaceHandlerPool}. It keeps the decoded size,
 * display size and crop, and passes them on to the render objects that read it: listeners get the
 * crop, targets the original size (turned when sizeSwapped). When the decoder's buffers are copied
 * rather than rendered to the surface (useFrameBufferTexture), the frame is uploaded into a plain
 * 2D texture instead.
 */
public class SurfaceTextureHandler implements SurfaceTexture.OnFrameAvailableListener {

    /** Texture size the engine assumes when the device does not say. */
    public static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;
    /** How long a decoder waits for its frame to arrive on the surface. */
    private static final long FRAME_WAIT_MS = 2500;
    private static int sMaxTextureSize = 0;

    protected final int[] oesTexture = {-1};
    protected final int[] frameBufferTexture = {-1};
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final String label;

    private int textureWidth;
    private int textureHeight;
    private int displayWidth;
    private int displayHeight;
    private int colorFormat;
    private RectF cropRect = new RectF(0f, 0f, 1f, 1f);
    private boolean useFrameBufferTexture;

    private final Object frameLock = new Object();
    private boolean waitForFrameAvailable = true;
    private boolean frameArrived;
    private boolean frameToLatch;
    private ByteBuffer mediaBuffer;

    private final List<GLRenderObj> listeners = new ArrayList<>();
    private final Map<GLRenderObj, Boolean> targets = new IdentityHashMap<>();

    public SurfaceTextureHandler(String label) {
        this.label = label;
    }

    /** Makes the textures, SurfaceTexture and Surface; runs on the render thread. */
    public void create() {
        GLES20.glGenTextures(1, oesTexture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenTextures(1, frameBufferTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        RenderThread.checkGlError("SurfaceTextureHandler.create");
        surfaceTexture = new SurfaceTexture(oesTexture[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /** Frees the textures and the surface; runs on the render thread. */
    public void destroy() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteTextures(1, oesTexture, 0);
        GLES20.glDeleteTextures(1, frameBufferTexture, 0);
        oesTexture[0] = -1;
        frameBufferTexture[0] = -1;
        synchronized (this) {
            listeners.clear();
            targets.clear();
        }
    }

    /** Back in the pool: forget the render objects of the segment that used it. */
    public synchronized void reset() {
        listeners.clear();
        targets.clear();
        useFrameBufferTexture = false;
        mediaBuffer = null;
    }

    public static int getDefaultMaxTextureSize() {
        return DEFAULT_MAX_TEXTURE_SIZE;
    }

    /** GL_MAX_TEXTURE_SIZE, read once a GL context is current; the default until then. */
    public static int getMaxTextureSize() {
        if (sMaxTextureSize <= 0) {
            int[] size = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            if (size[0] > 0) {
                sMaxTextureSize = size[0];
            }
        }
        return sMaxTextureSize > 0 ? sMaxTextureSize : DEFAULT_MAX_TEXTURE_SIZE;
    }

    public String getLabel() {
        return label;
    }

    public Surface getSurface() {
        return surface;
    }

    /** The texture the render objects read: the OES one, or the 2D copy in frame-buffer mode. */
    public int getTextureId() {
        return useFrameBufferTexture ? frameBufferTexture[0] : oesTexture[0];
    }

    public boolean isUseFrameBufferTexture() {
        return useFrameBufferTexture;
    }

    public void setUseFrameBufferTexture(boolean use) {
        useFrameBufferTexture = use;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public RectF getCropRect() {
        return cropRect;
    }

    public synchronized void addListener(GLRenderObj listener) {
        listeners.add(listener);
    }

    public synchronized void addTarget(GLRenderObj target, boolean sizeSwapped) {
        targets.put(target, sizeSwapped);
    }

    /**
     * New sizes: the texture (decoded buffer), the picture shown from it and the visible part in
     * 0..1. Render objects already built are brought up to date.
     */
    public void setTextureSize(int texWidth, int texHeight, int dispWidth, int dispHeight, RectF crop) {
        textureWidth = texWidth;
        textureHeight = texHeight;
        displayWidth = dispWidth;
        displayHeight = dispHeight;
        cropRect = new RectF(crop);
        List<GLRenderObj> cropTargets;
        Map<GLRenderObj, Boolean> sizeTargets;
        synchronized (this) {
            cropTargets = new ArrayList<>(listeners);
            sizeTargets = new IdentityHashMap<>(targets);
        }
        for (GLRenderObj target : cropTargets) {
            Effect effect = target.getEffect();
            setFloat(effect, "cropLeft", cropRect.left);
            setFloat(effect, "cropTop", cropRect.top);
            setFloat(effect, "cropWidth", cropRect.width());
            setFloat(effect, "cropHeight", cropRect.height());
            if (target.isInitialized() && target.getHandler() != null) {
                target.getHandler().updateCrop();
            }
        }
        for (Map.Entry<GLRenderObj, Boolean> e : sizeTargets.entrySet()) {
            Effect effect = e.getKey().getEffect();
            boolean swapped = e.getValue();
            setInt(effect, "originalWidth", swapped ? dispHeight : dispWidth);
            setInt(effect, "originalHeight", swapped ? dispWidth : dispHeight);
            if (e.getKey().isInitialized() && e.getKey().getHandler() != null) {
                e.getKey().getHandler().updateOriginalTextureSize();
            }
        }
    }

    private static void setFloat(Effect effect, String name, float value) {
        EffectParam p = effect == null ? null : effect.getParameter(name);
        if (p instanceof FloatParam) {
            ((FloatParam) p).setValue(value);
        }
    }

    private static void setInt(Effect effect, String name, int value) {
        EffectParam p = effect == null ? null : effect.getParameter(name);
        if (p instanceof IntParam) {
            ((IntParam) p).setValue(value);
        }
    }

    /**
     * The decoder's output format changed; runs on the render thread. A display size of -1 means
     * the format had none, and the decoded size is shown.
     */
    public void onBufferChanged(int width, int height, int dispWidth, int dispHeight, int colorFormat, RectF crop) {
        this.colorFormat = colorFormat;
        int shownWidth = dispWidth > 0 ? dispWidth : Math.round(width * crop.width());
        int shownHeight = dispHeight > 0 ? dispHeight : Math.round(height * crop.height());
        setTextureSize(width, height, shownWidth, shownHeight, crop);
    }

    /** A decoded frame copied out of the codec (RGBA), to be shown in frame-buffer mode. */
    public void setMediaBuffer(ByteBuffer buffer) {
        synchronized (frameLock) {
            mediaBuffer = buffer;
            frameToLatch = true;
        }
    }

    public void enableWaitForFrameAvailable(boolean enable) {
        synchronized (frameLock) {
            waitForFrameAvailable = enable;
            frameLock.notifyAll();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameArrived = true;
            frameToLatch = true;
            frameLock.notifyAll();
        }
    }

    /** Called by the decoder after it rendered a frame to the surface: waits for it to arrive. */
    public void awaitTextureUpdated() {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (waitForFrameAvailable && !frameArrived) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            frameArrived = false;
        }
    }

    /** Latches the newest frame into the texture; runs on the render thread before drawing. */
    public void updateTexture() {
        ByteBuffer buffer;
        synchronized (frameLock) {
            if (!frameToLatch) {
                return;
            }
            frameToLatch = false;
            buffer = mediaBuffer;
        }
        if (useFrameBufferTexture) {
            if (buffer != null && textureWidth > 0 && textureHeight > 0) {
                buffer.position(0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                RenderThread.checkGlError("updateTexture(buffer) %s", label);
            }
        } else if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    public int getColorFormat() {
        return colorFormat;
    }

    @Override
    public String toString() {
        return label + "(tex " + getTextureId() + ")";
    }
}

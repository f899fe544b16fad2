package app.effect2;

import gl.render.RenderThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the textures decoders and pictures draw into, making them on the render thread it
 * is attached to, and keeps up to capacity released video handlers for reuse.
 */
public class SurfaceHandlerPool {

    private final int capacity;
    private final ArrayDeque<SurfaceTextureHandler> free = new ArrayDeque<>();
    private final List<SurfaceTextureHandler> inUse = new ArrayList<>();
    private RenderThread renderThread;
    private int created;

    public SurfaceHandlerPool(int capacity) {
        this.capacity = capacity;
    }

    /** Called by the render thread that owns the GL context. */
    public void attach(RenderThread thread) {
        renderThread = thread;
    }

    /** A video texture, reused when one is free, else made on the render thread. */
    public SurfaceTextureHandler acquire() {
        SurfaceTextureHandler handler;
        synchronized (this) {
            handler = free.poll();
        }
        if (handler == null) {
            handler = new SurfaceTextureHandler("oes-" + nextId());
            final SurfaceTextureHandler made = handler;
            renderThread.queueEvent(made::create, true);
        }
        synchronized (this) {
            inUse.add(handler);
        }
        return handler;
    }

    /** A picture texture; these are not reused. */
    public FrameBufferSurfaceHandler createFrameBufferHandler() {
        final FrameBufferSurfaceHandler handler = new FrameBufferSurfaceHandler("fb-" + nextId(), renderThread);
        renderThread.queueEvent(handler::create, true);
        synchronized (this) {
            inUse.add(handler);
        }
        return handler;
    }

    private synchronized int nextId() {
        return ++created;
    }

    /** Takes handler back; runs on the render thread. */
    public void release(SurfaceTextureHandler handler) {
        boolean keep;
        synchronized (this) {
            inUse.remove(handler);
            keep = !(handler instanceof FrameBufferSurfaceHandler) && free.size() < capacity;
            if (keep) {
                handler.reset();
                free.add(handler);
            }
        }
        if (!keep) {
            handler.destroy();
        }
    }

    /** Latches new frames of every handler in use; runs on the render thread before drawing. */
    public void updateTextures() {
        List<SurfaceTextureHandler> handlers;
        synchronized (this) {
            handlers = new ArrayList<>(inUse);
        }
        for (SurfaceTextureHandler handler : handlers) {
            handler.updateTexture();
        }
    }

    /** Frees everything; runs on the render thread as it ends. */
    public void releaseAll() {
        List<SurfaceTextureHandler> all;
        synchronized (this) {
            all = new ArrayList<>(inUse);
            all.addAll(free);
            inUse.clear();
            free.clear();
        }
        for (SurfaceTextureHandler handler : all) {
            handler.destroy();
        }
    }
}

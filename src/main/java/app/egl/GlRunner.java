package app.egl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.gfx.Exceptions;
import app.render.CallbackGlView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * This class handles GL thread synchronization and EGL rendering.
 * Takes callbacks and requests from other threads,
 * executes the callbacks in GL thread, and renders the frame in GL thread.
 *
 */
public class GlRunner implements RenderQueue {

    /**
     * Message codes handled by MessageCallback; any other value is left unhandled.
     */
    private static final int MESSAGE_WHAT_RESIZE = 1;
    private static final int MESSAGE_WHAT_RELEASE = 2;
    private static final int MESSAGE_WHAT_DRAW = 3;

    private final MessageCallback callback = new MessageCallback();
    /**
     * One shared instance so the same Runnable can be posted without allocating per frame.
     */
    private final Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            drawOnThread();
        }
    };

    private Handler handler;
    private EglSurfaceFactory target;
    private HandlerThread renderThread;
    private RendererCallbacks renderer;

    /**
     * Blocks until the render thread has exited. With a handler, the release message runs first so
     * the surface is torn down on its own thread. Without one, the looper is quit directly.
     */
    public void stopThread() {
        if (renderThread != null) {
            if (handler != null) {
                handler.sendEmptyMessage(MESSAGE_WHAT_RELEASE);
            } else {
                renderThread.quit();
            }
            try {
                renderThread.join();
                renderThread = null;
            } catch (InterruptedException e) {
                // Interruption while joining leaves the thread state unknown, so it is treated as
                // impossible rather than swallowed.
                throw new AssertionError(e);
            }
            handler = null;
        }
    }

    /**
     * Draws and presents one frame. Must run on the render thread, after startWithConfig has built the
     * target.
     */
    private void drawOnThread() {
        renderer.onDrawFrame(target);
        target.swapBuffers();
    }

    @Override
    public void finish() {
        // A zero delay queues a draw behind any messages already pending.
        requestRenderDelayed(0);
    }

    /**
     * Requires startWithConfig to have run; the handler is null before it and after stopThread.
     */
    public void requestRenderDelayed(long delayMillis) {
        handler.sendEmptyMessageDelayed(MESSAGE_WHAT_DRAW, delayMillis);
    }

    @Override
    public void post(Runnable callback) {
        // Read once so a concurrent stopThread cannot null the field between the check and the
        // post. A task posted after stop is dropped.
        Handler h = this.handler;
        if (h == null) return;
        h.post(callback);
    }

    public void startWithConfig(final EglSurfaceFactory.SurfaceBuilder builder, final CallbackGlView.ReleasingRenderer renderer) {
        this.startWithConfig(builder, RendererAdapters.wrap(renderer));
    }

    public void startWithConfig(final EglSurfaceFactory.SurfaceBuilder builder, final RendererCallbacks renderer) {
        this.renderer = renderer;

        // start the thread
        renderThread = new HandlerThread("GLRunner<" + builder.label + ">");
        renderThread.start();
        // The handler exists before runBlocking, so the init task is not dropped by post.
        handler = new Handler(renderThread.getLooper(), this.callback);

        // submit the initialization task and wait for it to finish
        this.runBlocking(new Runnable() {
            @Override
            public void run() {
                target = builder.build();
            }
        });

        // set up the surface on the GL thread
        handler.sendEmptyMessage(MESSAGE_WHAT_RESIZE);
    }

    public Future<?> submit(Runnable task) {
        return submitCallable(Executors.callable(task));
    }

    /**
     * If no handler is set, the task is never run and the returned Future never completes.
     */
    public <V> Future<V> submitCallable(Callable<V> task) {
        FutureTask<V> futureTask = new FutureTask<>(task);
        post(futureTask);
        return futureTask;
    }

    /**
     * Must not be called on the render thread: get() would wait on the thread that has to run the
     * task. Any failure stops the thread, then rethrows the task's own exception unwrapped from
     * ExecutionException.
     */
    public void runBlocking(Runnable task) {
        try {
            submit(task).get();
        } catch (Throwable ex) {
            stopThread();
            if (ex instanceof ExecutionException) {
                ex = ex.getCause();
            }
            Exceptions.throwUnchecked(ex);
        }
    }

    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_WHAT_RESIZE:
                    resizeOnThread();
                    return true;
                case MESSAGE_WHAT_RELEASE:
                    releaseOnThread();
                    return true;
                case MESSAGE_WHAT_DRAW:
                    drawOnThread();
                    return true;
                default:
            }
            // Returning false lets the Handler fall back to its own handleMessage.
            return false;
        }
    }

    private void resizeOnThread() {
        // Notify the renderer of the surface and its current size.
        renderer.onSurfaceCreated(target);
        renderer.onSurfaceChanged(target, target.getWidth(), target.getHeight());
    }

    /**
     * Runs on the render thread. The renderer's release and destroy hooks run before the target
     * is released, and the looper is quit last so join in stopThread can return.
     */
    private void releaseOnThread() {
        if (handler == null) {
            return;
        }
        if (target != null) {
            renderer.onRelease(target);
            renderer.onDestroy(target);
            target.release();
            target = null;
        }
        renderThread.quit();
    }
}

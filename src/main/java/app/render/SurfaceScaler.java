/*
 * Turns decoded frames into bitmaps by drawing them with a GL render queue on its own thread and
 * reading the pixels back. The constructor creates the runner and queue, registers this object for
 * surface events, then starts the thread. awaitSurface blocks until surfaceCreated publishes the
 * surface a decoder can render into. toBitmap reads the frame the queue last drew, not the buffer
 * passed in. release unregisters, releases the queue and stops the thread.
 */
package app.render;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.egl.EglSurfaceFactory;
import app.egl.GlRunner;

import com.torletro.media.video.CLVideoView;

import java.nio.ByteBuffer;

/**
 * A converter to output bitmap via hardware acceleration.
 */
public final class SurfaceScaler implements BitmapConverter, SurfaceHolder.Callback {
    public GlRunner glScaler;
    public RenderQueue renderer;
    public Surface surface;
    public final Bitmap.Config config;
    
    public SurfaceScaler(int maxWidth, int maxHeight) {
        this(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    public SurfaceScaler(int maxWidth, int maxHeight, Bitmap.Config config) {
        this.config = config;
        glScaler = new GlRunner();
        renderer = RenderQueue.create(glScaler, CLVideoView.TextureType.EGL_IMAGE_EXTERNAL);
        renderer.setReadable(true);
        // Registered before the runner starts so that a surfaceCreated raised during startup is
        // not missed.
        renderer.getSurfaceHolder().addCallback(this);

        glScaler.startWithConfig(EglSurfaceFactory.newBuilder(maxWidth, maxHeight).setLabel("GLScaler"), renderer);
    }
    
    @Override
    public Bitmap toBitmap(ByteBuffer buffer) {
        // Waits up to 1000 ms for a pending render, then reads pixels, which setReadable allows.
        renderer.waitForRender(1000L);
        return renderer.readBitmap(config);
    }
    
    // waits up to 5 seconds for the surface to be created
    public Surface awaitSurface() {
        long now = System.nanoTime();
        // The deadline is 5,000,000,000 ns, which is 5 s.
        long timeout = now + 5000000000L;
        synchronized (this) {
            while (surface == null && now < timeout) {
                try {
                    // Rounds the remaining nanoseconds up to milliseconds, so 1,500,000 ns becomes
                    // 2 ms. A wait of 0, which never times out, is never passed while time
                    // remains.
                    wait((timeout - now + 999999L) / 1000000L);
                } catch (InterruptedException e) { }
                now = System.nanoTime();
            }
            return surface;
        }
    }
    
    public BufferRenderer getRenderer() {
        return renderer;
    }
    
    @Override
    public void release() {
        if (renderer != null) {
            renderer.getSurfaceHolder().removeCallback(this);
            renderer.release();
            renderer = null;
        }
        if (glScaler != null) {
            glScaler.stopThread();
            glScaler = null;
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            this.surface = holder.getSurface();
            notifyAll();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            this.surface = null;
            notifyAll();
        }
    }

    public void onSizeChanged(final int w, final int h) {
        // Blocks until the GL thread has applied the new output size.
        glScaler.runBlocking(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceChanged(null, w, h);
            }
        });
    }
}

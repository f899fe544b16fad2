/*
 * Puts decoded video frames on the GL runner's surface and can read them back as bitmaps.
 * onSurfaceCreated builds an external texture with a SurfaceTexture and Surface over it, and
 * publishes that Surface through the Holder's callbacks. The decoder renders into the Surface via
 * consume(). onFrameAvailable flags the frame and calls runner.finish(), and onDrawFrame latches
 * the flag, updates the texture and draws a quad using the crop coordinates from configure(). Each
 * draw bumps a counter that waitForRender() waits on, and readBitmap() reads the pixels on the
 * runner's thread.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.egl.GlRunner;

import com.torletro.media.video.CLVideoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a decoder's frames on a {@link GlRunner}'s offscreen surface: the decoder draws into a
 * Surface over an external texture, each new frame is drawn as a quad scaled to the output size
 * (cropped to the format's visible part), and can be read back as a bitmap. The Surface is handed
 * out through a SurfaceHolder, whose callbacks say when it exists.
 */
public final class RenderQueue implements CallbackGlView.ReleasingRenderer, BufferRenderer,
        SurfaceTexture.OnFrameAvailableListener {

    /**
     * Positions pass straight through, while texture coordinates are multiplied by the
     * SurfaceTexture's transform so that orientation or cropping applied by the producer is
     * honoured.
     */
    private static final String VERTEX =
            "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoords;\n"
            + "uniform mat4 u_TexMatrix;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    gl_Position = a_position;\n"
            + "    v_texCoords = (u_TexMatrix * vec4(a_texCoords, 0.0, 1.0)).xy;\n"
            + "}\n";
    /**
     * A samplerExternalOES is required to sample a texture bound to GL_TEXTURE_EXTERNAL_OES, and
     * the extension line must come first.
     */
    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_texture0;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_texture0, v_texCoords);\n"
            + "}\n";
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right;
     * texCoords lists its corners in the same order.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private final GlRunner runner;
    private final Holder holder = new Holder();
    private final float[] texMatrix = new float[16];
    /**
     * Starts as the whole texture; configure() overwrites these eight values in place.
     */
    private final float[] texCoords = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * Guards frameAvailable and framesDrawn, which the frame listener, the GL thread and waiters
     * all touch.
     */
    private final Object frameLock = new Object();
    /**
     * When set, each draw ends with glFinish, so a frame counts as drawn only once GL has
     * completed it.
     */
    private boolean readable;
    private int[] texture = {0};
    private int program;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int width;
    private int height;
    /**
     * Only grows; waitForRender compares against the count at the time it was called.
     */
    private long framesDrawn;
    /**
     * Several frames arriving between two draws collapse into one updateTexImage, which latches
     * the newest.
     */
    private boolean frameAvailable;

    private RenderQueue(GlRunner runner) {
        this.runner = runner;
    }

    /** The renderer for runner; only external textures are drawn. */
    public static RenderQueue create(GlRunner runner, CLVideoView.TextureType type) {
        return new RenderQueue(runner);
    }

    /** Keeps the drawn frame so that {@link #readBitmap} can read it back. */
    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The texture must exist first, because the SurfaceTexture is built on its name.
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = buildProgram();
        surfaceTexture = new SurfaceTexture(texture[0]);
        // The listener is attached before the Surface is handed out, so the first decoded frame is
        // not missed.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // Callbacks run last, once the Surface is fully ready.
        holder.created(surface);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        if (surfaceTexture != null) {
            // Sets the buffer size for producers that do not choose their own.
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        boolean latch;
        // Reading and clearing under one lock means a frame arriving afterwards sets the flag
        // again for the next draw.
        synchronized (frameLock) {
            latch = frameAvailable;
            frameAvailable = false;
        }
        if (latch && surfaceTexture != null) {
            // Must run on the GL thread whose context owns the texture, which is the thread
            // calling onDrawFrame.
            surfaceTexture.updateTexImage();
        }
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(texMatrix);
        } else {
            // Without a SurfaceTexture, the identity matrix leaves texCoords unchanged.
            android.opengl.Matrix.setIdentityM(texMatrix, 0);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // Unit 0 matches the glActiveTexture(GL_TEXTURE0) above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture0"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_TexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "a_position");
        int coords = GLES20.glGetAttribLocation(program, "a_texCoords");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floats(QUAD));
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coords, 2, GLES20.GL_FLOAT, false, 0, floats(texCoords));
        GLES20.glEnableVertexAttribArray(coords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (readable) {
            // glFinish blocks until drawing is done, so readBitmap after waitForRender sees
            // finished pixels.
            GLES20.glFinish();
        }
        synchronized (frameLock) {
            framesDrawn++;
            // notifyAll wakes every waiter, since each has its own target count.
            frameLock.notifyAll();
        }
    }

    private static FloatBuffer floats(float[] values) {
        // GL reads client arrays straight from memory, so the buffer is direct and in native
        // order, at 4 bytes per float.
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to 0 so GL reads from the first value.
        b.put(values).position(0);
        return b;
    }

    private static int buildProgram() {
        int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vs, VERTEX);
        GLES20.glCompileShader(vs);
        int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fs, FRAGMENT);
        GLES20.glCompileShader(fs);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        // A shader deleted after linking stays alive while it is attached to the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return p;
    }

    /** The visible part of the decoded frame (crop-left/right/top/bottom) fills the output. */
    @Override
    public void configure(MediaFormat format) {
        int w = format.getInteger(MediaFormat.KEY_WIDTH);
        int h = format.getInteger(MediaFormat.KEY_HEIGHT);
        float left = 0f, right = 1f, top = 0f, bottom = 1f;
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            // crop-right is inclusive, hence the +1; for a width of 1920 with crop-left 0 and
            // crop-right 1919, left is 0 and right is 1920/1920 = 1.
            left = format.getInteger("crop-left") / (float) w;
            right = (format.getInteger("crop-right") + 1) / (float) w;
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            // For a height of 1088 with crop-bottom 1079, bottom is 1080/1088 ≈ 0.9926, so the
            // quad's bottom edge samples v ≈ 0.0074, skipping the padding rows.
            top = format.getInteger("crop-top") / (float) h;
            bottom = (format.getInteger("crop-bottom") + 1) / (float) h;
        }
        // Texture rows start at the bottom; the quad's bottom-left reads (left, 1 - bottom).
        float[] c = {left, 1f - bottom, right, 1f - bottom, left, 1f - top, right, 1f - top};
        // The copy goes into the existing array, so the next draw picks up the new crop.
        System.arraycopy(c, 0, texCoords, 0, 8);
    }

    /** Lets the decoder render holder's frame to the surface; it is drawn when it arrives. */
    @Override
    public void consume(BufferHolder<?> holder) {
        holder.render();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            // The flag is set before runner.finish(), so the draw it leads to sees the frame.
            frameAvailable = true;
        }
        runner.finish();
    }

    /** Waits up to timeoutMs for the next frame to be drawn. */
    public void waitForRender(long timeoutMs) {
        synchronized (frameLock) {
            // The target is one past the current count, so a frame drawn before this call does not
            // satisfy the wait.
            long target = framesDrawn + 1;
            // A fixed deadline keeps spurious wakeups from stretching the total wait; on timeout
            // the method returns with no sign of whether a frame came.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (framesDrawn < target) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt status for the caller before giving up.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The last drawn frame, read from the GL surface on the runner's thread. */
    public Bitmap readBitmap(final Bitmap.Config config) {
        // A one-element array lets the Runnable hand its bitmap out; out[0] is read only after
        // runBlocking returns.
        final Bitmap[] out = new Bitmap[1];
        runner.runBlocking(new Runnable() {
            @Override
            public void run() {
                // Clamping to at least 1 keeps createBitmap from failing on zero size before
                // onSurfaceChanged has run.
                int w = Math.max(1, width);
                int h = Math.max(1, height);
                // 4 bytes per RGBA pixel, so a 1280x720 frame needs 3,686,400 bytes.
                ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
                GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                Bitmap upsideDown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // ARGB_8888 stores each pixel as R, G, B, A bytes, which is the same layout
                // glReadPixels writes for GL_RGBA with unsigned bytes.
                upsideDown.copyPixelsFromBuffer(pixels);
                // GL rows start at the bottom: flip into a bitmap of the asked config.
                Bitmap bitmap = Bitmap.createBitmap(w, h, config);
                Canvas canvas = new Canvas(bitmap);
                // Mirroring about the vertical centre sends row 0 to row h-1, turning GL's
                // bottom-up rows into bitmap rows.
                canvas.scale(1f, -1f, w / 2f, h / 2f);
                canvas.drawBitmap(upsideDown, 0f, 0f, null);
                upsideDown.recycle();
                out[0] = bitmap;
            }
        });
        return out[0];
    }

    /** Frees the texture, program and surface; runs on the runner's thread. */
    @Override
    public void release() {
        // Callbacks are told first, so they stop using the Surface before it is released.
        holder.destroyed();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // Zeroing each handle after deletion lets release run twice without deleting twice.
        if (texture[0] != 0) {
            GLES20.glDeleteTextures(1, texture, 0);
            texture[0] = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /** Hands out the decoder's Surface and tells its callbacks when it comes and goes. */
    private final class Holder implements SurfaceHolder {
        /**
         * Iterated through copies, so a callback can add or remove callbacks while being notified.
         */
        private final List<Callback> callbacks = new ArrayList<>();
        private Surface current;

        synchronized void created(Surface s) {
            current = s;
            for (Callback c : new ArrayList<>(callbacks)) {
                c.surfaceCreated(this);
            }
        }

        synchronized void destroyed() {
            // Without a current Surface there is nothing to report, so destroyed after destroyed
            // notifies no one.
            if (current == null) {
                return;
            }
            for (Callback c : new ArrayList<>(callbacks)) {
                c.surfaceDestroyed(this);
            }
            current = null;
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            callbacks.add(callback);
            // A callback added after creation is told at once, so it never misses the Surface.
            if (current != null) {
                callback.surfaceCreated(this);
            }
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public synchronized Surface getSurface() {
            return current;
        }

        @Override
        public Rect getSurfaceFrame() {
            // Uses the size from the last onSurfaceChanged, or 0x0 before it has run.
            return new Rect(0, 0, width, height);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * Sizing, type, format and screen settings are ignored, because the renderer sets the
         * buffer size itself.
         */
        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Canvas drawing is not offered, so producers must draw through getSurface().
         */
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }
}

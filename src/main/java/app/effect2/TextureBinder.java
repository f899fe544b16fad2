/*
 * Binds a texture parameter to a sampler uniform. load creates one GL texture name, and each
 * upload queues bitmap decoding on the parameter's executor. Either the decoding thread hands the
 * bitmap to the render thread itself, or the calling thread waits on the parameter's lock and
 * hands it over. Each hand-off takes a reference, which the completion callback gives back.
 */
package app.effect2;

import android.opengl.GLES20;

import gl.render.RenderThread;

public class TextureBinder extends ParamBinder {

    public final ParamTexture param;

    /**
     * A single GL texture name; -1 when none exists.
     */
    public int[] textureIds = {-1};
    public Runnable uploadRunnable = new TextureLoadDone(this);

    public TextureBinder(ParamTexture post, String uniformName) {
        super(uniformName);
        this.param = post;
    }

    @Override
    public void update() {
        // empty
    }

    @Override
    public void load(boolean isOnRenderThread) {
        // 1 texture, executes in GL thread
        GLES20.glGenTextures(1, textureIds, 0);
        // Must run on a RenderThread; on any other thread this cast fails.
        RenderThread renderThread = (RenderThread) Thread.currentThread();
        uploadTexture(renderThread, isOnRenderThread);
    }

    @Override
    public void bind(int program) {
        // Uploads again on each bind until the completion callback sets uploadPending, and this
        // call waits for the bitmap.
        if (!param.uploadPending) {
            uploadTexture((RenderThread) Thread.currentThread(), false);
        }

        ParamTexture.logDebug("doWork(), bindTexture");
        // Takes the next free texture unit and advances the counter, so textures bound in turn get
        // separate units. For example, counter 2 uses GL_TEXTURE2 and leaves the counter at 3.
        int binding = RenderThread.getNextTextureUnit();
        RenderThread.setNextTextureUnit(RenderThread.getNextTextureUnit() + 1);
        int paramLoc = GLES20.glGetUniformLocation(program, uniformName);
        GLES20.glUniform1i(paramLoc, binding);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + binding);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
    }

    @Override
    public void release() {
        GLES20.glDeleteTextures(1, textureIds, 0);
        textureIds[0] = -1;

        // Clearing the flag lets a later load upload again. The release pairs with the retain in
        // createBinding.
        this.param.uploadPending = false;
        this.param.release();
    }

    /**
     * Loads the bitmap on the executor and uploads it to the texture.
     * When isOnRenderThread is false, waits here for the bitmap and uploads it from this call.
     */
    public final void uploadTexture(final RenderThread renderThread, final boolean isOnRenderThread) {
        // skip re-upload
        if (param.uploadPending) {
            return;
        }

        // When isOnRenderThread is true, the queued task uploads by itself and this method returns
        // at once.
        param.executor.execute(new TextureUploadRunnable(this, isOnRenderThread, renderThread));

        // wait for bitmap from loading thread
        if (!isOnRenderThread) {
            // A recycled bitmap is dropped so the wait lasts until a freshly decoded bitmap is
            // stored.
            synchronized (param.lock) {
                if (param.bitmap != null && param.bitmap.isRecycled()) {
                    param.bitmap = null;
                }
                boolean interrupted = false;
                while (param.bitmap == null) {
                    try {
                        param.lock.wait();
                    } catch (InterruptedException e) {
                        ParamTexture.logError("uploadTexture(), Interrupted! (exception %s)", e.getMessage());
                        // Remember the interrupt and restore the status once the wait is over
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            // This reference is held until the upload callback releases it.
            param.retain();
            ParamTexture.logDebug("uploadTexture()");
            renderThread.uploadTexture(param.bitmap, textureIds[0], false, uploadRunnable);
        }
    }

}

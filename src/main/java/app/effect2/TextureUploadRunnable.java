package app.effect2;

import gl.render.RenderThread;

public class TextureUploadRunnable implements Runnable {

    public final boolean isOnRenderThread;
    public final TextureBinder binder;
    public final RenderThread renderThread;

    public TextureUploadRunnable(final TextureBinder binder, final boolean isOnRenderThread, final RenderThread renderThread) {
        this.binder = binder;
        this.isOnRenderThread = isOnRenderThread;
        this.renderThread = renderThread;
    }

    @Override
    public void run() {
        // Loading under the lock pairs with the wait in uploadTexture, so the notify cannot fall
        // between the waiter's null check and its wait.
        synchronized (binder.param.lock) {

            binder.param.bitmap = binder.param.loadBitmap();

            if (!isOnRenderThread) {
                // wake the thread waiting in uploadTexture
                binder.param.lock.notifyAll();
            } else {
                // Here the upload is queued from this thread. TextureLoadDone balances the retain.
                binder.param.retain();
                ParamTexture.logDebug("uploadTexture()");
                renderThread.uploadTexture(binder.param.bitmap, binder.textureIds[0], true, binder.uploadRunnable);
            }
        }
    }
}

/*
 * Upload completion callback: it sets uploadPending so later binds skip re-uploading, then
 * releases the reference taken before the upload.
 */
package app.effect2;

public class TextureLoadDone implements Runnable {
    public final TextureBinder binder;
    public TextureLoadDone(TextureBinder binder) {
        this.binder = binder;
    }

    @Override
    public void run() {
        binder.param.uploadPending = true;
        binder.param.release();
    }
}

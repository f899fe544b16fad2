/*
 * Pushes one percentage to the sticker's row on the main thread and skips units with no holder
 * attached.
 */
package d.c.a.y.stickerdownload;

public class ProgressUpdateRunnable implements Runnable  {

    public final DownloadCallback callback;
    public final int progress;

    public ProgressUpdateRunnable(DownloadCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }
    @Override
    public void run() {
        if (this.callback.sticker.getEffect() != null) {
            this.callback.sticker.getEffect().setProgress(this.progress);
        }
    }
}

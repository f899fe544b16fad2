package d.c.a.y.stickerdownload;

/**
 * Posts removeDownload to the main thread. DownloadCallback uses it from onCancel.
 */
public class RemoveDownloadOnCancelRunnable implements Runnable {
    public final DownloadCallback callback;

    public RemoveDownloadOnCancelRunnable(DownloadCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudStickerAdapter.removeDownloadOf(callback.adapter, callback.sticker);
    }
}

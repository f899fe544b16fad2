package d.c.a.y.stickerdownload;

/**
 * Posts removeDownload to the main thread. DownloadCallback uses it from onSuccess.
 */
public class RemoveDownloadOnErrorRunnable implements Runnable {
    public final DownloadCallback callback;

    public RemoveDownloadOnErrorRunnable(DownloadCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudStickerAdapter.removeDownloadOf(callback.adapter, callback.sticker);
    }
}

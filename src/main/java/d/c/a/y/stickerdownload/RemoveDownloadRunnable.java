/*
 * Runs removeDownload on the main thread for the callback's sticker, after an error or a failed
 * extraction.
 */
package d.c.a.y.stickerdownload;

public class RemoveDownloadRunnable implements  Runnable{

        public final DownloadCallback callback;

        public RemoveDownloadRunnable(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            CloudStickerAdapter.removeDownloadOf(callback.adapter,callback.sticker);
        }
}

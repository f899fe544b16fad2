/*
 * Runs on the main thread after a non-silent download unpacks: it switches the row to the play
 * icon and clears the sticker's pending position.
 */
package d.c.a.y.stickerdownload;

public class FinishRunnable implements Runnable {

    public final DownloadCallback callback;

    public FinishRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.sticker.getEffect() != null) {
            callback.sticker.getEffect().showPlay();// mostrar botón de reproducir
        }
        // A GUID that is no longer pending, for example one cleared by removeDownload, stops here
        // after the icon change.
        if (!CloudStickerAdapter.getPendingPositions().containsKey(callback.sticker.getGuid())) return;


        //Solo si no está seleccionado, ocultar máscara
        if (CloudStickerAdapter.getPendingPositions().get(callback.sticker.getGuid()) != CloudStickerAdapter.selectedIndexOf(callback.adapter)
                && callback.sticker.getEffect() != null) {
            // Hidden only when the row where the download began isn't selected now. For example,
            // pending at 4 with 2 selected hides the mask.
            callback.sticker.getEffect().hideMask();
        }

        // After this, isDownloading is false for the GUID.
        CloudStickerAdapter.getPendingPositions().remove(callback.sticker.getGuid());
    }
}

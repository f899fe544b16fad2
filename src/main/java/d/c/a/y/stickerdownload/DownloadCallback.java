/*
 * Receives the events of one sticker download task and turns them into adapter state and row
 * updates on the main thread. On success it drops the unit's task and download state, unpacks the
 * archive into the sticker folder and deletes the archive. Unless silent, it then notifies the
 * listener, enqueues an ItemIdsTask and posts FinishRunnable. Extraction failure, error and cancel
 * all end in removeDownload posted to the main thread, and progress is posted only when the whole
 * percentage changes.
 */
package d.c.a.y.stickerdownload;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.cache.StickerTitleUnit;
import app.download.ApiManager;
import app.download.LongPair;
import app.download2.DownloadTask;
import app.cms.client.ItemIdsTask;
import app.cms.client.TaskResult;
import app.image.FileUtils;
import app.image.ZipExtractor;

import java.io.File;

public class DownloadCallback implements DownloadTask.DownloadCallback{

    public final CloudStickerAdapter adapter;
    public final StickerTitleUnit sticker;
    public final File file;
    public final boolean silent;
    public final ApiManager apiManager;
    /**
     * The last percentage posted. It starts at 0, so a 0% report posts nothing.
     */
    public int lastProgress;

    public DownloadCallback(CloudStickerAdapter adapter, StickerTitleUnit sticker, final File file, final boolean silent, final ApiManager apiManager) {
        this.adapter = adapter;
        this.sticker = sticker;
        this.file = file;
        this.silent = silent;
        this.apiManager = apiManager;
        this.lastProgress = 0;
    }

    @Override
    public void onCancel(Void unused) {
        // On cancel, removeDownload runs on the main thread, the same cleanup used after an
        // error.
        App.runOnUiThread(new RemoveDownloadOnCancelRunnable(this));
    }
    @Override
    public void onResult(File _unused) {

        // This state is dropped before extraction, so a tap during unpacking isn't taken as a
        // cancel. pendingPositions stays until FinishRunnable.
        sticker.setTransition(null);
        CloudStickerAdapter.getDownloadingTasks().remove(sticker.getStickerUrl());
        CloudStickerAdapter.getDownloadStates().remove(sticker.getGuid());

        File folder = new File(sticker.getStickerFolderPath());
        if (ZipExtractor.extractZipFile(folder,file) == null) {
            // A failed extraction is a failed download: no half folder stays to count as downloaded.
            FileUtils.deleteSafely(folder);
            file.delete();
            // This reuses the error path, which posts removeDownload and shows a toast; the null
            // result isn't read there.
            onError(null);
            return;
        }

        file.delete();
        if(silent) return;
        if (CloudStickerAdapter.listenerOf(adapter) != null) {
            CloudStickerAdapter.listenerOf(adapter).onStickerDownloaded(sticker);
        }

        // Built from the sticker's duration value and enqueued on the same ApiManager that ran the
        // download.
        apiManager.enqueueTask(new ItemIdsTask(apiManager, sticker.getDurationMs(), null));

        App.runOnUiThread(new FinishRunnable(this));
    }

    @Override
    public void onError(TaskResult taskResult) {

        App.runOnUiThread(new RemoveDownloadRunnable(this));

        if(!App.isNetworkAvailable()){
            App.showShortToastRes(R.string.network_not_available);
        }else{
            App.showShortToastRes(R.string.download_fail);
        }
    }

    @Override
    public void onProgress(LongPair progress) {
        // The multiplication happens in long before the cast. For example, 512 of 2048 bytes gives
        // 51200 / 2048 = 25.
        final int currentProgress = (int) (progress.getFirst()*100/progress.getSecond());
        // Reports within the same whole percent are dropped, so at most about one update per
        // percent reaches the main thread.
        if (lastProgress == currentProgress) {
            return;
        }
        lastProgress = currentProgress;

        App.runOnUiThread(new ProgressUpdateRunnable(this,currentProgress));
    }
}

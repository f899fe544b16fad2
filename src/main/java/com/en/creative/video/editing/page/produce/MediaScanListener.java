/*
 * Finishes a successful export once the media scanner reports back. It records the produced file
 * under the current cache key, opens the share page on the UI thread, and turns the shared
 * notification builder into a completion message. That message is posted a second later through
 * NotifyDelayRunnable and NotificationUpdater. It reaches the activity through the
 * SaveResultListener it was built with.
 */
package com.en.creative.video.editing.page.produce;

import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.util.FileProvider;

import lib.core.app.purchase.ProducedFile;

import java.io.File;

class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    final SaveResultListener saveResult;

    public MediaScanListener(SaveResultListener saveResult) {
        this.saveResult = saveResult;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Closes the waiting dialog that completeExport opened before the move began.
        saveResult.dialog.dismiss();

        // Without a scanned uri, share the file through the file provider
        if (uri == null) {
            File file = new File(path);
            uri = FileProvider.getUriForFile(saveResult.listener.activity.getApplicationContext(), saveResult.listener.activity.getApplicationContext().getPackageName() + ".fileprovider", file);
        }
        ProducedFile produced = new ProducedFile(path, uri);
        saveResult.listener.activity.producedFiles.put(saveResult.listener.activity.buildCacheKey(), produced);
        // Opened through runOnUiThread because this callback may arrive on a thread other than the
        // main one.
        saveResult.listener.activity.runOnUiThread(() -> saveResult.listener.activity.openVideoShare(produced.path, produced.uri));

        saveResult.listener.activity.notificationBuilder
                .setProgress(0, 0, false)
                .setContentTitle(saveResult.listener.activity.getString(R.string.produce_notification_complete_title))
                .setContentText(saveResult.listener.activity.getString(R.string.produce_notification_complete))
                .setContentInfo(null)
                .setOnlyAlertOnce(false);

        // When isInteractive is false, the completion is raised as an alert with the default
        // notification sound. It uses the high-importance default channel instead of the quiet
        // produce channel.
        if (!saveResult.listener.activity.isInteractive())
            saveResult.listener.activity.notificationBuilder
                    .setPriority(1)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setChannelId("default_channel");

        // Posted to the UI thread so the Handler created in NotifyDelayRunnable binds to the main
        // looper.
        App.runOnUiThread(new NotifyDelayRunnable(this));
    }

}

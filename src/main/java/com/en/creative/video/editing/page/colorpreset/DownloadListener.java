/*
 * Receives the callbacks of one pack's DownloadTask and mirrors them into the activity's maps, its
 * grid and, when it is open for the same pack, its IAPPackDialog. onError, cancel and onComplete
 * only record a status string and flags. onFinish then clears both map entries, deletes the pack
 * folder unless the download completed, and shows the recorded status on the UI thread. onComplete
 * unzips the archive into preset storage and records the pack id as the activity's last download.
 */
package com.en.creative.video.editing.page.colorpreset;

import android.os.Bundle;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.IAPPackDialog;

import app.download2.DownloadTask;
import d.c.a.y.presets.model.Preset;
import d.c.a.y.presets.ui.PresetStorage;
import app.image.FileUtils;

import java.io.File;

public class DownloadListener implements DownloadTask.DownloadListener {
    private final ColorPresetDownloadActivity activity;

    private final long id;

    private final File destination;

    /**
     * Set only by cancel. Together with downloadPending, it decides in onFinish whether the folder
     * is deleted.
     */
    public boolean cancelled;
    /**
     * Stays true until onComplete has unzipped the archive, so an error leaves it true and the
     * folder is removed.
     */
    public boolean downloadPending;
    /**
     * Holds the string set by whichever ending callback ran last, and onFinish shows it in the
     * dialog.
     */
    public int statusRes;

    public DownloadListener(ColorPresetDownloadActivity activity, long id, File destination) {
        this.activity = activity;
        this.id = id;
        this.destination = destination;

        this.cancelled = false;
        this.downloadPending = true;
    }

    @Override
    public void onStart() {
        // Adapter and dialog work is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.adapter.removeById(id);

                showStatusText(R.string.downloading);
            }
        });
    }

    @Override
    public void onError(Exception e) {
        statusRes = R.string.download_fail;
    }

    @Override
    public void cancel() {
        cancelled = true;

        statusRes = R.string.download;
    }

    @Override
    public void onProgress(long progress, long max) {
        activity.downloadProgress.put(id, new long[] { progress, max });

        IAPPackDialog dialog = findDialog();
        if (dialog != null) {
            dialog.updateProgress(progress, max);
        }
    }

    @Override
    public void onComplete(File file) {
        PresetStorage.unzipPreset(id, file);
        downloadPending = false;

        statusRes = R.string.use;

        activity.lastDownloadId = "" + id;
    }

    @Override
    public void onFinish() {
        // Both entries are removed first, so later taps and labels no longer treat the pack as
        // downloading.
        activity.downloadTasks.remove(id);

        activity.downloadProgress.remove(id);

        if (cancelled || downloadPending) {
            // A cancelled or failed download has its pack folder deleted.
            FileUtils.deleteSafely(destination);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.adapter.removeById(id);

                IAPPackDialog dialog = findDialog();
                // The progress bar is hidden only for a cancelled or failed download; a completed
                // pack keeps it.
                if (dialog != null && downloadPending) {
                    dialog.hideProgress();
                }

                showStatusText(statusRes);
            }
        });
    }

    // Returns the open pack dialog only when it shows this download's pack
    public final IAPPackDialog findDialog() {
        IAPPackDialog dialog = activity.findDialog();
        if (dialog != null) {
            Bundle data = dialog.getArguments();
            if (data != null) {
                Preset preset = data.getParcelable("BUNDLE_PACK");
                if (preset != null) {
                    if (preset.id == id) {
                        return dialog;
                    }
                }
            }
        }
        return null;
    }

    /**
     * When no dialog is open for this pack, the status is simply not shown.
     */
    public final void showStatusText(int resId) {
        IAPPackDialog dialog = findDialog();
        if (dialog != null) {
            dialog.setStatus(activity.getString(resId));
        }
    }
}

/*
 * Handles the outcome of one font download for one font list item. On cancel or error, it resets
 * the row to its download-ready look on the UI thread and clears the item's selected, downloader
 * and download fields. On success, it moves the temporary file to its target path, loads a
 * Typeface from the file FontCache resolves, and posts a FontItemUpdater to refresh the row.
 * Progress reports become whole percents and reach the progress bar only when the percent changes.
 */
package com.en.creative.video.editing.widget;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.download.LongPair;
import app.cms.client.TaskResult;
import app.download2.DownloadTask;
import app.core.FontCache;

import java.io.File;

public class FontDownloadCallback implements DownloadTask.DownloadCallback {

    /**
     * Used only as the log tag in onResult.
     */
    public final String tag;
    /**
     * The file that onResult renames to targetFile.
     */
    public final File tempFile;
    public final File targetFile;

    /**
     * The item whose view, typeface and download fields these callbacks update; FontItemUpdater
     * reads it through this field.
     */
    public final FontCache.FontItem fontItem;
    public final TextStyleDialogFragment.FontSelectionCallback selectionCallback;
    public final CustomSpinner spinner;
    /**
     * Spinner index of this font; FontItemUpdater selects it when the download finishes.
     */
    public final int position;
    public final TextStyleDialogFragment.TextStyleCallback styleCallback;

    /**
     * Last percent sent to the UI. It starts at 0, so a first report of 0% posts nothing.
     */
    public int lastProgress;

    public FontDownloadCallback(String tag, File tempFile, File targetFile, FontCache.FontItem fontItem,
        TextStyleDialogFragment.FontSelectionCallback selectionCallback, CustomSpinner spinner, int position,
        TextStyleDialogFragment.TextStyleCallback styleCallback) {
        this.tag = tag;
        this.tempFile = tempFile;
        this.targetFile = targetFile;
        this.fontItem = fontItem;
        this.selectionCallback = selectionCallback;
        this.spinner = spinner;
        this.position = position;
        this.styleCallback = styleCallback;
        this.lastProgress = 0;
    }

    @Override
    public void onCancel(Void unusable) {
        // Row views are changed only inside the posted Runnable. The item fields below are cleared
        // at once on the calling thread, so they can reset before the row redraws.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View fontItem = FontDownloadCallback.this.fontItem.view;
                TextView textView = fontItem.findViewById(R.id.material_text_item_text);
                ProgressBar progressBar = fontItem.findViewById(R.id.progress_bar_download);
                ImageView fontDownloadImage = fontItem.findViewById(R.id.font_download_image);
                ImageView fontCancelImage = fontItem.findViewById(R.id.font_cancel_image);
                ImageView fontImage = fontItem.findViewById(R.id.font_image);
                fontDownloadImage.setVisibility(View.VISIBLE);
                fontCancelImage.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
            }
        });
        // These three resets match onError and return the item to an unselected state with no
        // active download.
        FontDownloadCallback.this.fontItem.selected = false;
        FontDownloadCallback.this.fontItem.downloader = null;
        FontDownloadCallback.this.fontItem.download = null;
    }

    @Override
    public void onResult(File tempFile) {
        Log.d(tag, "cloudfont downloaded: file = " + tempFile);
        // The move uses the tempFile field, not the parameter of the same name; the parameter is
        // only logged.
        this.tempFile.renameTo(this.targetFile);
        // The Typeface is built from the file that FontCache.resolveFontFile returns for the
        // target, not from the target path itself.
        File actualFile = FontCache.resolveFontFile(targetFile);
        // The typeface is stored on the item before posting, so FontItemUpdater can read it on the
        // UI thread.
        fontItem.typeface = Typeface.createFromFile(actualFile);
        App.runOnUiThread(new FontItemUpdater(this));
    }

    @Override
    public void onError(TaskResult error) {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View fontItem = FontDownloadCallback.this.fontItem.view;
                TextView textView = fontItem.findViewById(R.id.material_text_item_text);
                ProgressBar progressBar = fontItem.findViewById(R.id.progress_bar_download);
                ImageView fontDownloadImage = fontItem.findViewById(R.id.font_download_image);
                ImageView fontCancelImage = fontItem.findViewById(R.id.font_cancel_image);
                ImageView fontImage = fontItem.findViewById(R.id.font_image);
                fontDownloadImage.setVisibility(View.VISIBLE);
                fontCancelImage.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
            }
        });
        FontDownloadCallback.this.fontItem.selected = false;
        FontDownloadCallback.this.fontItem.downloader = null;
        FontDownloadCallback.this.fontItem.download = null;
        // The message is chosen by connectivity at the moment of failure: no network gives the
        // network message, otherwise the generic download-failure message is shown.
        if (!App.isNetworkAvailable()) {
            selectionCallback.showMessage(R.string.network_not_available);
        } else {
            selectionCallback.showMessage(R.string.download_fail);
        }
    }

    @Override
    public void onProgress(final LongPair progress) {
        // Multiplying in long before dividing keeps precision. For example, 512 of 2048 bytes
        // gives 51200 / 2048 = 25, and 999 of 1000 truncates to 99.
        final int percent = (int) (progress.getFirst() * 100L / progress.getSecond());
        // Several reports that round to the same percent post only one UI update.
        if (lastProgress == percent) { return; }
        lastProgress = percent;
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View fontItem = FontDownloadCallback.this.fontItem.view;
                ProgressBar progressBar = fontItem.findViewById(R.id.progress_bar_download);
                progressBar.setProgress(percent);
            }
        });
    }
}

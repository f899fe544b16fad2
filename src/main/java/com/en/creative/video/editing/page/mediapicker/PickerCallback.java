/*
 * Handles selections in the media picker. A GIF item first has its file size measured by a
 * DurationTask behind a cancellable waiting dialog; other media are added at once. An audio pick
 * ends the activity with the item and its in and out times. Adding a media item either replaces
 * the storyboard and moves on to the editor, or appends a clip to the storyboard list and its
 * views. The loading dialog field is shared with DurationTask through the static accessors.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.WaitingDialog;
import app.music.MediaItemInfo;
import app.media.picker.MediaAdapter;
import app.picker.storyboard.PickerStoryboardItem;

public class PickerCallback implements MediaAdapter.MediaSelectListener {
    /**
     * Shown while a GIF's size is measured; DurationTask dismisses it and resets it to null.
     */
    public WaitingDialog loadingDialog;
    public final MediaPickerActivity activity;

    public PickerCallback(MediaPickerActivity activity) {
        this.activity = activity;
    }

    public static void addPickedItem(PickerCallback picker, MediaItemInfo item) {
        picker.addItem(item);
    }

    public static WaitingDialog getLoadingDialog(PickerCallback picker) {
        return picker.loadingDialog;
    }

    /**
     * Returns the dialog it was given.
     */
    public static WaitingDialog setLoadingDialog(PickerCallback picker, WaitingDialog dialog) {
        picker.loadingDialog = dialog;
        return dialog;
    }

    @Override
    public void onMediaSelected(MediaItemInfo item) {
        // Items whose getArtist2 value equals "image/gif", ignoring case, take the size path, and
        // the item is added only when the task posts its result.
        if ("image/gif".equalsIgnoreCase(item.getArtist2())) {
            String filePath = item.getFilePath();
            DurationTask task = new DurationTask(this, filePath, item);
            task.execute();
            // Cancelling this dialog cancels the task through CancelListener.
            loadingDialog = new WaitingDialog.Builder(activity).setCancelable(true).setCancelListener(new CancelListener(this, task)).show2();
        } else {
            addItem(item);
        }
    }

    @Override
    public void onAudioSelected(MediaItemInfo item, long inTime, long outTime) {
        Intent data = new Intent();
        // The in and out times are passed back unchanged alongside the item.
        data.putExtra("mediapicker.Picked_Unit", item);
        data.putExtra("AUDIO_IN_TIME_US", inTime);
        data.putExtra("AUDIO_OUT_TIME_US", outTime);

        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    public final void addItem(MediaItemInfo item) {
        // The preview frame is hidden in both modes before the storyboard changes.
        MediaPickerActivity.hidePreviewFrame(activity);

        // Single pick: replace the storyboard content and open the editor
        if (MediaPickerActivity.isFromEditor(activity)) {
            // The list is cleared before the new clip is added, and the editor step runs only
            // after the preview has closed.
            MediaPickerActivity.getStoryboardItems(activity).clear();
            MediaPickerActivity.getStoryboardItems(activity).add(PickerStoryboardItem.ofMedia(item));
            MediaPickerActivity.runAfterPreviewClose(activity, new OpenEditorRunnable(this));
        } else {
            // Items are flagged favorite only in this append mode.
            item.setFavorite(Boolean.TRUE);
            PickerStoryboardItem pickerItem = PickerStoryboardItem.ofMedia(item);
            MediaPickerActivity.getStoryboardItems(activity).add(pickerItem);
            RecyclerView.Adapter adapter = MediaPickerActivity.getStoryboardAdapter(activity).adapter;
            if (adapter != null) {
                // After the add, size - 1 is the new clip's index; for example, a list that grows
                // from 2 to 3 items notifies position 2. With no adapter the clip is still stored,
                // but no view is updated.
                adapter.notifyItemInserted(MediaPickerActivity.getStoryboardItems(activity).size() - 1);

                // scroll to the newly added item
                MediaPickerActivity.getStoryboardRecycler(activity).smoothScrollToPosition(adapter.getItemCount() - 1);
            }
            // The project is marked edited whether or not an adapter is attached.
            MediaPickerActivity.setHasEditedProject(activity, true);

            if (MediaPickerActivity.getStoryboardListener(activity) != null) {
                MediaPickerActivity.getStoryboardListener(activity).addClip(pickerItem);
            }
        }
    }
}

/*
 * Links a waiting dialog to the file-size task it waits on: cancelling the dialog calls
 * cancel(true) on that task.
 */
package com.en.creative.video.editing.page.mediapicker;

import app.dialog.WaitingDialog;
import app.capability.MemorySizeTask;

public class CancelListener implements WaitingDialog.CancelListener {
    public final PickerCallback picker;
    public final MemorySizeTask task;

    public CancelListener(PickerCallback picker, MemorySizeTask task) {
        this.picker = picker;
        this.task = task;
    }

    @Override
    public void onCancel(WaitingDialog dialog) {
        task.cancel(true);
    }
}

/*
 * Background size lookup for a picked file. Once MemorySizeTask delivers the size for the path,
 * the size is stored on the item and the item is added through the picker. The picker's loading
 * dialog is then closed if one is set.
 */
package com.en.creative.video.editing.page.mediapicker;

import app.music.MediaItemInfo;
import app.capability.MemorySizeTask;

public class DurationTask extends MemorySizeTask {
    public final PickerCallback picker;
    public final MediaItemInfo item;

    public DurationTask(PickerCallback picker, String filePath, MediaItemInfo item) {
        super(filePath);
        this.picker = picker;
        this.item = item;
    }

    @Override
    public void onPostExecute(Long result) {
        item.setSize(result);
        PickerCallback.addPickedItem(picker, item);
        if (PickerCallback.getLoadingDialog(picker) != null) {
            PickerCallback.getLoadingDialog(picker).dismiss();
            // Clearing the field means the picker no longer holds the closed dialog.
            PickerCallback.setLoadingDialog(picker, null);
        }
    }
}

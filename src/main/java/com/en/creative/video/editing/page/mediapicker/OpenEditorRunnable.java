/*
 * Last step of a single pick made in editor mode: it either opens the editor on the project or
 * returns the project info to the activity that asked for a result.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.app.Activity;
import android.content.Intent;

import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.launcher.LauncherActivity;

public class OpenEditorRunnable implements Runnable {
    public final PickerCallback picker;

    public OpenEditorRunnable(PickerCallback picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        // getCallingActivity is null when the picker was not started for a result; in that case,
        // or when LauncherActivity started it, the editor is opened directly.
        if (picker.activity.getCallingActivity() == null
                || picker.activity.getCallingActivity().getClassName().equals(LauncherActivity.class.getName())) {
            Intent i = new Intent(picker.activity.getApplicationContext(), EditorActivity.class);
            i.putExtra("intent.project_info", MediaPickerActivity.getProjectInfo(picker.activity));
            // Unlike the result path below, the picker activity is not finished here.
            picker.activity.startActivity(i);

            if (MediaPickerActivity.getStoryboardListener(picker.activity) != null) {
                MediaPickerActivity.getStoryboardListener(picker.activity).undo();
            }
        } else {
            Intent data = new Intent();

            // return the project info to the calling activity
            data.putExtra("intent.project_info", MediaPickerActivity.getProjectInfo(picker.activity));
            // Any other caller gets RESULT_OK with the project info, and the picker closes.
            picker.activity.setResult(Activity.RESULT_OK, data);
            picker.activity.finish();
        }
    }
}

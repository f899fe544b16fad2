/*
 * First stage of project creation. When the preceding step succeeds, it builds a timeline from the
 * picker activity and asks ProjectManager to write it, passing a CreateProjectCallback for the
 * second stage. Both stages share this object's waiting dialog, onComplete action and error
 * reporting.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.os.Handler;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.dialog.WaitingDialog;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.timeline.Project;
import app.audio.recorder.Toaster;

public class CreateProjectTask extends ProjectResultCallback<Void, ProjectError> {

    public final MediaPickerActivity activity;
    public final WaitingDialog dialog;
    public final Runnable onComplete;

    public CreateProjectTask(MediaPickerActivity activity, Handler handler, WaitingDialog dialog,
            Runnable onComplete) {
        super(handler);
        this.activity = activity;
        this.dialog = dialog;
        this.onComplete = onComplete;
    }

    /**
     * Static bridge that lets CreateProjectCallback reach reportError.
     */
    public static void reportErrorFrom(CreateProjectTask task, ProjectError e) {
        task.reportError(e);
    }

    public final void reportError(ProjectError e) {
        // The dialog is closed on every failure. Only DISK_FULL reaches the user, as a toast; any
        // other error is only logged.
        dialog.dismiss();
        if (e == ProjectError.DISK_FULL) {
            Toaster.show(activity, R.string.project_space_not_enough);
        } else {
            App.logVerbose(MediaPickerActivity.TAG, "Create failed, " + e.toString());
        }
    }

    @Override
    public void onResult(Void result) {
        // The Void result carries no data; success alone triggers the write.
        Project project = MediaPickerActivity.buildTimeline(activity);
        ProjectManager.writeProject(MediaPickerActivity.getProjectInfo(activity), project,
                MediaPickerActivity.getDeeplinkFolder(activity),
                new CreateProjectCallback(this, MediaPickerActivity.getHandler(activity)));
    }

    @Override
    public void onFailure(ProjectError e) {
        reportError(e);
    }
}

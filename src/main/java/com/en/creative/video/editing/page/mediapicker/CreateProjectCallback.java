/*
 * Second stage of project creation, used as the ProjectManager.writeProject callback. On success
 * it closes the task's waiting dialog, then runs onComplete. On failure it reuses the task's error
 * reporting.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.os.Handler;

import app.project.ProjectError;
import app.project.ProjectResultCallback;

public class CreateProjectCallback extends ProjectResultCallback<Void, ProjectError> {
    public final CreateProjectTask task;

    public CreateProjectCallback(CreateProjectTask task, Handler handler) {
        super(handler);
        this.task = task;
    }

    @Override
    public void onResult(Void result) {
        task.dialog.dismiss();
        task.onComplete.run();
    }

    @Override
    public void onFailure(ProjectError e) {
        CreateProjectTask.reportErrorFrom(task, e);
    }
}

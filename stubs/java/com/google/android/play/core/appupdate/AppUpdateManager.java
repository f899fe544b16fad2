package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for Play Core's AppUpdateManager (com.google.android.play:core, not on Maven Central).
 * There is no Play Store here, so the installed version is always the newest one.
 */
public class AppUpdateManager {

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(AppUpdateInfo.UPDATE_NOT_AVAILABLE));
    }
}

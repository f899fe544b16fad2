package com.en.creative.video.editing.page.launcher;

import app.sydevel.SydeVelManager;

// Schedules the launcher's deferred dialog check once the account-hold check completes.
public class PostAdRefreshCallback implements SydeVelManager.SydeVelCallback {

    public final LauncherStartupDialog dialog;

    public PostAdRefreshCallback(LauncherStartupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onComplete() {
        // postDelayedRefresh switches to the main thread, so this callback may run on any thread.
        dialog.launcher.postDelayedRefresh();
    }
}

package com.en.creative.video.editing.page.launcher;

/**
 * The dialog the home screen may show once it has started (its deferred startup dialog); it
 * keeps the home screen so that a later check can ask it to refresh.
 */
public class LauncherStartupDialog {

    public final LauncherActivity launcher;

    public LauncherStartupDialog(LauncherActivity launcher) {
        this.launcher = launcher;
    }
}

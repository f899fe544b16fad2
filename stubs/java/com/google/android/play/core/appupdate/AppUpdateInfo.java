package com.google.android.play.core.appupdate;

/**
 * Stand-in for Play Core's AppUpdateInfo (com.google.android.play:core, not on Maven Central):
 * whether the store holds a newer version of the app.
 */
public class AppUpdateInfo {
    /** UpdateAvailability.UPDATE_NOT_AVAILABLE. */
    public static final int UPDATE_NOT_AVAILABLE = 1;

    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }
}

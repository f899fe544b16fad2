/*
 * Static hooks that take a DriveListener and its event arguments and do nothing; every body is
 * empty, so the calls DriveManager's task listener forwards here have no effect.
 */
package app.drive;

import java.io.File;

/**
 * No-op default handlers for {@link DriveListener} callbacks.
 */
public final class DriveCallbacks {
    public static void notifyFileFound(DriveListener listener, File file, com.google.api.services.drive.model.File driveFile) {

    }

    public static void notifyCountChanged(DriveListener listener, int step, int count, int index) {

    }

    public static void notifyProgressChanged(DriveListener listener, int step, int index) {

    }

    public static void notifyResult(DriveListener listener, Object data) {

    }

    public static void notifyReady(DriveListener listener, Object result) {

    }
}

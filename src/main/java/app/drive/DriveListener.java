package app.drive;

import java.io.File;

/**
 * The interface Drive listener.
 *
 */
public interface DriveListener<T> {

    /**
     * On start.
     */
    void onStart();

    /**
     * On file found.
     *
     * @param localFile the file
     * @param driveFile the matching file on Drive
     */
    void onFileFound(File localFile, com.google.api.services.drive.model.File driveFile);

    /**
     * On progress update.
     *
     * @param count    the count
     * @param progress the progress
     */
    void onProgressUpdate(int count, int progress);

    /**
     * On step progress
     *
     * @param step     the step
     * @param progress the progress
     * @param total    the total
     */
    void onStepProgress(int step, int progress, int total);

    /**
     * On cancelled
     */
    void onCancelled();

    /**
     * On success created.
     *
     * @param data the data
     */
    void onSuccess(T data);

    /**
     * On complete.
     *
     * @param data the data
     */
    void onComplete(T data);

    /**
     * On failure created.
     *
     * @param exception the exception
     */
    void onFailure(Exception exception);
}

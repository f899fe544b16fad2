package app.core;

/**
 * Callback interface for background task lifecycle events.
 */
public interface TaskCallback {
    /**
     * Each method reports one stage of a single background task.
     */
    void onStart();
    void onComplete();
    void onError(Exception e);
    void onProgress(int progress);
}

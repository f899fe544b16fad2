package com.google.api.client.googleapis.media;

import java.io.IOException;

/** Stand-in for the Google API client's MediaHttpUploader: the state and progress of an upload. */
public final class MediaHttpUploader {
    public enum UploadState { NOT_STARTED, INITIATION_STARTED, INITIATION_COMPLETE, MEDIA_IN_PROGRESS, MEDIA_COMPLETE }

    private UploadState state = UploadState.NOT_STARTED;
    private double progress;
    private MediaHttpUploaderProgressListener listener;
    private boolean direct;

    public MediaHttpUploader setProgressListener(MediaHttpUploaderProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public MediaHttpUploader setDirectUploadEnabled(boolean direct) {
        this.direct = direct;
        return this;
    }

    public boolean isDirectUploadEnabled() {
        return direct;
    }

    public UploadState getUploadState() {
        return state;
    }

    /**
     * Returns what update last set; the Google API client derives it from bytes sent over content
     * length.
     */
    public double getProgress() throws IOException {
        return progress;
    }

    /** Moves the upload on and tells the listener. */
    public void update(UploadState state, double progress) throws IOException {
        this.state = state;
        this.progress = progress;
        if (listener != null) {
            listener.progressChanged(this);
        }
    }
}

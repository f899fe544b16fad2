package com.google.api.client.googleapis.media;

import java.io.IOException;

/** Stand-in for the Google API client's MediaHttpDownloader: the state and progress of a download. */
public final class MediaHttpDownloader {
    public enum DownloadState { NOT_STARTED, MEDIA_IN_PROGRESS, MEDIA_COMPLETE }

    private DownloadState state = DownloadState.NOT_STARTED;
    private double progress;
    private MediaHttpDownloaderProgressListener listener;

    public MediaHttpDownloader setProgressListener(MediaHttpDownloaderProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadState getDownloadState() {
        return state;
    }

    public double getProgress() {
        return progress;
    }

    /** Moves the download on and tells the listener. */
    public void update(DownloadState state, double progress) throws IOException {
        this.state = state;
        this.progress = progress;
        if (listener != null) {
            listener.progressChanged(this);
        }
    }
}

package com.google.api.client.googleapis.media;

import java.io.IOException;

/** Stand-in for the Google API client's MediaHttpDownloaderProgressListener. */
public interface MediaHttpDownloaderProgressListener {
    void progressChanged(MediaHttpDownloader downloader) throws IOException;
}

package com.google.api.client.googleapis.media;

import java.io.IOException;

/** Stand-in for the Google API client's MediaHttpUploaderProgressListener. */
public interface MediaHttpUploaderProgressListener {
    void progressChanged(MediaHttpUploader uploader) throws IOException;
}

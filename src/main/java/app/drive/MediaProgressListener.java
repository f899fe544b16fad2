/*
 * Implements the Drive client's download progress callback with a switch whose cases all do
 * nothing; DriveDownloadTask subclasses it to publish progress.
 */
package app.drive;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

public class MediaProgressListener implements MediaHttpDownloaderProgressListener {

    public void progressChanged(MediaHttpDownloader downloader) {

        switch (downloader.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                break;
            case MEDIA_COMPLETE:
                break;
            default:
                break;
        }
    }
}

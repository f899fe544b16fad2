package app.drive;

import d.f.c.a.c.f.a;
import d.f.c.a.c.f.b_2;

/**
 * Download state callback that ignores every state; DriveDownloadTask overrides it to report
 * progress.
 */
public class MediaProgressListener implements b_2 {

    public void a(a downloader) {

        switch (downloader.c()) {
            case MEDIA_IN_PROGRESS:
                break;
            case MEDIA_COMPLETE:
                break;
            default:
                break;
        }
    }
}
